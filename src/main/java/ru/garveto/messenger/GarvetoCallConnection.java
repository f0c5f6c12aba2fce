/*
 * Represents one incoming self-managed Telecom call and keeps the app's speaker-route state in
 * line with what Telecom reports. The constructor puts the connection into the ringing state and
 * registers it with the call manager. Answer, reject and disconnect each go through the manager,
 * and reject and disconnect end in destroyConnection. A speaker request records a pending target
 * and starts a timeout, then is applied through call endpoints on API 34+ or through setAudioRoute
 * on older releases. The route callbacks clear the pending target once the observed route matches,
 * and each change pushes a snapshot to the manager.
 */
package ru.garveto.messenger;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Self-managed Telecom connection for an incoming call. */
final class GarvetoCallConnection extends Connection {
  /**
   * How long a speaker request may stay pending before it is failed and the route is read again
   * from Telecom.
   */
  private static final long SPEAKER_ROUTE_REQUEST_TIMEOUT_MS = 1_500L;

  private final Context context;
  private final Map<String, String> payload;
  private final String callId;
  private final GarvetoSpeakerRouteState speakerRouteState = new GarvetoSpeakerRouteState();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Incremented for each scheduled timeout. A timeout acts only if no newer one has been scheduled
   * since.
   */
  private int speakerRequestGeneration;
  /**
   * Speaker target that has been requested but not yet confirmed by a route callback or handed to
   * an endpoint request; null when nothing is waiting.
   */
  private Boolean pendingSpeakerEnabled;
  private List<CallEndpoint> availableCallEndpoints = Collections.emptyList();
  /**
   * Only one endpoint change is sent at a time. endpointRequestSpeaker keeps that request's target
   * so onCallEndpointChanged can still match it after pendingSpeakerEnabled has been cleared.
   */
  private boolean endpointRequestInFlight;
  private Boolean endpointRequestSpeaker;

  GarvetoCallConnection(Context context, Map<String, String> payload) {
    this.context = context.getApplicationContext();
    this.payload = payload;
    this.callId = GarvetoCallManager.value(payload, "call_id");
    setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    setAudioModeIsVoip(true);
    setAddress(Uri.fromParts("garveto", GarvetoCallManager.value(payload, "from_user_id"), null), TelecomManager.PRESENTATION_ALLOWED);
    setCallerDisplayName(GarvetoCallManager.value(payload, "from_username"), TelecomManager.PRESENTATION_ALLOWED);
    setRinging();
    GarvetoCallManager.registerConnection(callId, this);
  }

  @Override
  public void onShowIncomingCallUi() {
    GarvetoFirebaseMessagingService.showIncomingCallNotification(context, payload);
  }

  @Override
  public void onAnswer() { answerFromUi(); }

  @Override
  public void onReject() { rejectFromUi(); }

  @Override
  public void onDisconnect() {
    setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
    destroyConnection();
  }

  /**
   * Stops the ringtone before going active, then hands the payload to the manager to open the
   * accepted call.
   */
  void answerFromUi() {
    GarvetoRingtonePlayer.stop();
    setActive();
    GarvetoCallManager.launchAcceptedCall(context, payload);
  }

  /**
   * Used when the app's own UI accepted the call: only the Telecom state changes, with no ringtone
   * stop or launch here.
   */
  void answerFromAppUi() { setActive(); }

  /**
   * Asks Telecom to turn the speaker on or off. The route is read again first so the route state
   * judges the request against the current route. If beginRequest refuses, false is returned and
   * nothing changes. Otherwise the target is recorded and announced, a timeout is scheduled, and
   * the change is sent. The method returns true before the route has actually changed.
   */
  boolean requestSpeaker(boolean enabled) {
    refreshSpeakerStateFromTelecom();
    if (!speakerRouteState.beginRequest(enabled)) return false;
    pendingSpeakerEnabled = enabled;
    notifySpeakerState();
    scheduleSpeakerRequestTimeout(enabled);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // This may send nothing yet. If no matching endpoint is known or another change is in
      // flight, the target stays pending until onAvailableCallEndpointsChanged or the running
      // request's result tries again.
      requestPendingCallEndpointChange();
      return true;
    }
    setAudioRoute(enabled ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
    return true;
  }

  private void scheduleSpeakerRequestTimeout(boolean enabled) {
    // Enabling gives generation 1; disabling within the timeout then gives 2. When the first
    // timeout fires, 1 != 2, so it returns without failing the newer request.
    int generation = ++speakerRequestGeneration;
    mainHandler.postDelayed(() -> {
      GarvetoSpeakerRouteState.Snapshot snapshot = speakerRouteState.snapshot();
      // It also returns when nothing is pending any more or the request now targets the other
      // value, for example after a route callback confirmed it.
      if (generation != speakerRequestGeneration || !snapshot.pending || snapshot.requestedEnabled == null || snapshot.requestedEnabled != enabled) {
        return;
      }
      // Clears only a pending target equal to this request, so a newer target for the opposite
      // value is kept.
      if (pendingSpeakerEnabled != null && pendingSpeakerEnabled == enabled) {
        pendingSpeakerEnabled = null;
      }
      speakerRouteState.failRequest(enabled);
      refreshSpeakerStateFromTelecom();
      notifySpeakerState();
    }, SPEAKER_ROUTE_REQUEST_TIMEOUT_MS);
  }

