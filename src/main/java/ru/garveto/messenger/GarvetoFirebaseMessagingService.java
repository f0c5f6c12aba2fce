/*
 * Receives push messages and builds the call notifications. onMessageReceived passes only pushes
 * whose type is "call" on to GarvetoCallManager.registerIncomingCall. callNotificationBuilder is
 * the common base for both this file's incoming-call notification and GarvetoCallService's ongoing
 * one. showIncomingCallNotification posts a full-screen notification with answer and reject
 * actions keyed by the call id, and then lets the WebView pool preload.
 */
package ru.garveto.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives pushes; a call push starts the incoming call through Telecom. */
public class GarvetoFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CALL_CHANNEL_ID = "garveto-calls";
    /**
     * FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT replaces the
     * extras of a matching existing PendingIntent, so a repeat push for the same call carries its
     * new data.
     */
    private static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Comparing from the literal keeps a missing type from throwing. Pushes of any other type
        // are ignored.
        if ("call".equals(GarvetoCallManager.value(data, "type"))) {
            GarvetoCallManager.registerIncomingCall(this, data);
        }
    }

    /** A builder on the high-importance call channel, which is created on first use. */
    static Notification.Builder callNotificationBuilder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every build. Creating a channel whose id already exists does not reset
            // the importance the user has set, so in effect the channel is created only once.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(
                            CALL_CHANNEL_ID,
                            context.getString(R.string.call_channel_name),
                            NotificationManager.IMPORTANCE_HIGH
                    )
            );
            builder = new Notification.Builder(context, CALL_CHANNEL_ID);
        } else {
            // Before channels existed, priority takes the place of channel importance.
            builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_MAX);
        }
        return builder
                .setSmallIcon(R.drawable.ic_stat_garveto)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true);
    }

    static void showIncomingCallNotification(Context context, Map<String, String> data) {
        String callId = GarvetoCallManager.value(data, "call_id");
        // Tag and id match GarvetoCallManager.cancelNotification.
        String tag = "call-" + callId;
        // The id is derived from the tag alone so that the cancel path can recompute it. It is
        // also the request code of all three PendingIntents. For example, call id "42" gives the
        // tag "call-42" and the id abs("call-42".hashCode()).
        int id = Math.abs(tag.hashCode());
        PendingIntent screen = PendingIntent.getActivity(
                context, id, IncomingCallActivity.createIntent(context, data, ""), PENDING_FLAGS);
        Notification notification = callNotificationBuilder(context)
                .setContentTitle(context.getString(R.string.incoming_call_title))
                .setContentText(context.getString(
                        R.string.incoming_call_subtitle,
                        GarvetoCallManager.value(data, "from_username")))
                .setContentIntent(screen)
                .setFullScreenIntent(screen, true)
                .addAction(R.drawable.ic_call_phone, context.getString(R.string.call_answer),
                        actionIntent(context, GarvetoCallManager.ACTION_ANSWER, callId, id))
                .addAction(R.drawable.ic_call_phone, context.getString(R.string.call_reject),
                        actionIntent(context, GarvetoCallManager.ACTION_REJECT, callId, id))
                .build();
        context.getSystemService(NotificationManager.class).notify(tag, id, notification);
        // Runs after notify so that the page warms up only once the call has been presented.
        GarvetoWebViewPool.preloadAfterIncomingCallPresentation(context);
    }

    private static PendingIntent actionIntent(Context context, String action, String callId, int id) {
        // An explicit broadcast to the action receiver carries only the call id; the action string
        // tells answer from reject.
        Intent intent = new Intent(context, GarvetoCallActionReceiver.class)
                .setAction(action)
                .putExtra(GarvetoCallManager.EXTRA_CALL_ID, callId);
        return PendingIntent.getBroadcast(context, id, intent, PENDING_FLAGS);
    }
}
