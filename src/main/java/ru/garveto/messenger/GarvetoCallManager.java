/*
 * Coordinates app-managed voice and video calls: an incoming push payload is handed to Android
 * Telecom as a self-managed call, or shown as a plain notification when Telecom is unavailable or
 * refuses. Live Telecom connections register in a shared map keyed by call id. Answer, reject,
 * hangup and end look the connection up there and otherwise fall back to the payload saved in
 * shared preferences. Audio routes go through the active connection when it reports any, otherwise
 * straight through AudioManager, where one-time listeners keep reapplying the user's chosen route.
 * Finished calls stay marked as settled for five minutes so late duplicate pushes are dropped.
 */
package ru.garveto.messenger;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state, and the private constructor blocks instances, so every caller and
 * thread shares the same maps, route choice and wake lock.
 */
final class GarvetoCallManager {
    static final String ACTION_ANSWER = "ru.garveto.messenger.CALL_ANSWER";
    static final String ACTION_REJECT = "ru.garveto.messenger.CALL_REJECT";
    static final String EXTRA_CALL_ID = "call_id";

    /**
     * The Telecom phone account is identified by this id together with the connection service
     * component, so changing it registers a separate account.
     */
    private static final String PHONE_ACCOUNT_ID = "garveto-voip";
    /**
     * Maps call id to its live Telecom connection; a concurrent map lets pushes, UI actions and
     * connection callbacks read and remove entries without extra locking.
     */
    private static final ConcurrentHashMap<String, GarvetoCallConnection> CONNECTIONS =
            new ConcurrentHashMap<>();
    /**
     * Route ids serve both as the "id" values in audioRoutesJson and as input to setAudioRoute; an
     * "auto-" prefix before one of them means prefer a headset and fall back to the suffix.
     */
    static final String ROUTE_EARPIECE = "earpiece";
    static final String ROUTE_SPEAKER = "speaker";
    static final String ROUTE_BLUETOOTH = "bluetooth";
    static final String ROUTE_WIRED = "wired";

    // Маршрут, который выбрал пользователь; держим его при смене устройств системой.
    private static String desiredRoute;
    /**
     * Set once inside watchCommunicationRoute, so the audio listeners are added at most once per
     * process.
     */
    private static boolean routeWatcherAdded;
    /**
     * Start of the current reapply window, in elapsedRealtime milliseconds, and the number of
     * reapplies counted in it; together they rate-limit the communication-device listener.
     */
    private static long routeReapplyWindowStartedAt;
    private static int routeReapplyCount;
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long SETTLED_CALL_TTL_MS = 5 * 60 * 1000L;
    /**
     * Call id mapped to the wall-clock time in milliseconds when the call was finished.
     */
    private static final ConcurrentHashMap<String, Long> SETTLED_CALLS =
            new ConcurrentHashMap<>();

