package broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends app broadcasts through Context.sendBroadcast, so manifest receivers and AppWidgetProviders
 * get them.
 */
public class BroadcastSender {

    private final Context context;

    private BroadcastSender(Context context) {
        this.context = context;
    }

    public static BroadcastSender getInstance(Context context) {
        return new BroadcastSender(context);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
