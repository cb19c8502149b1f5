package app.util;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;

/**
 * Sets a string resource that may hold simple HTML markup on a TextView.
 */
public class TextResourceUtil {

    public static void setText(Context context, TextView textView, @StringRes int resId) {
        if (textView != null) {
            textView.setText(HtmlCompat.fromHtml(context.getString(resId), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }
}
