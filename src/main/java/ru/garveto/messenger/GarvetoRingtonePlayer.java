/*
 * Plays a looping ringtone, choosing its source in this order: a cached file named in the
 * "garveto_push" preferences, the "ringtone_url" from the push data, the URL cached in the same
 * preferences, and finally the system default ringtone. `start` always calls `stop` first, so at
 * most one player and one audio-focus request exist at a time. Both methods lock the class, and
 * `start` can call `stop` while holding that lock because Java locks are reentrant.
 */
package ru.garveto.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class GarvetoRingtonePlayer {

    private static MediaPlayer player;
    private static AudioManager audioManager;

    private GarvetoRingtonePlayer() {
    }

    static synchronized void start(Context context, Map<String, String> data) {
        stop();
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("garveto_push", Context.MODE_PRIVATE);
        String cachedPath = prefs.getString("ringtone_file", "");
        String url = GarvetoCallManager.value(data, "ringtone_url");
        String cachedUrl = prefs.getString("ringtone_url", "");
        // A stored empty path gives `new File("")`, which is not a file, so the code falls through
        // to the URLs.
        File file = cachedPath == null ? null : new File(cachedPath);
        if (file != null && file.isFile() && file.length() > 0) {
            url = file.getAbsolutePath();
        } else if (url.isEmpty()) {
            url = cachedUrl == null ? "" : cachedUrl;
        }
        try {
            audioManager = appContext.getSystemService(AudioManager.class);
            if (audioManager != null) {
                // Focus is requested with a null listener, matching the `abandonAudioFocus(null)`
                // call in `stop`.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            MediaPlayer next = new MediaPlayer();
            // Held at once, so stop() releases it when this method returns early or throws.
            player = next;
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // An empty URL at this point means the data, the cached file and the cached URL all
            // gave nothing.
            if (url.isEmpty()) {
                Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (fallback == null) {
                    // The player stays in `player` unprepared, and focus stays held, until the
                    // next `stop`.
                    return;
                }
                next.setDataSource(appContext, fallback);
            } else if (file != null && url.equals(file.getAbsolutePath())) {
                next.setDataSource(url);
            } else {
                Map<String, String> headers = new HashMap<>();
                // This is the token the page stores through the bridge's `setAuthToken`, sent as a
                // Bearer header.
                String token = prefs.getString("auth_token", "");
                if (token != null && !token.isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                next.setDataSource(appContext, Uri.parse(url), headers);
            }
            next.setLooping(true);
            // Playback begins only after asynchronous preparation completes, so `start` returns
            // without waiting on the network.
            next.setOnPreparedListener(MediaPlayer::start);
            next.prepareAsync();
        } catch (Throwable ignored) {
            stop();
        }
    }

    static synchronized void stop() {
        if (player != null) {
            try {
                // `MediaPlayer.stop` throws `IllegalStateException` on a player that was never
                // prepared, so the exception is swallowed and `release` still runs.
                player.stop();
            } catch (Throwable ignored) {
            }
            player.release();
            player = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
            audioManager = null;
        }
    }
}