  GarvetoSpeakerRouteState.Snapshot getSpeakerRouteSnapshot() {
    refreshSpeakerStateFromTelecom();
    return speakerRouteState.snapshot();
  }

  @Override
  public void onCallAudioStateChanged(CallAudioState state) {
    // Android 14 and newer reports the route through onCallEndpointChanged;
    // this callback is only used on older releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    if (state == null) return;
    boolean speaker = (state.getRoute() & CallAudioState.ROUTE_SPEAKER) != 0;
    // A matching route confirms the pending request. A mismatch leaves it pending until the
    // timeout.
    if (pendingSpeakerEnabled != null && speaker == pendingSpeakerEnabled) pendingSpeakerEnabled = null;
    observeSpeakerState(speaker);
  }

  @Override
  public void onAvailableCallEndpointsChanged(List<CallEndpoint> endpoints) {
    // Stored as a copy, or as an empty list for null. A new list may make a waiting speaker target
    // reachable, which is why the request is tried again.
    availableCallEndpoints = endpoints == null ? Collections.emptyList() : new ArrayList<>(endpoints);
    requestPendingCallEndpointChange();
  }

  @Override
  public void onCallEndpointChanged(CallEndpoint endpoint) {
    if (endpoint == null) return;
    boolean speaker = endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER;
    // While an endpoint request is in flight pendingSpeakerEnabled is already null, so the
    // in-flight target is used for the match instead.
    Boolean pendingSpeaker = pendingSpeakerEnabled != null ? pendingSpeakerEnabled : endpointRequestSpeaker;
    if (pendingSpeaker != null && speaker == pendingSpeaker) pendingSpeakerEnabled = null;
    observeSpeakerState(speaker);
  }

  /**
   * Sends the waiting target as an endpoint change, using the first available endpoint of the
   * needed type. It does nothing when a change is already in flight or no such endpoint exists,
   * and the target then stays pending.
   */
  private void requestPendingCallEndpointChange() {
    if (endpointRequestInFlight || pendingSpeakerEnabled == null) return;
    boolean speaker = pendingSpeakerEnabled;
    int type = speaker ? CallEndpoint.TYPE_SPEAKER : CallEndpoint.TYPE_EARPIECE;
    CallEndpoint target = null;
    for (CallEndpoint endpoint : availableCallEndpoints) {
      if (endpoint.getEndpointType() == type) { target = endpoint; break; }
    }
    if (target == null) return;
    // The target moves from pending to in flight before the call. A requestSpeaker made during the
    // request therefore becomes a fresh pending value, which is sent once this request returns.
    pendingSpeakerEnabled = null;
    endpointRequestInFlight = true;
    endpointRequestSpeaker = speaker;
    requestCallEndpointChange(target, context.getMainExecutor(), new OutcomeReceiver<Void, CallEndpointException>() {
      @Override public void onResult(Void result) {
        endpointRequestInFlight = false;
        endpointRequestSpeaker = null;
        requestPendingCallEndpointChange();
      }

      @Override public void onError(CallEndpointException error) {
        endpointRequestInFlight = false;
        endpointRequestSpeaker = null;
        // A failure is recorded only when no newer target is waiting. Otherwise the newer request
        // is sent and judged on its own.
        if (pendingSpeakerEnabled == null) {
          speakerRouteState.failRequest(speaker);
        }
        refreshSpeakerStateFromTelecom();
        notifySpeakerState();
        requestPendingCallEndpointChange();
      }
    });
  }

