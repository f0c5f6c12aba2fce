/*
 * Tests of the call screen once the page hosts a call: the page ending a call, status reports
 * shown on the screen, the mic, video and camera buttons, and the speaker button both through
 * Telecom and without it. The RecordingWebView shadow records the scripts the screen runs on the
 * page. Screens are opened and clicked through CallScreenTest's helpers, and each test starts from
 * a reset.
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
import static ru.garveto.messenger.TestSupport.idle;
import static ru.garveto.messenger.TestSupport.views;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telecom.DisconnectCause;
import android.telecom.TelecomPlayer;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page ending a call and reporting its status, and the active screen's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CallControlsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** A pushed call answered on its screen, which now hosts the page. */
    private IncomingCallActivity answered(String callId) {
        // The screen rings first, then its answer label is clicked; without that click the page is
        // not handed to the screen.
        IncomingCallActivity screen = CallScreenTest.ring(callId).get();
        CallScreenTest.click(screen, "Ответить");
        return screen;
    }

    private View control(IncomingCallActivity screen, String label) {
        // The first view that carries the label stands for the control.
        return views(screen, label).get(0);
    }

    @Test
    public void pageEndingTheCallClosesOnlyThatCallsScreen() throws Exception {
        IncomingCallActivity screen = answered("p1");
        GarvetoCallConnection connection = TestSupport.connection("p1");
        // A second call's screen, opened already active, shows that the close reaches only the id
        // it names.
        IncomingCallActivity other = CallScreenTest.open(callPush("p2", "audio", "Зоя"), "active").get();

        bridge(TestSupport.webView(screen), "closeNativeCall", "p1");

        // A close that comes from the page disconnects the connection with cause REMOTE.
        assertEquals(DisconnectCause.REMOTE, connection.getDisconnectCause().getCode());
        Intent ended = shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> IncomingCallActivity.ACTION_CALL_ENDED.equals(intent.getAction()))
                .findFirst().get();
        assertEquals("p1", ended.getStringExtra("call_id"));
        assertTrue(screen.isFinishing());
        assertFalse(other.isFinishing());
    }

    @Test
    public void pageStatusShowsOnTheActiveScreen() throws Exception {
        IncomingCallActivity screen = answered("p3");
        WebView page = TestSupport.webView(screen);

        bridge(page, "reportNativeCallStatus", "p3", "Ожидание ответа");
        assertFalse(views(screen, "ОЖИДАНИЕ").isEmpty());
        bridge(page, "reportNativeCallStatus", "p3", "Подключение…");
        // While connecting, the page is shown dimmed.
        assertFalse(views(screen, "СОЕДИНЕНИЕ").isEmpty());
        assertTrue(page.getAlpha() < 1f);
        bridge(page, "reportNativeCallStatus", "p3", "На связи 00:03");
        assertFalse(views(screen, "НА СВЯЗИ").isEmpty());
        // Once connected, the page's alpha is back to fully opaque.
        assertEquals(1f, page.getAlpha(), 0f);
        // Another call's status leaves the screen alone.
        bridge(page, "reportNativeCallStatus", "p9", "Ожидание");
        assertTrue(views(screen, "ОЖИДАНИЕ").isEmpty());
    }

    @Test
    public void micVideoAndCameraButtonsControlThePage() {
        IncomingCallActivity screen = answered("p4");
        RecordingWebView page = RecordingWebView.of(TestSupport.webView(screen));

        for (String[] pair : new String[][] {{"Микрофон", "mute"}, {"Видео", "video"}, {"Камера", "flip-camera"}}) {
            CallScreenTest.click(screen, pair[0]);
            // Each label maps to the control name that is passed to the page's control function.
            assertTrue(pair[1], page.ran("__garvetoNativeCallControl(\"" + pair[1] + "\")"));
        }
        // After the clicks, the mic and video buttons show their toggled labels.
        assertFalse(views(screen, "Включить").isEmpty());
        assertFalse(views(screen, "Видео вкл.").isEmpty());
    }

    @Test
    public void speakerButtonGoesThroughTelecomAndFollowsTheRoute() {
        GarvetoCallConnection connection = deliverPush(callPush("p5", "audio", "Ира"));
        // A Telecom call whose earpiece is current and whose speaker is available.
        TelecomPlayer telecom = new TelecomPlayer(connection, TelecomPlayer.EARPIECE,
                TelecomPlayer.EARPIECE, TelecomPlayer.SPEAKER);
        IncomingCallActivity screen = CallScreenTest.open(callPush("p5", "audio", "Ира"), "").get();
        CallScreenTest.click(screen, "Ответить");
        View speaker = control(screen, "Динамик");
        assertTrue(speaker.isEnabled());
        assertEquals(1f, speaker.getAlpha(), 0f);

        // The click sends exactly one speaker request. While it is pending the button is disabled
        // at alpha 0.72.
        speaker.performClick();
        idle();
        assertEquals(Arrays.asList(TelecomPlayer.SPEAKER), telecom.requested);
        assertFalse(speaker.isEnabled());
        assertEquals(0.72f, speaker.getAlpha(), 0f);

        // Confirming request 0 moves the call to the speaker and enables the button again, with
        // the speaker on.
        telecom.confirm(0, TelecomPlayer.SPEAKER);
        idle();
        assertTrue(speaker.isEnabled());
        assertTrue(GarvetoCallManager.isSpeakerEnabled(app(), "p5"));
        // A route that is no longer known disables the button.
        GarvetoCallManager.notifySpeakerState(app(), "p5", new GarvetoSpeakerRouteState.Snapshot(null, null));
        idle();
        assertFalse(speaker.isEnabled());
        // An unknown route dims the button further, to 0.45, than the pending state does.
        assertEquals(0.45f, speaker.getAlpha(), 0f);
    }

    @Test
    public void speakerButtonWithoutTelecomSwitchesTheCommunicationDevice() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        // No push was delivered here, so there is no Telecom connection and the speaker button
        // falls back to the AudioManager communication device.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
                TestSupport.device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
                TestSupport.device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        IncomingCallActivity screen = CallScreenTest.open(callPush("p6", "audio", "Кира"), "active").get();

        CallScreenTest.click(screen, "Динамик");

        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertTrue(GarvetoCallManager.isSpeakerEnabled(app(), "p6"));
    }
}
