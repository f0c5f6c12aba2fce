/*
 * Robolectric tests that call the page's JavaScript bridge on the main activity's WebView and
 * check the effects on shadowed audio, power, vibrator and service state. Each test first clears
 * shared state, then launches MainActivity and takes its page. Audio routes are checked both
 * against the AudioManager communication devices and, when a pushed call has a Telecom connection,
 * through TelecomPlayer's endpoints.
 */
package ru.garveto.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garveto.messenger.TestSupport.app;
import static ru.garveto.messenger.TestSupport.bridge;
import static ru.garveto.messenger.TestSupport.callPush;
import static ru.garveto.messenger.TestSupport.deliverPush;
import static ru.garveto.messenger.TestSupport.device;
import static ru.garveto.messenger.TestSupport.idle;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telecom.TelecomPlayer;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

/** The page's bridge: audio routes, capture, proximity, the ongoing-call service, haptics. */
@RunWith(RobolectricTestRunner.class)
public class AudioBridgeTest {
    private final AudioManager audio = app().getSystemService(AudioManager.class);
    private final ShadowAudioManager audioShadow = shadowOf(audio);
    /**
     * Fake devices of one type each, built again for every test instance.
     */
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    private final AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    private WebView page;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The reset runs before the launch, so the new page starts from cleared shared state.
        page = TestSupport.webView(TestSupport.launchMain().get());
    }

    private String route(String id) throws Exception {
        // The bridge returns a JSON string; the route that was actually applied is under
        // "current".
        return new JSONObject((String) bridge(page, "setCallAudioRoute", id)).getString("current");
    }

    @Test
    public void audioRoutesOnTheCommunicationDevices() throws Exception {
        // The headset is listed twice, but it appears as one route. The three routes keep the
        // device order, with earpiece first and wired last.
        audioShadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, wired, wired));
        JSONObject routes = new JSONObject((String) bridge(page, "getCallAudioRoutes"));
        JSONArray ids = routes.getJSONArray("routes");
        assertEquals(3, ids.length());
        assertEquals("earpiece", ids.getJSONObject(0).getString("id"));
        assertEquals("wired", ids.getJSONObject(2).getString("id"));

        // auto-* prefers bluetooth, then wired, then the named route.
        assertEquals("wired", route("auto-speaker"));
        audioShadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        // Once the headsets are gone it falls back to speaker, and choosing a route puts the audio
        // into communication mode.
        assertEquals("speaker", route("auto-speaker"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        audioShadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, wired, bluetooth));
        assertEquals("bluetooth", route("auto-speaker"));

        // The chosen route is held when the system moves the call elsewhere.
        assertEquals("speaker", route("speaker"));
        audio.setCommunicationDevice(earpiece);
        // The shadow does not notify listeners on its own, so the system's move to the earpiece is
        // signalled by hand before the bridge reapplies speaker.
        audioShadow.callOnCommunicationDeviceChangedListeners(earpiece);
        idle();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }

    @Test
    public void audioRoutesFollowDevicesThatComeAndGo() throws Exception {
        audioShadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        assertEquals("speaker", route("speaker"));

        audioShadow.addAvailableCommunicationDevice(wired, true);
        // The clock is moved on 600 ms so that the delayed move to the new headset can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());

        audioShadow.removeAvailableCommunicationDevice(wired, true);
        idle();
        // When the headset is removed the call goes to the earpiece, not back to the speaker
        // chosen before.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
    }

    @Test
    public void audioRoutesGoThroughTelecomDuringATelecomCall() throws Exception {
        GarvetoCallConnection connection = deliverPush(callPush("b1", "audio", "Лев"));
        // deliverPush returns the call's Telecom connection. The player offers all four endpoints,
        // with the earpiece current.
        TelecomPlayer telecom = new TelecomPlayer(connection, TelecomPlayer.EARPIECE, TelecomPlayer.EARPIECE,
                TelecomPlayer.SPEAKER, TelecomPlayer.WIRED, TelecomPlayer.BLUETOOTH);

        JSONObject routes = new JSONObject((String) bridge(page, "getCallAudioRoutes"));
        assertEquals("telecom", routes.getString("via"));
        assertEquals("earpiece", routes.getString("current"));
        // During a Telecom call the routes come from Telecom's endpoints and are reported with
        // "via" set to "telecom".
        assertEquals(4, routes.getJSONArray("routes").length());

        bridge(page, "setCallAudioRoute", "auto-speaker");
        // auto-speaker still prefers bluetooth, but it becomes a single Telecom endpoint request
        // instead of a communication-device change.
        assertEquals(Arrays.asList(TelecomPlayer.BLUETOOTH), telecom.requested);
    }

    @Test
    public void audioCaptureDiagnosticsAndRecovery() throws Exception {
        // The mic is muted first so that the result can show prepare unmuting it.
        audio.setMicrophoneMute(true);
        JSONObject capture = new JSONObject((String) bridge(page, "prepareAudioCapture", "join"));
        assertTrue(capture.getBoolean("ok"));
        assertTrue(capture.getBoolean("microphoneMuteBefore"));
        assertFalse(capture.getBoolean("microphoneMuteAfter"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, capture.getInt("modeAfter"));
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, capture.getInt("focusResult"));

        JSONObject diagnostics = new JSONObject((String) bridge(page, "getAudioDiagnostics", ""));
        assertEquals("gain", diagnostics.getString("focusState"));
        assertEquals("bounded-local", diagnostics.getString("recoveryPolicy"));

        JSONObject recovered = new JSONObject((String) bridge(page, "recoverAudioPlayback", "voice", "", "stall", true));
        assertTrue(recovered.getBoolean("attempted"));
        assertEquals("focus-granted", recovered.getString("outcome"));
        // The same stall with the last argument false is only reported, not recovered.
        JSONObject hidden = new JSONObject((String) bridge(page, "recoverAudioPlayback", "voice", "", "stall", false));
        assertEquals("report-only", hidden.getString("outcome"));
        deliverPush(callPush("b2", "audio", "Мила"));
        // Once a Telecom call exists, recovery makes no attempt and only observes.
        JSONObject telecom = new JSONObject((String) bridge(page, "recoverAudioPlayback", "voice", "", "stall", true));
        assertFalse(telecom.getBoolean("attempted"));
        assertEquals("telecom-observe-only", telecom.getString("outcome"));
    }

    @Test
    public void proximityHoldsAndReleasesTheWakeLock() throws Exception {
        // The proximity level is marked as supported so that the bridge can create that wake lock.
        shadowOf(app().getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // The bridge returns the new proximity state, true and then false, and the lock follows
        // it.
        assertEquals(true, bridge(page, "setCallProximity", true));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(false, bridge(page, "setCallProximity", false));
        assertFalse(lock.isHeld());
    }

    @Test
    public void ongoingCallRunsTheForegroundService() throws Exception {
        assertEquals(true, bridge(page, "setCallOngoing", true));
        // Robolectric records the start request but does not run the service.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(GarvetoCallService.class.getName(), start.getComponent().getClassName());
        // The system creates and starts the service that was asked for.
        ServiceController<GarvetoCallService> service =
                Robolectric.buildService(GarvetoCallService.class, start).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // The title is the app name, set in onStartCommand.
        assertEquals("Garveto", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(new JSONObject((String) bridge(page, "getAudioDiagnostics", "")).getBoolean("callServiceRunning"));

        // True means only that the stop request was made. The flag stays up until the service is
        // destroyed.
        assertEquals(true, bridge(page, "setCallOngoing", false));
        assertEquals(GarvetoCallService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(new JSONObject((String) bridge(page, "getAudioDiagnostics", "")).getBoolean("callServiceRunning"));
    }

    @Test
    public void recorderHapticsReachTheVibrator() throws Exception {
        ShadowVibrator vibrator = shadowOf(app().getSystemService(Vibrator.class));
        assertEquals(true, bridge(page, "recorderHapticRamp", 2));
        assertTrue(vibrator.isVibrating());
        // A 2-second ramp is 20 steps of 100 ms, which add up to 2000 ms.
        assertEquals(2000L, Arrays.stream(vibrator.getPattern()).sum());
        assertEquals(true, bridge(page, "recorderHapticCancel"));
        assertTrue(vibrator.isCancelled());
        assertEquals(true, bridge(page, "recorderHapticClick"));
        assertEquals(20L, vibrator.getMilliseconds());

        vibrator.setHasVibrator(false);
        // Once the device reports no vibrator, every haptic call returns false.
        assertEquals(false, bridge(page, "recorderHapticClick"));
    }
}