    /**
     * Records the current time for the id, then prunes every entry older than the TTL, so the map
     * only grows with recently settled calls. For example, an id settled at t=0 is removed by any
     * markSettled at t=300001 or later. Null and empty ids are ignored.
     */
    static void markSettled(String callId) {
        if (callId == null || callId.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        SETTLED_CALLS.put(callId, now);
        SETTLED_CALLS.entrySet()
                .removeIf(entry -> now - entry.getValue() > SETTLED_CALL_TTL_MS);
    }

    /**
     * True only while the marker is at most 300000 ms old; an expired entry that has not been
     * pruned yet counts as not settled.
     */
    static boolean isSettled(String callId) {
        Long marker = callId == null ? null : SETTLED_CALLS.get(callId);
        return marker != null && System.currentTimeMillis() - marker <= SETTLED_CALL_TTL_MS;
    }

    private GarvetoCallManager() {}

    /**
     * Starts ringing for a pushed call unless the id is empty, already finished or already
     * connected, so a repeated push for the same call does nothing.
     */
    static void registerIncomingCall(Context context, Map<String, String> data) {
        String callId = value(data, "call_id");
        if (callId.isEmpty()) return;
        if (isSettled(callId) || CONNECTIONS.containsKey(callId)) return;

        // Self-managed phone accounts require API 26, so older devices only get the notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            GarvetoFirebaseMessagingService.showIncomingCallNotification(context, data);
            return;
        }

        // Saved before the ringtone starts and before Telecom is asked, so answer and reject can
        // reload the payload by call id even if no connection is ever created.
        savePayload(context, data);
        GarvetoRingtonePlayer.start(context, data);
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        if (telecom == null) {
            GarvetoFirebaseMessagingService.showIncomingCallNotification(context, data);
            return;
        }

        try {
            PhoneAccountHandle handle = ensurePhoneAccount(context, telecom);
            Bundle extras = new Bundle();
            // Every payload string is copied into the extras, which Telecom passes on to the
            // connection service.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            // The caller address uses the "garveto" scheme with the sender's user id, which is
            // empty when the payload has none.
            extras.putParcelable(
                    TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("garveto", value(data, "from_user_id"), null)
            );
            // The call is offered as bidirectional video only when mode is exactly "video"; any
            // other or missing mode is audio only.
            extras.putInt(
                    TelecomManager.EXTRA_INCOMING_VIDEO_STATE,
                    "video".equals(value(data, "mode"))
                            ? VideoProfile.STATE_BIDIRECTIONAL
                            : VideoProfile.STATE_AUDIO_ONLY
            );
            telecom.addNewIncomingCall(handle, extras);
        } catch (Throwable ignored) {
            // Если Telecom отказал, показываем обычное уведомление о звонке.
            GarvetoFirebaseMessagingService.showIncomingCallNotification(context, data);
        }
    }

