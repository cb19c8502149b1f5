package app.billing.model;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.web.keywordsmsautoreply.R;

import app.util.ScheduleUtils;

/**
 * Texts for keyword plans and subscriptions.
 */
public class FormatUtil {

    /**
     * The keyword count of a plan; Integer.MAX_VALUE marks an unlimited plan.
     */
    public static String formatCount(Context context, int count) {
        if (count == Integer.MAX_VALUE) {
            return context.getString(R.string.keywords_unlimited);
        }
        return String.valueOf(count);
    }

    /**
     * The period of a plan: periodDesc, when set, names the string resource to show (e.g. the
     * one-week built-in trial); otherwise the period in months gives the label. Integer.MAX_VALUE
     * is a lifetime plan.
     */
    public static String formatPeriod(Context context, int period, String periodDesc) {
        if (!TextUtils.isEmpty(periodDesc)) {
            String text = ScheduleUtils.getStringResourceByName(context, periodDesc);
            return TextUtils.isEmpty(text) ? periodDesc : text;
        }
        switch (period) {
            case 1:
                return context.getString(R.string.one_month);
            case 3:
                return context.getString(R.string.three_month);
            case 12:
                return context.getString(R.string.one_year);
            case Integer.MAX_VALUE:
                return context.getString(R.string.life_time_price_desc);
            default:
                return String.valueOf(period);
        }
    }
}
