/*
 * Fills the `%fn%` and `%ln%` placeholders in an outgoing message with the two name parts returned
 * for the sender's number, and exposes the placeholder strings and a cached tag array.
 * `replacePlaceholders` returns the text untouched unless the tags feature is on and
 * `READ_CONTACTS` is granted.
 */
package app.billing.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.db.ContactsHandler;

import com.zalneren.web.keywordsmsautoreply.R;

public class PlaceholderReplacer {

    private static String[] tagNames = null;
    private static final String[] PLACEHOLDERS = new String[]{"%fn%", "%ln%"};
    /**
     * Regex alternation `"%fn%|%ln%"`; `%` is not a regex metacharacter, so both alternatives
     * match literally.
     */
    private static final String placeholderPattern = PLACEHOLDERS[0] + "|" + PLACEHOLDERS[1];

    /**
     * Indices outside 0..1 return an empty string instead of throwing.
     */
    public static String getPlaceholder(int i) {
        if (i < 0 || i >= PLACEHOLDERS.length) {
            return "";
        } else {
            return PLACEHOLDERS[i];
        }
    }

    /**
     * Loaded from `R.array.tags` on the first call and cached in a static field; later calls
     * ignore their context.
     */
    public static final String[] getTags(Context context) {
        if (tagNames == null) {
            tagNames = context.getResources().getStringArray(R.array.tags);
        }
        return tagNames;
    }

    public static String replacePlaceholders(Context context, String statusMsg, String originatingAddress) {
        if (!AppConfig.hasTags(context) || !hasContactsPermission(context)) {
            return statusMsg;
        }
        String[] contact = ContactsHandler.getInstance(context).getContactNameByPhone(context, originatingAddress);
        // `contact[0]` replaces `%fn%` and `contact[1]` replaces `%ln%`. Example: `"Hi %fn% %ln%"`
        // with `{"A", null}` gives `"Hi A "`.
        if (contact != null) {
            statusMsg = replaceOne(statusMsg, PLACEHOLDERS[0], contact[0]);
            statusMsg = replaceOne(statusMsg, PLACEHOLDERS[1], contact[1]);
        } else {
            // No contact found for the number: both placeholders are removed, not left as literal
            // tokens.
            statusMsg = statusMsg.replaceAll(placeholderPattern, "");
        }
        return statusMsg;
    }

    private static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private static String replaceOne(String statusMsg, String placeholder, String val) {
        // `String.replace` throws on a null replacement, so null and empty values both become
        // `""`.
        val = TextUtils.isEmpty(val) ? "" : val;
        return statusMsg.replace(placeholder, val);
    }
}
