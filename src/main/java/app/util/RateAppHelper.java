package app.util;

import android.app.Activity;
import android.content.Intent;

import com.zalneren.callsautoresponder.screen.SupportUs;

/**
 * Shows the rate-us screen (stars, then the market or the bad-rating form).
 */
public class RateAppHelper {

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, SupportUs.class));
    }
}