    /**
     * Returns the handle in every case, and registers the account only when it is missing or lacks
     * the self-managed capability, so repeated calls do not re-register an account that is already
     * correct.
     */
    static PhoneAccountHandle ensurePhoneAccount(Context context, TelecomManager telecom) {
        ComponentName component = new ComponentName(
                context, GarvetoCallConnectionService.class);
        PhoneAccountHandle handle = new PhoneAccountHandle(component, PHONE_ACCOUNT_ID);
        PhoneAccount existing = telecom.getPhoneAccount(handle);
        if (existing == null || !existing.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)) {
            PhoneAccount account = new PhoneAccount.Builder(handle, "Garveto")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build();
            telecom.registerPhoneAccount(account);
        }
        return handle;
    }

    static void registerConnection(String callId, GarvetoCallConnection connection) {
        // Empty ids are skipped; a later connection with the same id replaces the earlier one.
        if (!callId.isEmpty()) CONNECTIONS.put(callId, connection);
    }

    static void unregisterConnection(String callId, GarvetoCallConnection connection) {
        // The two-argument remove deletes the entry only if it still maps to this connection, so a
        // stale connection cannot drop a newer one registered under the same id.
        if (!callId.isEmpty()) CONNECTIONS.remove(callId, connection);
    }

    /**
     * Stops the ringtone first. If a connection exists it answers it; the call screen is then
     * launched from the saved payload either way. With no saved payload, loadPayload yields an
     * empty map and launchAcceptedCall returns early.
     */
    static void answer(Context context, String callId) {
        GarvetoRingtonePlayer.stop();
        GarvetoCallConnection connection = CONNECTIONS.get(callId);
        if (connection != null) {
            connection.answerFromAppUi();
        }
        launchAcceptedCall(context, loadPayload(context, callId));
    }

    static void reject(Context context, String callId) {
        GarvetoRingtonePlayer.stop();
        GarvetoCallConnection connection = CONNECTIONS.get(callId);
        if (connection != null) {
            // The connection handles the rejection; without one, the saved payload drives cleanup
            // and the server signal.
            connection.rejectFromUi();
        } else {
            rejectPayload(context, loadPayload(context, callId));
        }
    }

    /**
     * Returns whether the speaker is active afterwards, not whether the request was accepted. The
     * connection path is used when one is registered for this id on API 26 or newer.
     */
    static boolean setSpeaker(Context context, String callId, boolean enabled) {
        GarvetoCallConnection connection = CONNECTIONS.get(callId);
        if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return connection.requestSpeaker(enabled);
        }

        // Без Telecom-соединения переключаем маршрут напрямую через AudioManager.
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return false;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // On API 31 and newer, turning the speaker off requests the earpiece, and the result is
        // true only if the speaker is the communication device after choosing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ROUTE_SPEAKER.equals(
                    chooseRoute(context, audio, enabled ? ROUTE_SPEAKER : ROUTE_EARPIECE)
            );
        }
        audio.setSpeakerphoneOn(enabled);
        return isSpeakerEnabled(context);
    }

    /**
     * Turns a device type into a route id. Types not listed map to "", and callers skip those
     * devices.
     */
    static String routeOf(AudioDeviceInfo info) {
        if (info == null) return "";
        switch (info.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return ROUTE_EARPIECE;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return ROUTE_SPEAKER;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return ROUTE_WIRED;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return ROUTE_BLUETOOTH;
            default:
                return "";
        }
    }

    /**
     * Returns one registered connection; with several, which one depends on the map's iteration
     * order.
     */
    static GarvetoCallConnection activeConnection() {
        for (GarvetoCallConnection c : CONNECTIONS.values()) {
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Builds {"current": id, "routes": [{"id", "name"}]}, adding "via":"telecom" when the routes
     * come from the connection. An exception in the fallback leaves whatever keys were already
     * put, possibly an empty object.
     */
    static String audioRoutesJson(Context context) {
        JSONObject result = new JSONObject();
        // Если есть Telecom-соединение с маршрутами, отдаём их.
        GarvetoCallConnection connection = activeConnection();
        if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                JSONArray telecomRoutes = new JSONArray();
                for (String[] route : connection.telecomAvailableRoutes()) {
                    telecomRoutes.put(new JSONObject().put("id", route[0]).put("name", route[1]));
                }
                // An empty route list from the connection falls through to AudioManager instead of
                // reporting no routes.
                if (telecomRoutes.length() > 0) {
                    result.put("current", connection.telecomCurrentRoute());
                    result.put("routes", telecomRoutes);
                    result.put("via", "telecom");
                    return result.toString();
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            AudioManager audio = context.getSystemService(AudioManager.class);
            JSONArray routes = new JSONArray();
            String current = "";
            if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Set<String> seen = new HashSet<>();
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    String route = routeOf(device);
                    // The set keeps one entry per route id, so two Bluetooth devices yield a
                    // single "bluetooth" entry named after the first one listed.
                    if (route.isEmpty() || !seen.add(route)) continue;
                    JSONObject item = new JSONObject();
                    item.put("id", route);
                    CharSequence name = device.getProductName();
                    item.put("name", name == null ? "" : name.toString());
                    routes.put(item);
                }
                current = routeOf(audio.getCommunicationDevice());
            } else if (audio != null) {
                routes.put(new JSONObject().put("id", ROUTE_EARPIECE).put("name", ""));
                routes.put(new JSONObject().put("id", ROUTE_SPEAKER).put("name", ""));
                current = audio.isSpeakerphoneOn() ? ROUTE_SPEAKER : ROUTE_EARPIECE;
            }
            result.put("current", current);
            result.put("routes", routes);
        } catch (Throwable ignored) {
        }
        return result.toString();
    }

    /**
     * Switches the route and returns the fresh audioRoutesJson. A null route becomes "", which
     * matches no device.
     */
    static String setAudioRoute(Context context, String route) {
        String selected = route == null ? "" : route;
        // При активном Telecom-соединении маршрут переключает Telecom.
        GarvetoCallConnection connection = activeConnection();
        if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<String[]> availableRoutes = connection.telecomAvailableRoutes();
            if (!availableRoutes.isEmpty()) {
                // "auto-" resolves with Bluetooth over wired over the suffix, because the
                // Bluetooth loop runs last and overwrites. With both headsets present,
                // "auto-speaker" becomes "bluetooth"; with neither, substring(5) leaves "speaker".
                if (selected.startsWith("auto-")) {
                    String fallback = selected.substring(5);
                    for (String[] available : availableRoutes) {
                        if (ROUTE_WIRED.equals(available[0])) fallback = ROUTE_WIRED;
                    }
                    for (String[] available : availableRoutes) {
                        if (ROUTE_BLUETOOTH.equals(available[0])) fallback = ROUTE_BLUETOOTH;
                    }
                    selected = fallback;
                }
                connection.requestTelecomRoute(selected);
                return audioRoutesJson(context);
            }
        }
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return audioRoutesJson(context);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            chooseRoute(context, audio, selected);
        } else {
            // Below API 31 only the speakerphone flag can change, so every other route, including
            // "bluetooth" and "auto-earpiece", just turns the speaker off.
            audio.setSpeakerphoneOn(ROUTE_SPEAKER.equals(selected) || "auto-speaker".equals(selected));
        }
        return audioRoutesJson(context);
    }

    /**
     * Returns the first available communication device whose type maps to the route, or null.
     */
    private static AudioDeviceInfo findRoute(AudioManager audio, String route) {
        for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            if (route.equals(routeOf(device))) return device;
        }
        return null;
    }

    /**
     * Installs the watchers, resolves "auto-" the same way as the Telecom path, and stores the
     * result as desiredRoute so the watchers keep holding it. Returns the route actually in effect
     * afterwards, which can differ from the request when the device is missing.
     */
    private static String chooseRoute(Context context, AudioManager audio, String route) {
        watchCommunicationRoute(context, audio);
        String selected = route;
        if (selected.startsWith("auto-")) {
            if (findRoute(audio, ROUTE_BLUETOOTH) != null) selected = ROUTE_BLUETOOTH;
            else if (findRoute(audio, ROUTE_WIRED) != null) selected = ROUTE_WIRED;
            else selected = selected.substring(5);
        }
        desiredRoute = selected;
        applyRoute(audio, selected);
        return routeOf(audio.getCommunicationDevice());
    }

    /**
     * A missing earpiece device clears the explicit choice and hands routing back to the system
     * default; any other missing route leaves the current device unchanged.
     */
    private static void applyRoute(AudioManager audio, String route) {
        AudioDeviceInfo device = findRoute(audio, route);
        if (device != null) {
            audio.setCommunicationDevice(device);
        } else if (ROUTE_EARPIECE.equals(route)) {
            audio.clearCommunicationDevice();
        }
    }

    /**
     * Synchronized together with the flag so that concurrent first calls cannot add the listeners
     * twice. All callbacks run on the main thread.
     */
    private static synchronized void watchCommunicationRoute(Context context, AudioManager audio) {
        if (routeWatcherAdded) return;
        routeWatcherAdded = true;
        Handler main = new Handler(Looper.getMainLooper());
        Executor executor = context.getApplicationContext().getMainExecutor();
        audio.addOnModeChangedListener(executor, mode -> {
            // Leaving call mode drops the held route, so the listeners stop reapplying it.
            if (mode == AudioManager.MODE_NORMAL) desiredRoute = null;
        });
        audio.addOnCommunicationDeviceChangedListener(executor, device -> {
            String desired = desiredRoute;
            if (desired == null) return;
            if (audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                desiredRoute = null;
                return;
            }
            // Nothing to do if the system already picked the desired route or that device is no
            // longer available.
            if (desired.equals(routeOf(device))) return;
            if (findRoute(audio, desired) == null) return;
            // Не больше 6 повторных применений за окно в 10 секунд.
            long now = SystemClock.elapsedRealtime();
            // At most 6 reapplies per window. Example: a 7th system change within 10 s of the
            // window start is ignored; the first change more than 10 s after the start opens a new
            // window and resets the count.
            if (now - routeReapplyWindowStartedAt > 10_000L) {
                routeReapplyWindowStartedAt = now;
                routeReapplyCount = 0;
            }
            if (++routeReapplyCount > 6) return;
            applyRoute(audio, desired);
        });
        // Подключённая гарнитура становится маршрутом; пропавший маршрут сменяется на earpiece.
        audio.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                // Reacts only while a route is being held during a call.
                if (desiredRoute == null || audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) return;
                for (AudioDeviceInfo device : addedDevices) {
                    String route = routeOf(device);
                    if (!ROUTE_BLUETOOTH.equals(route) && !ROUTE_WIRED.equals(route)) continue;
                    // Применяем с задержкой, пока устройство не станет доступным.
                    main.postDelayed(() -> {
                        if (desiredRoute == null) return;
                        if (findRoute(audio, route) == null) return;
                        desiredRoute = route;
                        applyRoute(audio, route);
                    }, 600L);
                    // Only the first Bluetooth or wired device in each batch is scheduled.
                    return;
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                // If the held route's device is gone, the earpiece becomes both the held and the
                // applied route.
                String desired = desiredRoute;
                if (desired != null && findRoute(audio, desired) == null) {
                    desiredRoute = ROUTE_EARPIECE;
                    applyRoute(audio, ROUTE_EARPIECE);
                }
            }
        }, main);
    }

    /**
     * Device-wide check: on API 31 and newer the speaker counts as on only when it is the
     * communication device; older versions read the speakerphone flag.
     */
    static boolean isSpeakerEnabled(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = audio.getCommunicationDevice();
            return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return audio.isSpeakerphoneOn();
    }

    static boolean isSpeakerEnabled(Context context, String callId) {
        // Uses the connection's snapshot when the call is registered, otherwise the device-wide
        // state.
        return getSpeakerRouteState(context, callId).enabled;
    }

    static boolean hasActiveConnection(String callId) {
        // A blank id asks whether any call is connected, and any other id asks about that call
        // only.
        String key = callId == null ? "" : callId.trim();
        return key.isEmpty() ? !CONNECTIONS.isEmpty() : CONNECTIONS.containsKey(key);
    }

    static boolean isSpeakerRouteKnown(String callId) {
        String key = callId == null ? "" : callId.trim();
        GarvetoCallConnection connection = key.isEmpty() ? null : CONNECTIONS.get(key);
        // A route counts as known only when a connection exists for the trimmed id and its
        // snapshot says so.
        return connection != null && connection.getSpeakerRouteSnapshot().known;
    }

    static GarvetoSpeakerRouteState.Snapshot getSpeakerRouteState(
            Context context,
            String callId
    ) {
        GarvetoCallConnection connection = CONNECTIONS.get(callId);
        if (connection != null) return connection.getSpeakerRouteSnapshot();
        // Without a connection the snapshot is built from the device-wide speaker state.
        return new GarvetoSpeakerRouteState.Snapshot(isSpeakerEnabled(context), null);
    }

    /**
     * Applies the optional speaker request first, then reports the state read afterwards as
     * hand-built JSON, for example {"known":true,"speaker":false,"pending":false}.
     */
    static String speakerJson(
            Context context,
            String callId,
            Boolean requestedSpeaker
    ) {
        String key = callId == null ? "" : callId.trim();
        if (requestedSpeaker != null) {
            setSpeaker(context, key, requestedSpeaker);
        }
        GarvetoSpeakerRouteState.Snapshot snapshot =
                getSpeakerRouteState(context, key);
        return "{\"known\":" + snapshot.known +
                ",\"speaker\":" + snapshot.enabled +
                ",\"pending\":" + snapshot.pending +
                "}";
    }

    // Wake lock гасит экран, когда телефон у уха.
    private static PowerManager.WakeLock proximityLock;

    /**
     * Creates the lock once, on the application context. Because it is not reference-counted,
     * repeated acquires do not stack and a single release frees it. The 4 h timeout is 14400000
     * ms. Returns true only when the lock was activated, and false when deactivating or when the
     * device lacks the lock level.
     */
    static synchronized boolean setProximity(Context context, boolean active) {
        if (active) {
            if (proximityLock == null) {
                PowerManager power = context.getApplicationContext()
                        .getSystemService(PowerManager.class);
                if (power == null || !power.isWakeLockLevelSupported(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    return false;
                }
                proximityLock = power.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "garveto:call-proximity");
                proximityLock.setReferenceCounted(false);
            }
            proximityLock.acquire(4 * 60 * 60 * 1000L);
            return true;
        }
        if (proximityLock != null && proximityLock.isHeld()) {
            // Releasing with this flag waits until nothing is near the sensor before the screen
            // comes back on.
            proximityLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
        return false;
    }

    /**
     * Limited to this package with setPackage, so only receivers inside the app get the route
     * update.
     */
    static void notifySpeakerState(
            Context context,
            String callId,
            GarvetoSpeakerRouteState.Snapshot snapshot
    ) {
        Intent intent = new Intent("ru.garveto.messenger.CALL_AUDIO_ROUTE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("call_id", callId);
        intent.putExtra("speaker_route_known", snapshot.known);
        intent.putExtra("speaker_enabled", snapshot.enabled);
        intent.putExtra("speaker_route_pending", snapshot.pending);
        context.sendBroadcast(intent);
    }

    /**
     * Local hangup. The connection is removed before it is disconnected with cause LOCAL, so later
     * lookups cannot find it, and the webview is told to hang up.
     */
    static void hangup(Context context, String callId) {
        GarvetoRingtonePlayer.stop();
        GarvetoWebViewPool.controlCall("hangup");
        GarvetoWebViewPool.finishCall(callId);
        GarvetoCallConnection connection = CONNECTIONS.remove(callId);
        if (connection != null) {
            connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            connection.destroy();
        }
        // The payload is read before clearPayload deletes it, because the background thread needs
        // it for the server signal.
        Map<String, String> payload = loadPayload(context, callId);
        cancelNotification(context, callId);
        clearPayload(context, callId);
        new Thread(
                () -> sendCallSignal(context, payload, "call_hangup"),
                "garveto-telecom-hangup"
        ).start();
    }

    /**
     * Remote end: same cleanup as hangup, but with cause REMOTE, no webview hangup command and no
     * server signal.
     */
    static void end(Context context, String callId) {
        GarvetoRingtonePlayer.stop();
        GarvetoWebViewPool.finishCall(callId);
        GarvetoCallConnection connection = CONNECTIONS.remove(callId);
        if (connection != null) {
            connection.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
            connection.destroy();
        }
        cancelNotification(context, callId);
        clearPayload(context, callId);
    }

    /**
     * Ignores payloads without a call id. The accepted call is always queued for the webview, and
     * the call screen is started in "active" state unless the context already is that screen.
     */
    static void launchAcceptedCall(Context context, Map<String, String> data) {
        String callId = value(data, "call_id");
        if (callId.isEmpty()) return;
        cancelNotification(context, callId);
        GarvetoWebViewPool.queueAcceptedCall(context, data);
        if (context instanceof IncomingCallActivity) return;
        Intent intent = IncomingCallActivity
                .createIntent(context, data, "active")
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Saves the payload so a later hangup can still signal the server, then queues the call and
     * opens the call screen.
     */
    static void launchOutgoingCall(Context context, Map<String, String> data) {
        if (value(data, "call_id").isEmpty()) return;
        savePayload(context, data);
        GarvetoWebViewPool.queueOutgoingCall(data);
        Intent intent = IncomingCallActivity
                .createIntent(context, data, "active")
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Cleans up the call's UI and stored state, then sends "call_reject" off the calling thread.
     */
    static void rejectPayload(Context context, Map<String, String> data) {
        String callId = value(data, "call_id");
        GarvetoWebViewPool.finishCall(callId);
        cancelNotification(context, callId);
        clearPayload(context, callId);
        new Thread(
                () -> sendCallSignal(context, data, "call_reject"),
                "garveto-telecom-reject"
        ).start();
    }

    /**
     * Marks the call settled even when no notification can be cancelled. The tag "call-" + id and
     * the absolute hash of that tag must match the values used when the notification was posted.
     */
    static void cancelNotification(Context context, String callId) {
        markSettled(callId);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || callId.isEmpty()) return;
        String tag = "call-" + callId;
        manager.cancel(tag, Math.abs(tag.hashCode()));
    }

    /**
     * Sends nothing without a saved auth token. Timeouts are 5 s each, and every failure is
     * swallowed, so callers get no result.
     */
    private static void sendCallSignal(
            Context context,
            Map<String, String> data,
            String eventType
    ) {
        HttpURLConnection connection = null;
        try {
            String token = context.getSharedPreferences("garveto_push", Context.MODE_PRIVATE)
                    .getString("auth_token", "");
            if (token == null || token.isEmpty()) return;
            URL url = new URL(API_BASE + "/realtime/call-signal");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            JSONObject body = new JSONObject();
            body.put("event_type", eventType);
            body.put("conversation_id", value(data, "conversation_id"));
            body.put("target_user_id", value(data, "from_user_id"));
            body.put("call_id", value(data, "call_id"));
            body.put("transport", value(data, "transport"));
            body.put("mode", value(data, "mode"));
            // For an answer over the "livekit" transport, the sdp field carries only that
            // transport marker instead of a session description.
            if ("call_answer".equals(eventType)
                    && "livekit".equals(value(data, "transport"))) {
                // Для LiveKit вместо SDP передаётся только транспорт.
                JSONObject sdp = new JSONObject();
                sdp.put("transport", "livekit");
                body.put("sdp", sdp);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the request complete; the status itself is ignored.
            connection.getResponseCode();
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Only String values are kept, so other value types in the bundle are dropped.
     */
    static Map<String, String> bundleToMap(Bundle bundle) {
        Map<String, String> data = new HashMap<>();
        if (bundle == null) return data;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    /**
     * Stores the payload as JSON under the prefix plus the call id; apply() writes asynchronously,
     * but later reads in this process already see the new value.
     */
    private static void savePayload(Context c, Map<String, String> data) {
        String callId = value(data, "call_id");
        if (callId.isEmpty()) return;
        c.getSharedPreferences("garveto_push", Context.MODE_PRIVATE)
                .edit()
                .putString(PAYLOAD_PREFIX + callId, new JSONObject(data).toString())
                .apply();
    }

    private static Map<String, String> loadPayload(Context c, String callId) {
        return jsonToMap(c.getSharedPreferences("garveto_push", Context.MODE_PRIVATE)
                .getString(PAYLOAD_PREFIX + callId, ""));
    }

    /**
     * Empty, null or invalid JSON yields an empty map. optString turns non-string values such as
     * numbers into their string form.
     */
    static Map<String, String> jsonToMap(String raw) {
        Map<String, String> data = new HashMap<>();
        try {
            JSONObject json = new JSONObject(raw == null ? "" : raw);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, json.optString(key, ""));
            }
        } catch (Throwable ignored) {
        }
        return data;
    }

    private static void clearPayload(Context c, String callId) {
        if (callId.isEmpty()) return;
        c.getSharedPreferences("garveto_push", Context.MODE_PRIVATE)
                .edit().remove(PAYLOAD_PREFIX + callId).apply();
    }

    private static final String API_BASE = "https://voice-hub.example/api";
    /**
     * Key prefix for payloads saved in the "garveto_push" preferences; the save, load and clear
     * methods must all use the same prefix.
     */
    private static final String PAYLOAD_PREFIX = "telecom_call_";

    /**
     * Null-safe lookup: a null map, a missing key or a null value all give "".
     */
    static String value(Map<String, String> data, String key) {
        String value = data == null ? null : data.get(key);
        return value == null ? "" : value;
    }
}
