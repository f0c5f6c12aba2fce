/*
 * Runs a foreground service whose lifetime marks that a call is ongoing. setOngoing asks the
 * platform to start or stop it, onCreate and onDestroy flip a shared flag that isRunning reports,
 * and onStartCommand promotes the service to the foreground with a notification from the shared
 * call-channel builder.
 */
package ru.garveto.messenger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that keeps the process in a call while the page runs it. */
public class GarvetoCallService extends Service {
    private static final int NOTIFICATION_ID = 7001;
    /**
     * Volatile so that a read from any thread sees the latest lifecycle write; it turns true only
     * once the system runs onCreate, not when setOngoing returns.
     */
    private static volatile boolean running;

    /** Returns whether the start or stop request was made. */
    static boolean setOngoing(Context context, boolean ongoing) {
        Intent intent = new Intent(context, GarvetoCallService.class);
        try {
            if (!ongoing) {
                context.stopService(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start command, so a repeated start re-posts the notification under the same
        // id and replaces it.
        startForeground(NOTIFICATION_ID, GarvetoFirebaseMessagingService.callNotificationBuilder(this)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // The system does not recreate the service after killing it, so a call is not revived with
        // no page to run it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
