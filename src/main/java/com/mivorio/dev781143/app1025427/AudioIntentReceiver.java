/*
 * Declares a broadcast receiver whose onReceive ignores every intent and context it gets.
 */
package com.mivorio.dev781143.app1025427;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
