/*
 * Tests of the rules that calls depend on: the order of ringtone sources, the speaker route state
 * machine, speaker request timeouts and queueing over Telecom, the window in which a settled call
 * id is remembered, and the limit on how often the audio route is reapplied. Each test starts from
 * a reset and drives time on the main looper by hand.
 */
package ru.garveto.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garveto.messenger.TestSupport.app;
import static ru.garveto.messenger.TestSupport.callPush;
import static ru.garveto.messenger.TestSupport.deliverPush;
import static ru.garveto.messenger.TestSupport.device;
import static ru.garveto.messenger.TestSupport.idle;
import static ru.garveto.messenger.TestSupport.ringing;

import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.telecom.TelecomPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.util.DataSource;

/** The ringtone's sources and the rules that calls rest on: speaker requests, settled ids, routes. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static DataSource ringtoneSource() {
        // The player created last belongs to the latest push, so its data source is the ringtone
        // that is playing.
        return TestSupport.PLAYERS.get(TestSupport.PLAYERS.size() - 1).getDataSource();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ringtonePlaysTheCachedFileThenThePushUrlThenTheCachedUrlThenTheDefault() throws Exception {
        File cached = File.createTempFile("ringtone", ".ogg");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        SharedPreferences prefs = app().getSharedPreferences("garveto_push", 0);
        // Both a cached file and a cached URL are saved before the push, which also carries its
        // own URL.
        prefs.edit().putString("ringtone_file", cached.getPath())
                .putString("ringtone_url", "https://messenger-app.example/cached.ogg").commit();
        Map<String, String> push = callPush("r1", "audio", "Рита");
        push.put("ringtone_url", "https://messenger-app.example/push.ogg");

        deliverPush(push);
        assertTrue(ringing());
        // The cached file wins over both URLs.
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), ringtoneSource());

        prefs.edit().remove("ringtone_file").commit();
        push.put("call_id", "r2");
        deliverPush(push);
        // Without the file, the push's URL comes next.
        assertEquals(DataSource.toDataSource("https://messenger-app.example/push.ogg"), ringtoneSource());

        deliverPush(callPush("r3", "audio", "Рита"));
        // A push with no URL falls back to the cached URL.
        assertEquals(DataSource.toDataSource("https://messenger-app.example/cached.ogg"), ringtoneSource());

        prefs.edit().remove("ringtone_url").commit();
        deliverPush(callPush("r4", "audio", "Рита"));
        // With nothing cached, the system's default ringtone plays.
        assertEquals(DataSource.toDataSource(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()), ringtoneSource());
        assertTrue(ringing());
    }

    @Test
    public void speakerRouteStateAllowsOneRequestAtATime() {
        GarvetoSpeakerRouteState state = new GarvetoSpeakerRouteState();
        // Before any route has been observed, no request is accepted and the toggle is blocked.
        assertFalse(state.beginRequest(true));
        assertFalse(state.snapshot().canToggle());
        state.observeActual(false);
        // A request for the state that is already current is refused, and a second request is
        // refused while the first is pending.
        assertFalse(state.beginRequest(false));
        assertTrue(state.beginRequest(true));
        assertFalse(state.beginRequest(true));
        assertTrue(state.snapshot().pending);
        // Another route seen meanwhile keeps the request pending; the requested one settles it.
        assertTrue(state.observeActual(false).pending);
        GarvetoSpeakerRouteState.Snapshot settled = state.observeActual(true);
        assertTrue(settled.enabled && settled.canToggle());
        assertTrue(state.beginRequest(false));
        // A failure for the other value leaves the toggle blocked. A failure for the value that
        // was just requested frees it.
        assertFalse(state.failRequest(true).canToggle());
        assertTrue(state.failRequest(false).canToggle());
    }

    @Test
    public void speakerRequestFailsAfterItsTimeoutWithoutAMatchingEndpoint() throws Exception {
        GarvetoCallConnection connection = deliverPush(callPush("t1", "audio", "Соня"));
        // Telecom offers only the earpiece, so the speaker request cannot be sent.
        TelecomPlayer telecom = new TelecomPlayer(connection, TelecomPlayer.EARPIECE, TelecomPlayer.EARPIECE);

        JSONObject requested = new JSONObject(GarvetoCallManager.speakerJson(app(), "t1", true));
        assertTrue(requested.getBoolean("pending"));
        // The request is still pending at 1400 ms and has failed by 1500 ms, which brackets its
        // timeout.
        idleFor(1_400);
        assertTrue(new JSONObject(GarvetoCallManager.speakerJson(app(), "t1", null)).getBoolean("pending"));
        idleFor(100);
        JSONObject failed = new JSONObject(GarvetoCallManager.speakerJson(app(), "t1", null));
        assertFalse(failed.getBoolean("pending"));
        assertFalse(failed.getBoolean("speaker"));
        // Nothing was ever sent to Telecom.
        assertTrue(telecom.requested.isEmpty());
    }

    @Test
    public void endpointChangeRequestedInFlightIsQueuedUntilTheFirstCompletes() {
        GarvetoCallConnection connection = deliverPush(callPush("t2", "audio", "Таня"));
        TelecomPlayer telecom = new TelecomPlayer(connection, TelecomPlayer.EARPIECE,
                TelecomPlayer.EARPIECE, TelecomPlayer.SPEAKER);

        assertTrue(connection.requestSpeaker(true));
        // Telecom moves to the speaker before it answers the request.
        telecom.move(TelecomPlayer.SPEAKER);
        // The second request is accepted but held while the first is unanswered, so Telecom has
        // received only one request.
        assertTrue(connection.requestSpeaker(false));
        assertEquals(Arrays.asList(TelecomPlayer.SPEAKER), telecom.requested);

        telecom.confirm(0, TelecomPlayer.SPEAKER);
        // Confirming the first request releases the queued one to Telecom.
        assertEquals(Arrays.asList(TelecomPlayer.SPEAKER, TelecomPlayer.EARPIECE), telecom.requested);
        telecom.fail(1);
        idle();
        assertFalse(connection.getSpeakerRouteSnapshot().pending);
        // The queued request failed, so the call stays on the speaker it actually reached and
        // nothing is left pending.
        assertTrue(connection.getSpeakerRouteSnapshot().enabled);
    }

    @Test
    public void settledCallIdIgnoresPushesForFiveMinutes() {
        // Reads the private map by reflection; it maps each call id to the time it was settled.
        Map<String, Long> settled = TestSupport.staticField(GarvetoCallManager.class, "SETTLED_CALLS");
        GarvetoCallManager.end(app(), "t3");
        assertNull(deliverPush(callPush("t3", "audio", "Уля")));
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000L;
        // Settled 4 minutes 50 seconds ago, so the push is still ignored.
        settled.put("t3", fiveMinutesAgo + 10_000);
        assertNull(deliverPush(callPush("t3", "audio", "Уля")));
        // Settled just over five minutes ago, so the push creates a connection again.
        settled.put("t3", fiveMinutesAgo - 1);
        assertNotNull(deliverPush(callPush("t3", "audio", "Уля")));

        // Marking another id prunes the expired ones.
        settled.put("t4", fiveMinutesAgo - 1);
        GarvetoCallManager.end(app(), "t5");
        assertFalse(settled.containsKey("t4"));
    }

    @Test
    public void routeWatcherReappliesAtMostSixTimesInTenSeconds() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(audio);
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        shadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        // Speaker is chosen with the earpiece also available, so that the watcher has a route to
        // defend.
        GarvetoCallManager.setAudioRoute(app(), "speaker");

        // Seven forced moves, 400 ms apart, all fall within one ten-second window: the first six
        // are undone and the seventh is left on the earpiece.
        for (int forced = 1; forced <= 7; forced++) {
            audio.setCommunicationDevice(earpiece);
            shadow.callOnCommunicationDeviceChangedListeners(earpiece);
            idleFor(400);
            assertEquals("switch " + forced, forced <= 6 ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        }
        // After the window has passed, one more forced move is undone again.
        idleFor(10_000);
        shadow.callOnCommunicationDeviceChangedListeners(earpiece);
        idle();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }
}
