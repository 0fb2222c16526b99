/*
 * Holds the service only weakly, so the binder does not keep the service alive; serviceRef.get()
 * returns null once the service has been collected.
 */
package com.mivorio.dev781143.app1025427;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
