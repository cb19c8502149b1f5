/*
 * Drives the device Vibrator directly: a single instance from getInstance keeps the Vibrator in a
 * static field, and startVibration either loops a fixed pattern or buzzes once for a fixed time,
 * until stopVibration cancels it.
 */
package app.notification;

import android.content.Context;
import android.os.Vibrator;

import logging.Logger;

public class VibratorController {

    private static VibratorController instance;
    private static Vibrator vibrator;
    /**
     * Pattern in milliseconds: start at once, vibrate 200, pause 100, vibrate 300, pause 400, so
     * one cycle lasts 1000.
     */
    private static long[] pattern = {0, 200, 100, 300, 400};
    private static long duration = 600;

    private VibratorController(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized VibratorController getInstance(Context context) {
        if (instance == null) {
            instance = new VibratorController(context);
        }
        return instance;
    }

    public void stopVibration() {
        if (Logger.enabled) {
            Logger.debug("VibratorController", "stopVibration");
        }
        // Any exception is dropped without logging.
        try {
            vibrator.cancel();
        } catch (Exception e) {
        }
    }

    public synchronized void startVibration(Context context, boolean repeat) {
        if (Logger.enabled) {
            Logger.debug("VibratorController", "start vibrate loop=" + repeat);
        }
        try {
            if (repeat) {
                // Repeat index 0 restarts the whole pattern each cycle, so it keeps going until
                // cancel is called.
                vibrator.vibrate(pattern, 0); //loop pattern with index=0
            } else {
                vibrator.vibrate(duration); //single vibrate for duration=600
            }
        } catch (Exception e) {
        }
    }
}
