/*
 * Covers MainActivity, which shows the app's page in a WebView taken from GarvetoWebViewPool, and
 * how calls pass between it and IncomingCallActivity. Tests reach into the pool's static prepared
 * WebView, call the page's GarvetoAndroid bridge by reflection through TestSupport.bridge, and
 * count scripts recorded by RecordingWebView. The tests show four things. An answered call reaches
 * the page again once the launcher shows it. A link to another host leaves the WebView. One
 * WebView instance moves from the call screen to the launcher and is not paused while a call
 * lasts. The page can place an outgoing call that hangs up with the token it saved.
 */
package ru.garveto.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garveto.messenger.TestSupport.app;
import static ru.garveto.messenger.TestSupport.bridge;
import static ru.garveto.messenger.TestSupport.callPush;
import static ru.garveto.messenger.TestSupport.deliverPush;
import static ru.garveto.messenger.TestSupport.idle;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launcher screen, the call hand-off to it, and outgoing calls placed by the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherShowsThePageAndAnAcceptedCallReachesIt() {
        // No screen is opened, so the answer below reaches only the pool's prepared page.
        deliverPush(callPush("m1", "video", "Нина"));
        // The receiver gets the same broadcast the notification's answer action would send.
        app().sendBroadcast(new Intent(app(), GarvetoCallActionReceiver.class)
                .setAction(GarvetoCallManager.ACTION_ANSWER).putExtra(GarvetoCallManager.EXTRA_CALL_ID, "m1"));
        idle();
        // The prepared page got the call before it was ready; the launcher's page must get it again.
        WebView prepared = TestSupport.staticField(GarvetoWebViewPool.class, "prepared");
        RecordingWebView early = RecordingWebView.of(prepared);
        // Completes the callback of the last evaluated script with the JSON string result "\"\"".
        // The count of two below depends on the call being delivered again after this.
        early.callbacks.get(early.scripts.size() - 1).onReceiveValue("\"\"");

        WebView page = TestSupport.webView(TestSupport.launchMain().get());

        // The launcher reuses the prepared instance rather than creating a new WebView.
        assertSame(prepared, page);
        assertNotNull(shadowOf(page).getJavascriptInterface("GarvetoAndroid"));
        assertEquals("https://app.example/", shadowOf(page).getLastLoadedUrl());
        // Two deliveries: one to the prepared page and one after the launcher loaded it.
        assertEquals(2, RecordingWebView.of(page).count("\"delivery_id\":\"call:m1:answer\""));
    }

    @Test
    public void aForeignPageOpensInTheBrowserNotInThePage() {
        WebView page = TestSupport.webView(TestSupport.launchMain().get());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // false keeps the app's own host inside the WebView; true means the client handled the URL
        // itself, here by starting an activity for it.
        assertFalse(client.shouldOverrideUrlLoading(page, navigation("https://app.example/chats")));
        assertTrue(client.shouldOverrideUrlLoading(page, navigation("https://other.example/")));
        assertEquals("https://other.example/", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    /**
     * A main-frame GET with a user gesture and no redirect, the plainest navigation the client can
     * be asked about.
     */
    private static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void callScreenHandsItsPageToTheLauncherWhichKeepsItRunning() {
        GarvetoCallManager.launchAcceptedCall(app(), callPush("m2", "audio", "Оля"));
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(
                IncomingCallActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        WebView callPage = TestSupport.webView(screen.get());
        ActivityController<MainActivity> main = TestSupport.launchMain();

        screen.pause().stop().destroy();
        // The 200 ms idle lets delayed hand-off work run after the call screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertSame(callPage, TestSupport.webView(main.get()));
        main.pause();
        // While the call lasts, pausing the launcher leaves the WebView running.
        assertFalse(RecordingWebView.of(callPage).wasOnPauseCalled());
        main.resume();
        GarvetoCallManager.end(app(), "m2");
        main.pause();
        // Once the call has ended, the same pause does pause the WebView.
        assertTrue(RecordingWebView.of(callPage).wasOnPauseCalled());
    }

    @Test
    public void callScreenWithoutAPageOpensTheLauncherOnceUnlocked() throws Exception {
        WebView page = TestSupport.webView(TestSupport.launchMain().get());
        // The keyguard is locked, which keeps the call screen up even when the page reports the
        // call.
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        IncomingCallActivity screen = CallScreenTest.open(callPush("m3", "audio", "Петр"), "active").get();
        GarvetoCallManager.launchAcceptedCall(screen, callPush("m3", "audio", "Петр"));
        idle();

        // The page reports a status for m3 through the bridge, as it would once connected.
        bridge(page, "reportNativeCallStatus", "m3", "На связи");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds while locked, the call screen is still open.
        assertFalse(screen.isFinishing());

        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Within a second of unlocking, the screen finishes and starts MainActivity.
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagePlacesAnOutgoingCallThatHangsUpWithTheSavedToken() throws Exception {
        WebView page = TestSupport.webView(TestSupport.launchMain().get());
        // The token saved through the bridge is the one later sent with the hang-up signal.
        bridge(page, "setAuthToken", "t-page");
        // Bridge methods here take JSON text, so the call is built as an object and passed as a
        // string.
        bridge(page, "startOutgoingCall", new JSONObject().put("call_id", "m4").put("mode", "video")
                .put("from_user_id", "user-m4").put("conversation_id", "conversation-m4").toString());

        Intent started = shadowOf(app()).getNextStartedActivity();
        // An outgoing call opens the call screen directly in its active state.
        assertEquals("active", started.getStringExtra("call_action"));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
        CallScreenTest.click(screen, "Завершить");

        JSONObject signal = TestSupport.nextRequest("POST /api/realtime/call-signal");
        assertEquals("call_hangup", signal.getString("event_type"));
        assertEquals("Bearer t-page", signal.getString("authorization"));
        assertEquals("user-m4", signal.getString("target_user_id"));
        // The signal repeats the mode the page gave for the outgoing call.
        assertEquals("video", signal.getString("mode"));
    }
}