  /**
   * Maps endpoint types to the app's route names. Unknown types, and every type below API 34, give
   * an empty string.
   */
  static String routeOfEndpointType(int type) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      if (type == CallEndpoint.TYPE_EARPIECE) return "earpiece";
      if (type == CallEndpoint.TYPE_SPEAKER) return "speaker";
      if (type == CallEndpoint.TYPE_BLUETOOTH) return "bluetooth";
      if (type == CallEndpoint.TYPE_WIRED_HEADSET) return "wired";
    }
    return "";
  }

  /**
   * Bits are checked in the order bluetooth, wired, speaker, earpiece, so a mask with several bits
   * gives the first set one; bluetooth plus speaker gives "bluetooth".
   */
  static String routeOfAudioStateRoute(int route) {
    if ((route & CallAudioState.ROUTE_BLUETOOTH) != 0) return "bluetooth";
    if ((route & CallAudioState.ROUTE_WIRED_HEADSET) != 0) return "wired";
    if ((route & CallAudioState.ROUTE_SPEAKER) != 0) return "speaker";
    if ((route & CallAudioState.ROUTE_EARPIECE) != 0) return "earpiece";
    return "";
  }

  String telecomCurrentRoute() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      CallEndpoint endpoint = getCurrentCallEndpoint();
      return endpoint != null ? routeOfEndpointType(endpoint.getEndpointType()) : "";
    }
    CallAudioState state = getCallAudioState();
    return state != null ? routeOfAudioStateRoute(state.getRoute()) : "";
  }

  /**
   * Each entry is {route name, display name}. On API 34+ only the first endpoint of each route is
   * kept, so two bluetooth endpoints give one entry with the first one's name. Below API 34 the
   * entries come from the supported mask, with empty names.
   */
  List<String[]> telecomAvailableRoutes() {
    List<String[]> routes = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      for (CallEndpoint endpoint : availableCallEndpoints) {
        String route = routeOfEndpointType(endpoint.getEndpointType());
        if (route.isEmpty()) continue;
        boolean seen = false;
        for (String[] item : routes) seen |= item[0].equals(route);
        if (!seen) routes.add(new String[] { route, String.valueOf(endpoint.getEndpointName()) });
      }
      return routes;
    }
    CallAudioState state = getCallAudioState();
    if (state == null) return routes;
    int supported = state.getSupportedRouteMask();
    if ((supported & CallAudioState.ROUTE_EARPIECE) != 0) routes.add(new String[] { "earpiece", "" });
    if ((supported & CallAudioState.ROUTE_SPEAKER) != 0) routes.add(new String[] { "speaker", "" });
    if ((supported & CallAudioState.ROUTE_BLUETOOTH) != 0) routes.add(new String[] { "bluetooth", "" });
    if ((supported & CallAudioState.ROUTE_WIRED_HEADSET) != 0) routes.add(new String[] { "wired", "" });
    return routes;
  }

  /**
   * Returns false only on API 34+ when no available endpoint matches the name. Below API 34 an
   * unrecognised name falls back to the earpiece and the method returns true. No pending target or
   * timeout is set here; either result just reads the route again and reports it.
   */
  boolean requestTelecomRoute(String route) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      for (CallEndpoint endpoint : availableCallEndpoints) {
        if (!route.equals(routeOfEndpointType(endpoint.getEndpointType()))) continue;
        requestCallEndpointChange(endpoint, context.getMainExecutor(), new OutcomeReceiver<Void, CallEndpointException>() {
          @Override public void onResult(Void result) { refreshSpeakerStateFromTelecom(); notifySpeakerState(); }
          @Override public void onError(CallEndpointException error) { refreshSpeakerStateFromTelecom(); notifySpeakerState(); }
        });
        return true;
      }
      return false;
    }
    int telecomRoute = "speaker".equals(route) ? CallAudioState.ROUTE_SPEAKER
      : "bluetooth".equals(route) ? CallAudioState.ROUTE_BLUETOOTH
      : "wired".equals(route) ? CallAudioState.ROUTE_WIRED_HEADSET
      : CallAudioState.ROUTE_EARPIECE;
    setAudioRoute(telecomRoute);
    return true;
  }

  /**
   * Feeds the route Telecom currently reports into the route state without notifying anyone. When
   * Telecom reports nothing, the state is left unchanged.
   */
  private void refreshSpeakerStateFromTelecom() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      CallEndpoint endpoint = getCurrentCallEndpoint();
      if (endpoint != null) {
        speakerRouteState.observeActual(endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER);
      }
      return;
    }
    CallAudioState state = getCallAudioState();
    if (state != null) speakerRouteState.observeActual((state.getRoute() & CallAudioState.ROUTE_SPEAKER) != 0);
  }

  private void observeSpeakerState(boolean speakerEnabled) {
    speakerRouteState.observeActual(speakerEnabled);
    notifySpeakerState();
  }

  private void notifySpeakerState() {
    GarvetoCallManager.notifySpeakerState(
      context,
      callId,
      speakerRouteState.snapshot()
    );
  }

  /**
   * Stops the ringtone, marks the call rejected, lets the manager act on the payload, and then
   * tears the connection down.
   */
  void rejectFromUi() {
    GarvetoRingtonePlayer.stop();
    setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
    GarvetoCallManager.rejectPayload(context, payload);
    destroyConnection();
  }

  private void destroyConnection() {
    // Removing every handler message cancels any outstanding speaker timeouts before the
    // connection is destroyed.
    mainHandler.removeCallbacksAndMessages(null);
    GarvetoCallManager.unregisterConnection(callId, this);
    destroy();
  }
}
