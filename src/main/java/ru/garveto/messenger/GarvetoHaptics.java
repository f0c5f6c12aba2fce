/*
 * Drives the vibrator for the recorder: a ramp whose strength rises, a short click, and a cancel.
 * Each method gets the vibrator through one helper that yields null when there is none, and then
 * returns false. From API 26 the effects are built with VibrationEffect; older devices only get a
 * plain vibration of the same length.
 */
package ru.garveto.messenger;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Recorder haptics; each call returns false where the device has no vibrator. */
final class GarvetoHaptics {
    private static final long RAMP_STEP_MS = 100L;
    private static final long CLICK_MS = 20L;

    private GarvetoHaptics() {
    }

    /** One shot whose amplitude rises step by step over the given seconds. */
    static boolean ramp(Context context, int seconds) {
        Vibrator vibrator = vibrator(context);
        if (vibrator == null) return false;
        // The multiply is done in long before dividing. For 2 seconds, 2000 / 100 gives 20 steps;
        // zero or negative seconds still give one step.
        int steps = Math.max(1, (int) (seconds * 1000L / RAMP_STEP_MS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            long[] timings = new long[steps];
            int[] amplitudes = new int[steps];
            for (int i = 0; i < steps; i++) {
                timings[i] = RAMP_STEP_MS;
                // Integer arithmetic keeps the amplitude in 1..255, the range VibrationEffect
                // accepts. With 20 steps, the first step is 1 + 254 / 20 = 13 and the last is 1 +
                // 254 = 255. With one step it is 255.
                amplitudes[i] = 1 + 254 * (i + 1) / steps;
            }
            // A repeat index of -1 plays the waveform once.
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        } else {
            // Same total length with no amplitude control: 20 steps give 2000 ms.
            vibrator.vibrate(steps * RAMP_STEP_MS);
        }
        return true;
    }

    static boolean click(Context context) {
        Vibrator vibrator = vibrator(context);
        if (vibrator == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(CLICK_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(CLICK_MS);
        }
        return true;
    }

    static boolean cancel(Context context) {
        Vibrator vibrator = vibrator(context);
        if (vibrator == null) return false;
        vibrator.cancel();
        return true;
    }

    private static Vibrator vibrator(Context context) {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        // Also null when the service exists but the device reports no vibrator.
        return vibrator != null && vibrator.hasVibrator() ? vibrator : null;
    }
}
