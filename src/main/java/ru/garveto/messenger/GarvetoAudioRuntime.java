/*
 * Prepares and inspects the device audio setup for voice calls through the platform AudioManager,
 * and keeps one shared record of audio focus. prepareCapture and recoverPlayback both go through
 * requestFocus, which asks for transient voice-communication focus and records the result. The
 * focus listener updates the state and a timestamp whenever the system reports a change.
 * diagnosticsObject collects that record with mode, mute, device and call-manager state into a
 * JSON object, and recoverPlayback reads it to decide whether to act. Each entry point returns a
 * JSON string and reports exceptions inside it instead of throwing.
 */
package ru.garveto.messenger;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.SystemClock;

import org.json.JSONObject;

final class GarvetoAudioRuntime {
  private static final Object LOCK = new Object();
  /**
   * Maps each focus change code to a text state stored with a timestamp. This one static listener
   * is passed on both the API 26+ request path and the older request path.
   */
  private static final AudioManager.OnAudioFocusChangeListener FOCUS_LISTENER = focusChange -> {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN -> updateFocusState("gain");
      case AudioManager.AUDIOFOCUS_LOSS -> updateFocusState("loss");
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> updateFocusState("loss-transient");
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> updateFocusState("loss-transient-can-duck");
      default -> updateFocusState("unknown");
    }
  };

  /**
   * Written by the focus listener and by requestFocus, and read without the lock by the
   * diagnostics, so volatile makes each write visible across threads. It stays "unknown" until the
   * first change or granted request.
   */
  private static volatile String focusState = "unknown";
  private static volatile int focusRequestResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
  /**
   * Elapsed-realtime milliseconds of the last focus state change. Zero means no change has been
   * recorded, and diagnostics then reports a null age.
   */
  private static volatile long focusChangedAt = 0L;
  /**
   * Built on first use on API 26+ and reused for every later request; it is only touched under
   * LOCK.
   */
  private static AudioFocusRequest focusRequest;

  private GarvetoAudioRuntime() {
  }

  private static void updateFocusState(String state) {
    focusState = state;
    focusChangedAt = SystemClock.elapsedRealtime();
  }

  /**
   * Requests transient voice-call focus, stores the raw result code, and sets the state to gain
   * when the request is granted. A result that is not granted updates only the stored code and
   * leaves the previous focus state as it was.
   */
  private static int requestFocus(AudioManager audioManager) {
    synchronized (LOCK) {
      int result;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (focusRequest == null) {
          AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
          focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener(FOCUS_LISTENER)
            .build();
        }
        result = audioManager.requestAudioFocus(focusRequest);
      } else {
        result = audioManager.requestAudioFocus(
          FOCUS_LISTENER,
          AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        );
      }
      focusRequestResult = result;
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        updateFocusState("gain");
      }
      return result;
    }
  }

  /**
   * Readies audio for microphone capture: it requests focus, unmutes the microphone and switches
   * to communication mode, reporting mode and mute before and after. The focus result is reported
   * but does not stop the unmute and mode change, so a denied request still gives ok true with the
   * failed code in focusResult.
   */
  static String prepareCapture(Context context, String reason) {
    JSONObject response = new JSONObject();
    try {
      response.put("reason", reason == null ? "" : reason);
      AudioManager audioManager = context.getSystemService(AudioManager.class);
      if (audioManager == null) {
        response.put("ok", false);
        response.put("error", "audio-manager-unavailable");
        return response.toString();
      }
      // Read before requestFocus so the report shows the state the call started from.
      response.put("modeBefore", audioManager.getMode());
      response.put("microphoneMuteBefore", audioManager.isMicrophoneMute());
      int focusResult = requestFocus(audioManager);
      audioManager.setMicrophoneMute(false);
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      response.put("ok", true);
      response.put("focusResult", focusResult);
      response.put("modeAfter", audioManager.getMode());
      response.put("microphoneMuteAfter", audioManager.isMicrophoneMute());
    } catch (Throwable error) {
      try {
        response.put("ok", false);
        response.put("error", error.getClass().getSimpleName());
      } catch (Throwable ignored) {
      }
    }
    return response.toString();
  }

  static String diagnostics(Context context, String callId) {
    return diagnosticsObject(context, callId).toString();
  }

  /**
   * Builds the shared diagnostic snapshot. A missing AudioManager or any exception gives a minimal
   * object with available false and the observe-only policy, so callers always get an object.
   */
  private static JSONObject diagnosticsObject(Context context, String callId) {
    JSONObject response = new JSONObject();
    try {
      AudioManager audioManager = context.getSystemService(AudioManager.class);
      if (audioManager == null) {
        response.put("available", false);
        response.put("focusState", focusState);
        response.put("recoveryPolicy", "observe-only");
        return response;
      }
      // Read first because it also chooses the recovery policy written at the end.
      boolean telecomActive = GarvetoCallManager.hasActiveConnection(callId);
      response.put("available", true);
      response.put("audioMode", audioManager.getMode());
      response.put("microphoneMuted", audioManager.isMicrophoneMute());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
        // -1 means no communication device, either because none is set or because the API level is
        // below 31.
        response.put("communicationDeviceType", communicationDevice == null ? -1 : communicationDevice.getType());
      } else {
        response.put("communicationDeviceType", -1);
      }
      response.put("speakerEnabled", GarvetoCallManager.isSpeakerEnabled(context, callId));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Joins the usage codes of all active playback streams with commas, so two streams with
        // usages 2 and 1 give "2,1". The key is left out entirely below API 26.
        StringBuilder usages = new StringBuilder();
        for (AudioPlaybackConfiguration configuration : audioManager.getActivePlaybackConfigurations()) {
          if (usages.length() > 0) usages.append(',');
          usages.append(configuration.getAudioAttributes().getUsage());
        }
        response.put("playbackUsages", usages.toString());
      }
      GarvetoCallConnection connection = GarvetoCallManager.activeConnection();
      response.put("telecomRoute", connection == null ? "" : connection.telecomCurrentRoute());
      response.put("callServiceRunning", GarvetoCallService.isRunning());
      response.put("speakerRouteKnown", GarvetoCallManager.isSpeakerRouteKnown(callId));
      response.put("telecomActive", telecomActive);
      response.put("focusState", focusState);
      response.put("focusRequestResult", focusRequestResult);
      // Milliseconds since the last focus change, clamped at zero, or null when none has been
      // recorded. A change stamped at 10000 and read at 12500 gives 2500.
      response.put("focusChangedAgeMs", focusChangedAt <= 0 ? JSONObject.NULL : Math.max(0L, SystemClock.elapsedRealtime() - focusChangedAt));
      response.put("recoveryPolicy", telecomActive ? "telecom-observe-only" : "bounded-local");
    } catch (Throwable error) {
      try {
        response.put("available", false);
        response.put("focusState", focusState);
        response.put("recoveryPolicy", "observe-only");
      } catch (Throwable ignored) {
      }
    }
    return response;
  }

  /**
   * Tries to restore call playback by requesting focus again and, for voice or direct calls,
   * switching to communication mode. It first reads diagnostics and skips the attempt when Telecom
   * has an active connection, the call screen is hidden, or focus is in loss or
   * loss-transient-can-duck. A plain transient loss does not block the attempt.
   */
  static String recoverPlayback(Context context, String callType, String callId, String reason, boolean callScreenVisible) {
    JSONObject response = diagnosticsObject(context, callId);
    try {
      boolean telecomActive = response.optBoolean("telecomActive", false);
      String currentFocusState = focusState;
      boolean losingFocus = "loss".equals(currentFocusState) || "loss-transient-can-duck".equals(currentFocusState);
      if (telecomActive || !callScreenVisible || losingFocus) {
        response.put("attempted", false);
        // A skip caused by an active Telecom connection is reported as telecom-observe-only; every
        // other skip reason shares report-only.
        response.put("outcome", telecomActive ? "telecom-observe-only" : "report-only");
        return response.toString();
      }
      AudioManager audioManager = context.getSystemService(AudioManager.class);
      if (audioManager == null) {
        response.put("attempted", false);
        response.put("outcome", "audio-manager-unavailable");
        return response.toString();
      }
      int focusResult = requestFocus(audioManager);
      if ("voice".equals(callType) || "direct".equals(callType)) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      }
      // Diagnostics are rebuilt after acting, so the response shows the mode and focus state after
      // recovery instead of the earlier snapshot.
      response = diagnosticsObject(context, callId);
      response.put("attempted", true);
      response.put("reason", reason == null ? "" : reason);
      response.put("outcome", focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "focus-granted" : "focus-denied");
    } catch (Throwable error) {
      try {
        response.put("attempted", false);
        response.put("outcome", "error");
      } catch (Throwable ignored) {
      }
    }
    return response.toString();
  }
}
