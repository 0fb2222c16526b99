/*
 * Contract for cooperative cancellation shared between a task and whoever controls it.
 */
package com.mivorio.dev781143.app1025427;

/**
 * Lets one thread ask a running task to stop; the task polls isCancelled.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
