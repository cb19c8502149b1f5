package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits and reads shared by the licence, keyword and purchase tests. */
final class BillingRun {
    private BillingRun() {
    }

    /**
     * Volley answers on its own threads and delivers on the main looper, where the screens'
     * coroutines also wait (1.5 s animations): runs the main looper's clock on until done (30 s at most).
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
