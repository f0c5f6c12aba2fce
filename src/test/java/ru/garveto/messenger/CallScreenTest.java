/*
 * Drives IncomingCallActivity under Robolectric through ringing, answering, declining, hanging up,
 * going back and loading the caller's avatar. Each test checks the resulting Telecom connection
 * state, the ringtone, the posted notifications, the scripts evaluated in the page and the signals
 * that reach the local test server. Every test starts from TestSupport.reset. The ring helper
 * delivers a push before it opens the screen, so a connection is already registered under that
 * call id when the buttons act on it. RecordingWebView replaces WebView here so tests can ask
 * which scripts native code ran.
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
import static ru.garveto.messenger.TestSupport.idle;
import static ru.garveto.messenger.TestSupport.ringing;
import static ru.garveto.messenger.TestSupport.views;

import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.webkit.WebView;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The call screen: ringing, answer, decline, hang-up, back and the caller's avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CallScreenTest {
    /**
     * Robolectric's shadow of this manager lists every posted notification, which
     * notificationCount reads.
     */
    private final NotificationManager notifications = app().getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        // Static maps and fields in the app's call classes outlive a single test in one JVM, so
        // they are wiped before each one.
        TestSupport.reset();
    }

    /**
     * The intent comes from the activity's own factory, and setup runs create, start and resume.
     * As the back test shows, an empty action gives the ringing screen and "active" gives the
     * in-call screen.
     */
    static ActivityController<IncomingCallActivity> open(Map<String, String> data, String action) {
        return Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCallActivity.createIntent(app(), data, action)).setup();
    }

    /** Delivers the push, lets Telecom show its UI and opens the ringing screen. */
    static ActivityController<IncomingCallActivity> ring(String callId) {
        // The call notification is looked up only after onShowIncomingCallUi (as in
        // IncomingPushTest), so this step lets the answer and decline tests see it appear and then
        // vanish.
        deliverPush(callPush(callId, "audio", "Дарья")).onShowIncomingCallUi();
        // The same call id as the push, so the screen acts on the connection registered a moment
        // earlier.
        return open(callPush(callId, "audio", "Дарья"), "");
    }

    static void click(IncomingCallActivity screen, String label) {
        // Takes the first match, and views lists content-description matches before text matches.
        views(screen, label).get(0).performClick();
        // Click handlers may post work to the main looper, and idling runs it before the caller
        // asserts.
        idle();
    }

    private int notificationCount() {
        return shadowOf(notifications).getAllNotifications().size();
    }

    @Test
    public void ringingScreenShowsTheCallAndClosesAfter45Seconds() {
        // Video mode selects the video heading checked below; the screen's close timer starts with
        // it.
        IncomingCallActivity video = open(callPush("s1", "video", "Анна"), "").get();
        assertEquals("Отклонить", video.getString(R.string.call_reject));
        for (String text : new String[] {"ВХОДЯЩИЙ ВИДЕОЗВОНОК", "Анна", "Отклонить", "Ответить"}) {
            assertFalse(text, views(video, text).isEmpty());
        }
        // Running only the tasks that are already due must leave the screen open, because the
        // timeout lies ahead on Robolectric's paused clock.
        idle();
        assertFalse(video.isFinishing());
        // Moves the paused clock forward by exactly 45 seconds, which runs the delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(video.isFinishing());

        // An empty caller name falls back to a placeholder label instead of leaving the name
        // blank.
        IncomingCallActivity nameless = open(callPush("s2", "audio", ""), "").get();
        assertFalse(views(nameless, "ВХОДЯЩИЙ АУДИОЗВОНОК").isEmpty());
        assertFalse(views(nameless, "Собеседник").isEmpty());
    }

    @Test
    public void answerButtonActivatesTheCallAndHandsItToThePage() {
        IncomingCallActivity screen = ring("s3").get();
        assertTrue(ringing());
        // Exactly one notification: the one posted when Telecom showed its UI in ring.
        assertEquals(1, notificationCount());

        click(screen, "Ответить");

        // Answering moves the registered connection from ringing to active, stops the ringtone and
        // cancels the notification.
        assertEquals(Connection.STATE_ACTIVE, TestSupport.connection("s3").getState());
        assertFalse(ringing());
        assertEquals(0, notificationCount());
        // The in-call controls appear in the same activity instance; no new screen is started.
        for (String control : new String[] {"Микрофон", "Видео", "Динамик", "Камера", "Завершить"}) {
            assertFalse(control, views(screen, control).isEmpty());
        }
        WebView page = TestSupport.webView(screen);
        assertNotNull(page);
        assertNotNull(RecordingWebView.of(page).getJavascriptInterface("GarvetoAndroid"));
        // The answer reaches the page as a script carrying a delivery id of the form
        // call:<id>:answer, which for s3 is call:s3:answer.
        assertTrue(RecordingWebView.of(page).ran("\"delivery_id\":\"call:s3:answer\""));
        assertTrue(RecordingWebView.of(page).ran("\"call_action\":\"answer\""));
    }

    @Test
    public void telecomAnswerStopsTheRingtoneAndOpensTheActiveScreen() {
        // No screen is opened here, because the answer comes from Telecom itself.
        GarvetoCallConnection connection = deliverPush(callPush("s4", "audio", "Ева"));
        assertTrue(ringing());

        // onAnswer is the callback Telecom invokes when the system UI answers.
        connection.onAnswer();
        idle();

        assertFalse(ringing());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        // The app then starts the call screen with call_action "active" rather than the ringing
        // screen.
        assertEquals("active", shadowOf(app()).getNextStartedActivity().getStringExtra("call_action"));
    }

    @Test
    public void telecomRejectStopsTheRingtoneAndTellsTheServer() throws Exception {
        // The saved token is sent as the Bearer authorization of the reject signal.
        TestSupport.saveToken("t-reject");
        GarvetoCallConnection connection = deliverPush(callPush("s10", "audio", "Ева"));
        // Posts the notification first, so that the zero count below proves the reject cancelled
        // it.
        connection.onShowIncomingCallUi();

        connection.onReject();
        idle();

        assertFalse(ringing());
        assertEquals(0, notificationCount());
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
        // nextRequest waits up to ten seconds, so a signal sent off the main thread still arrives
        // in time.
        assertEquals("call_reject", TestSupport.nextRequest("POST /api/realtime/call-signal").getString("event_type"));
    }

    @Test
    public void declineButtonRejectsAndTellsTheServer() throws Exception {
        TestSupport.saveToken("t-decline");
        IncomingCallActivity screen = ring("s5").get();

        click(screen, "Отклонить");

        GarvetoCallConnection connection = TestSupport.connection("s5");
        // After a decline the connection is gone from the manager's map, and the persisted
        // telecom_call_s5 marker is removed as well.
        assertNull(connection);
        assertFalse(ringing());
        assertEquals(0, notificationCount());
        assertFalse(app().getSharedPreferences("garveto_push", 0).contains("telecom_call_s5"));
        assertTrue(screen.isFinishing());
        JSONObject signal = TestSupport.nextRequest("POST /api/realtime/call-signal");
        assertEquals("call_reject", signal.getString("event_type"));
        // The signal carries fields from the push (call id, transport) plus the saved token.
        assertEquals("Bearer t-decline", signal.getString("authorization"));
        assertEquals("s5", signal.getString("call_id"));
        assertEquals("livekit", signal.getString("transport"));
    }

    @Test
    public void endButtonHangsUpLocallyAndTellsTheServer() throws Exception {
        TestSupport.saveToken("t-hangup");
        ActivityController<IncomingCallActivity> controller = ring("s6");
        // Captured before the hang-up, because ending a call can drop it from the manager's map,
        // as the decline test shows.
        GarvetoCallConnection connection = TestSupport.connection("s6");
        click(controller.get(), "Ответить");
        WebView page = TestSupport.webView(controller.get());

        click(controller.get(), "Завершить");

        // The end button asks the page to hang up through a global function, then disconnects the
        // connection with a LOCAL cause.
        assertTrue(RecordingWebView.of(page).ran("__garvetoNativeCallControl(\"hangup\")"));
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertTrue(controller.get().isFinishing());
        JSONObject signal = TestSupport.nextRequest("POST /api/realtime/call-signal");
        assertEquals("call_hangup", signal.getString("event_type"));
        // Both ids come from callPush's derived values: user-s6 and conversation-s6.
        assertEquals("user-s6", signal.getString("target_user_id"));
        assertEquals("conversation-s6", signal.getString("conversation_id"));
    }

    @Test
    public void backMovesAnActiveCallBehindAndClosesARingingScreen() {
        // With an active call, back sends the task behind other tasks and keeps the activity
        // alive; a ringing screen simply finishes.
        IncomingCallActivity active = open(callPush("s7", "audio", "Ия"), "active").get();
        active.onBackPressed();
        assertTrue(shadowOf(active).isTaskMovedToBack());
        assertFalse(active.isFinishing());

        IncomingCallActivity ringingScreen = open(callPush("s8", "audio", "Ия"), "").get();
        ringingScreen.onBackPressed();
        assertTrue(ringingScreen.isFinishing());
    }

    @Test
    public void avatarFromARelativeUrlReplacesTheInitials() throws Exception {
        // Any path in FILES is served with status 200 and these bytes by the local server.
        TestSupport.FILES.put("/media/avatar.png",
                Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        Map<String, String> data = callPush("s9", "audio", "Олег");
        // The relative path is resolved to a host that the rerouted https handler sends to the
        // local server, so the request shows up with this exact path.
        data.put("avatar_url", "/media/avatar.png");
        IncomingCallActivity screen = open(data, "").get();
        // The avatar is the clipped image; the initials are drawn 164dp wide, the served image 48 px.
        ImageView avatar = TestSupport.find(screen.getWindow().getDecorView(), ImageView.class).stream()
                .filter(ImageView::getClipToOutline)
                .findFirst().get();

        // The image is fetched and decoded off the main thread, so the test polls until the
        // drawable's bitmap is 48 pixels wide instead of showing the 164dp initials.
        TestSupport.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48);
        // The avatar GET is the first request recorded in this test.
        assertEquals("GET /media/avatar.png", TestSupport.REQUESTS.take()[0]);
    }
}
