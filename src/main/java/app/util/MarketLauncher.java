package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the market app.
 */
public class MarketLauncher {

    private final Context context;

    public MarketLauncher(Context context) {
        this.context = context;
    }

    /**
     * Throws ActivityNotFoundException when no market app is installed.
     */
    public void open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
