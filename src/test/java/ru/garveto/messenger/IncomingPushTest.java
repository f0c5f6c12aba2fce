/*
 * Checks the push-to-Telecom path. A call push delivered to the messaging service registers a
 * ringing connection with Telecom. Once Telecom shows its UI, the app posts a call notification:
 * its full-screen intent opens the ringing screen, and its first and second actions answer or
 * decline the call. Duplicate pushes for a live or ended call are ignored. Notifications are
 * looked up by the app's tag and id, so posted returns null once a notification is cancelled.
 */
package ru.garveto.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garveto.messenger.TestSupport.app;
import static ru.garveto.messenger.TestSupport.callPush;
import static ru.garveto.messenger.TestSupport.deliverPush;
import static ru.garveto.messenger.TestSupport.idle;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

/** Job 1 and the notification's actions (jobs 3 and 4 from the notification). */
@RunWith(RobolectricTestRunner.class)
public class IncomingPushTest {
    private final NotificationManager notifications = app().getSystemService(NotificationManager.class);
    /**
     * The shadow records incoming calls added through TelecomManager and the registered phone
     * accounts.
     */
    private final ShadowTelecomManager telecom = shadowOf(app().getSystemService(TelecomManager.class));

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private Notification posted(String callId) {
        String tag = "call-" + callId;
        // The tag is "call-" plus the id (for c1 that is call-c1), and the notification id is the
        // absolute value of that tag's hash. Tag and id together select one call's notification.
        return shadowOf(notifications).getNotification(tag, Math.abs(tag.hashCode()));
    }

    @Test
    public void callPushRingsThroughTelecomAndPostsTheIncomingCallNotification() throws Exception {
        Map<String, String> push = callPush("c1", "video", "Анна");
        GarvetoCallConnection connection = deliverPush(push);

        assertNotNull(connection);
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // One incoming call was handed to Telecom, under a single phone account.
        assertEquals(1, telecom.getAllIncomingCalls().size());
        assertEquals(1, telecom.getAllPhoneAccountsCount());
        // The call is also persisted in preferences under telecom_call_<id>.
        assertTrue(app().getSharedPreferences("garveto_push", 0).contains("telecom_call_c1"));

        // The notification is read only after this callback.
        connection.onShowIncomingCallUi();
        Notification notification = posted("c1");
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals("Входящий звонок", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Анна звонит вам", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        // An empty call_action is what opens the ringing variant of the screen.
        assertEquals("", screen.getStringExtra("call_action"));
        // Action order matters: the tests below send actions[0] to answer and actions[1] to
        // decline.
        assertEquals("Ответить", notification.actions[0].title.toString());
        assertEquals("Отклонить", notification.actions[1].title.toString());

        // A repeated push for a live call adds nothing, nor does one for a settled call.
        deliverPush(push);
        // A second identical push while the call rings adds no second incoming call.
        assertEquals(1, telecom.getAllIncomingCalls().size());
        GarvetoCallManager.end(app(), "c1");
        // Even after GarvetoCallManager.end, the same push is still ignored, so a finished call id
        // is not rung again.
        deliverPush(push);
        assertEquals(1, telecom.getAllIncomingCalls().size());
    }

    @Test
    public void answerActionOpensTheActiveCallScreen() throws Exception {
        GarvetoCallConnection connection = deliverPush(callPush("c2", "audio", "Борис"));
        connection.onShowIncomingCallUi();

        // Sending the action's PendingIntent stands in for tapping the button.
        posted("c2").actions[0].actionIntent.send();
        idle();

        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        // Answering cancels the notification, so looking it up by tag and id yields null.
        assertNull(posted("c2"));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), next.getComponent().getClassName());
        // The answer opens the call screen directly in its active state, carrying the call id.
        assertEquals("active", next.getStringExtra("call_action"));
        assertEquals("c2", next.getStringExtra("call_id"));
    }

    @Test
    public void declineActionRejectsTheCallAndTellsTheServer() throws Exception {
        TestSupport.saveToken("secret");
        GarvetoCallConnection connection = deliverPush(callPush("c3", "audio", "Вера"));
        connection.onShowIncomingCallUi();

        posted("c3").actions[1].actionIntent.send();
        idle();

        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
        assertNull(posted("c3"));
        JSONObject signal = TestSupport.nextRequest("POST /api/realtime/call-signal");
        assertEquals("call_reject", signal.getString("event_type"));
        assertEquals("Bearer secret", signal.getString("authorization"));
        // target_user_id is the caller from the push, so the reject goes back to user-c3 within
        // conversation-c3.
        assertEquals("user-c3", signal.getString("target_user_id"));
        assertEquals("conversation-c3", signal.getString("conversation_id"));
    }
}
