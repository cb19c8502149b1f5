package app.billing.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.web.keywordsmsautoreply.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.ScheduleUtils;

/**
 * Small text and view helpers: file-name time stamps, two-digit numbers, report names, dates of
 * report rows, bullet texts, billing links and the weekday letters of a profile.
 */
public class FileNameUtil {

    private final int dayOnColor;
    private final int dayOffColor;

    public FileNameUtil(Context context) {
        dayOnColor = ContextCompat.getColor(context, R.color.apptheme_color);
        dayOffColor = ContextCompat.getColor(context, R.color.text);
    }

    /**
     * Shows a weekday letter as chosen (bold, theme colour) or not chosen (plain, faded).
     */
    public void updateDayView(TextView dayView, boolean selected) {
        if (dayView == null) {
            return;
        }
        dayView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        dayView.setTextColor(selected ? dayOnColor : dayOffColor);
        dayView.setAlpha(selected ? 1f : 0.4f);
    }

    /**
     * Marks the profile's repeat days (index 0 = Sunday) in dayViews. Days of a profile that is
     * not active are shown faded. The optional daysLayout is shown only when some day is chosen.
     */
    public void showWeekDays(Profile profile, View daysLayout, TextView[] dayViews, boolean active) {
        boolean anyDay = false;
        for (int i = 0; i < dayViews.length && i < 7; i++) {
            boolean selected = profile.isRepeatDay(i);
            anyDay |= selected;
            updateDayView(dayViews[i], selected);
            if (dayViews[i] != null && !active) {
                dayViews[i].setAlpha(dayViews[i].getAlpha() * 0.6f);
            }
        }
        if (daysLayout != null) {
            daysLayout.setVisibility(anyDay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Time stamp for file names, e.g. "20240131_142501".
     */
    public static String getTimestampString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * 7 gives "07", 12 gives "12".
     */
    public static String formatTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Report name of a sending_mms_v2 status: 2 sent, 3 and 4 failed, 1 (queued) and 5 (being
     * sent) sending.
     */
    public static String getSendTypeName(Context context, int status) {
        switch (status) {
            case 2:
                return context.getString(R.string.sent_general);
            case 3:
            case 4:
                return context.getString(R.string.sent_err);
            default:
                return context.getString(R.string.title_sending);
        }
    }

    /**
     * Time of a report row: only the time when it is on the same day as now, the day and month
     * in the same year, else the full date; the time in 24-hour or 12-hour form.
     */
    public static String formatDateTime(long time, java.sql.Date now, boolean is24Hour) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        String timePattern = is24Hour ? "HH:mm" : "h:mm a";
        String pattern;
        if (then.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            pattern = "d MMM yyyy " + timePattern;
        } else if (then.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
            pattern = "d MMM " + timePattern;
        } else {
            pattern = timePattern;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static void setBulletText(Context context, TextView textView, @StringRes int textId) {
        SpannableString text = new SpannableString(context.getString(textId));
        text.setSpan(new BulletSpan(20), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(text);
    }

    /**
     * Opens the purchase page whose URL is the string resource named resName (billing_url_<sku>).
     */
    public static Intent createBillingIntent(Context context, String resName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ScheduleUtils.getStringResourceByName(context, resName)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
