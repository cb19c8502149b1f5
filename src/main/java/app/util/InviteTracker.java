package app.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.Status;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.db.DbHandler;
import logging.Logger;

/**
 * Keyword matching and counting, and the keyword reward for sent invitations.
 */
public class InviteTracker {

    private static final String TAG = "InviteTracker";

    /** Keywords granted for enough sent invitations: the built-in 10-keyword bonus plan. */
    private static final int INVITE_BONUS_COUNT = 10;

    /**
     * True when the message matches one of the status's comma-separated keywords, ignoring case
     * and surrounding blanks: the whole message must equal the keyword, or, when the status allows
     * the keyword to be part of a sentence, the keyword must appear in it as a word.
     */
    public static boolean matchesKeyword(Status status, String message) {
        if (status == null || TextUtils.isEmpty(status.getKeywords()) || message == null) {
            return false;
        }
        String text = message.trim().toLowerCase(Locale.ROOT);
        for (String next : status.getKeywords().split(",")) {
            String keyword = next.trim().toLowerCase(Locale.ROOT);
            if (keyword.isEmpty()) {
                continue;
            }
            if (text.equals(keyword)) {
                return true;
            }
            if (status.isKeywordPartOfSentence()
                    && (" " + text.replaceAll("[^\\p{L}\\p{N}]+", " ") + " ")
                    .contains(" " + keyword.replaceAll("[^\\p{L}\\p{N}]+", " ").trim() + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number of keywords that are not in the free list (case and blanks ignored); empty entries
     * are not keywords.
     */
    public static int countMatches(String[] keywords, List<String> freeKeywords) {
        int count = 0;
        for (String keyword : keywords) {
            String word = keyword.trim();
            if (word.isEmpty()) {
                continue;
            }
            boolean free = false;
            for (String freeKeyword : freeKeywords) {
                if (word.equalsIgnoreCase(freeKeyword.trim())) {
                    free = true;
                    break;
                }
            }
            if (!free) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds the invitation bonus plan (the built-in plan of 10 keywords) to the keyword
     * subscriptions, running for its period in months from now. Granted once: an existing bonus
     * subscription is left as it is.
     */
    public static void grantReward(Context context) {
        DbHandler dbHandler = DbHandler.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = dbHandler.getDatabase().rawQuery(
                    "SELECT _id, period FROM keywordiabilling WHERE sku='' AND count=? ORDER BY _id ASC",
                    new String[]{String.valueOf(INVITE_BONUS_COUNT)});
            if (cursor != null && cursor.moveToFirst()) {
                Calendar expiration = Calendar.getInstance();
                expiration.add(Calendar.MONTH, Math.max(cursor.getInt(1), 1));
                int id = dbHandler.getResultDao().addSubscriptionIfNotExist(cursor.getInt(0), expiration.getTimeInMillis());
                Logger.debug(TAG, "grantReward billingId=" + cursor.getInt(0) + " subscription=" + id);
            } else {
                Logger.error(TAG, "grantReward: no bonus plan found");
            }
        } catch (Exception e) {
            Logger.error(TAG, "grantReward exception " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
