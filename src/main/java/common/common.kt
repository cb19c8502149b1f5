package common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * Shows [text] in [textView] with [label] as a link to the URL in [url]. The label takes the
 * text's "%s" slot, or is added after the text when it has none.
 */
fun setupLink(context: Context, textView: TextView, @StringRes text: Int, @StringRes label: Int, @StringRes url: Int) {
    showLink(textView, context.getString(text), context.getString(label), context.getString(url))
}

/**
 * Same as [setupLink], with [label] opening a mail to the address in [email].
 */
fun setupEmailLink(context: Context, textView: TextView, @StringRes text: Int, @StringRes label: Int, @StringRes email: Int) {
    showLink(textView, context.getString(text), context.getString(label), "mailto:" + context.getString(email))
}

private fun showLink(textView: TextView, text: String, label: String, target: String) {
    val slot = text.indexOf("%s")
    val full = if (slot >= 0) text.replaceFirst("%s", label) else "$text $label"
    val start = if (slot >= 0) slot else text.length + 1
    val spannable = SpannableString(full)
    spannable.setSpan(URLSpan(target), start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    textView.text = spannable
    textView.movementMethod = LinkMovementMethod.getInstance()
}

/** A mail to the address in [email]. */
fun emailIntent(context: Context, @StringRes email: Int): Intent =
    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(email)))

/** Opens the URL in [url]. */
fun linkIntent(context: Context, @StringRes url: Int): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(url)))

/** Date and time of a subscription's expiry. */
fun formatTimestamp(context: Context, timestamp: Long): String =
    DateUtils.formatDateTime(
        context, timestamp,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME
    )
