/*
 * Builds the incoming call connection from the request's extras when Telecom asks for one, and
 * shows the incoming call notification instead when Telecom reports that creation failed.
 */
package ru.garveto.messenger;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import java.util.Map;

/** Telecom connection service creating incoming call connections. */
public class GarvetoCallConnectionService extends ConnectionService {
  @Override
  public Connection onCreateIncomingConnection(PhoneAccountHandle accountHandle, ConnectionRequest request) {
    // A null request passes a null bundle on to bundleToMap.
    Map<String, String> payload = GarvetoCallManager.bundleToMap(request == null ? null : request.getExtras());
    return new GarvetoCallConnection(this, payload);
  }

  @Override
  public void onCreateIncomingConnectionFailed(PhoneAccountHandle accountHandle, ConnectionRequest request) {
    Map<String, String> payload = GarvetoCallManager.bundleToMap(request == null ? null : request.getExtras());
    // Only the call id from the payload is logged.
    Log.w(
      "GarvetoCall",
      "Telecom incoming UI unavailable; using notification fallback for " +
        GarvetoCallManager.value(payload, "call_id")
    );
    GarvetoFirebaseMessagingService.showIncomingCallNotification(this, payload);
  }
}
