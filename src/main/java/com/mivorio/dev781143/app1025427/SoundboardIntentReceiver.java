/*
 * Receives broadcasts and does nothing with them; onReceive reads neither the context nor the
 * intent.
 */
package com.mivorio.dev781143.app1025427;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
  }

}
