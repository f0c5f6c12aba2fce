/*
 * Routes the answer and reject notification actions to the call manager by their call_id extra,
 * passing an empty id when the extra is absent; other actions and a null intent are ignored.
 */
package ru.garveto.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles native call notification actions. */
public class GarvetoCallActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String callId = intent.getStringExtra("call_id");
    if ("ru.garveto.messenger.CALL_ANSWER".equals(intent.getAction())) {
      GarvetoCallManager.answer(context, callId == null ? "" : callId);
    } else if ("ru.garveto.messenger.CALL_REJECT".equals(intent.getAction())) {
      GarvetoCallManager.reject(context, callId == null ? "" : callId);
    }
  }
}
