/*
 * Reads and writes rows of the "statuses" table through one SQLiteDatabase handle, turning each
 * row into a Status with statusFromCursor, which reads columns by their position in allColumns.
 * The instance methods catch and log exceptions and hand back a sentinel instead of throwing: -1,
 * false, null or an empty list, and assignMessage returns nothing at all. The static helpers
 * assignMessageToStatus and insertDefaultStatus leave exceptions to their caller.
 * insertDefaultStatuses seeds rows from resource arrays in one transaction, with channel flags
 * read from AppConfig.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;
import app.billing.model.AppConfig;

import java.util.ArrayList;

public class StatusesTable {

    private Context context;
    /**
     * Handle that every instance query and write runs against; this class never opens or closes
     * it.
     */
    private SQLiteDatabase database;

    /* Share constants */

    public static final String idSelection = "id" + "=?";
    /**
     * COLLATE NOCASE makes the match ignore case for ASCII letters, so the argument "busy" matches
     * a stored "Busy".
     */
    private static final String nameNoCaseSelection = "name" + "=? COLLATE NOCASE";
    public static final String activeSelection = "is_active" + "=1";
    public static final String typeSelection = "type" + "=?";
    /**
     * Takes two arguments, in this order: the type, then the visible flag. getStatusesByType
     * passes "1" as the flag so that only visible rows come back.
     */
    public static final String typeVisibleSelection = "type" + "=? AND " + "visible" + "=?";
    private static final String messageIdSelection = "message_id" + "=?";
    public static final String nameSelection = "name" + "=?";
    public static final String nameNotSelection = "name" + "<>?";
    private static final String[] idColumns = new String[]{"id"};
    private static final String[] nameColumns = new String[]{"name"};
    public static final String[] idTypeColumns = new String[]{"id", "type"};
    /**
     * The order of this array sets the index of each column in a result cursor, and
     * statusFromCursor reads by those indexes. For example, index 11 is
     * is_keyword_part_of_sentence and index 29 is respond_to_ms_teams. Inserting or reordering a
     * name here shifts every later index, so statusFromCursor must change with it.
     */
    private static final String[] allColumns = new String[]{"id", "type", "name", "message_id",
            "keywords", "subscription_id", "send_opt_in", "add_legal_text",
            "add_privacy_policy", "add_signature", "add_opt_out",
            "is_keyword_part_of_sentence", "visible",
            "respond_to_calls", "respond_to_sms", "respond_to_whatsapp", "respond_to_whatsapp_business", "respond_to_facebook",
            "respond_to_google_voice", "respond_to_hangouts", "respond_to_instagram",
            "respond_to_telegram", "respond_to_linkedin", "respond_to_viber", "respond_to_skype",
            "respond_to_line", "respond_to_kakao_talk", "respond_to_signal", "respond_to_discord",
            "respond_to_ms_teams"};

    /* End Share constants */

    public StatusesTable(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * Sets message_id on the status row through the static helper and swallows any exception, so
     * the caller gets no sign that the update failed.
     */
    public void assignMessage(long statusId, long messageId) {
        if (Logger.enabled)
            Logger.d("StatusesTbl", "assignMessage id " + statusId + " message_id " + messageId);
        try {
            assignMessageToStatus(database, statusId, messageId);
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.error("StatusesTbl", "assignMessage exception=" + e.getMessage(), e);

        }
    }

    /**
     * Builds a full row from a Status and returns the new row id. insert reports failure as -1,
     * and a caught exception also gives -1. The subscription_id, send_opt_in and add_* columns are
     * not set here, so they take whatever the table supplies.
     */
    public long createStatus(Status status) {
        long count = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("name", status.getName());
            values.put("type", status.getType());
            values.put("is_default", status.isDefault());
            values.put("message_id", status.getMessageId());
            // Null or empty keywords leave the column out of the insert. Any other keywords are
            // stored lowercased, so "Hello World" becomes "hello world".
            if (!TextUtils.isEmpty(status.getKeywords())) {
                values.put("keywords", status.getKeywords().toLowerCase());
            }

            values.put("is_keyword_part_of_sentence", status.isKeywordPartOfSentence());
            values.put("visible", status.isVisible());
            values.put("respond_to_calls", status.isRespondToCalls());
            values.put("respond_to_sms", status.isRespondToSms());
            values.put("respond_to_whatsapp", status.isRespondToWhatsapp());
            values.put("respond_to_whatsapp_business", status.isRespondToWhatsappBusiness());
            values.put("respond_to_facebook", status.isRespondToFacebook());
            values.put("respond_to_google_voice", status.isRespondToGoogleVoice());
            values.put("respond_to_hangouts", status.isRespondToHangouts());
            values.put("respond_to_instagram", status.isRespondToInstagram());
            values.put("respond_to_telegram", status.isRespondToTelegram());
            values.put("respond_to_linkedin", status.isRespondToLinkedin());
            values.put("respond_to_viber", status.isRespondToViber());
            values.put("respond_to_skype", status.isRespondToSkype());
            values.put("respond_to_line", status.isRespondToLine());
            values.put("respond_to_kakao_talk", status.isRespondToKakaoTalk());
            values.put("respond_to_signal", status.isRespondToSignal());
            values.put("respond_to_discord", status.isRespondToDiscord());
            values.put("respond_to_ms_teams", status.isRespondToMsTeams());

            count = database.insert("statuses", null, values);
            Logger.d("StatusesTbl", "create new status " + count + " type " + status.getType() + " name " + status.getName());
        } catch (Exception e) {
            Logger.error("StatusesTbl", "Create New Status exception : " + e.toString(), e);
            count = -1;
        }

        return count;
    }

    /**
     * Inserts a minimal row with only name, type, a false is_default and visible set to true, and
     * returns the row id or -1. Every other column is left to the table's own values.
     */
    public long createNamedStatus(String statusName, int type) {
        long count = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("name", statusName);
            values.put("type", type);
            values.put("is_default", false);
            values.put("visible", true);

            count = database.insert("statuses", null, values);
            if (Logger.enabled)
                Logger.d("StatusesTbl", "create status " + count + " type " + type + " name " + statusName);
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.e("StatusesTbl", "Create New Status exception : " + e.toString());
            count = -1;
        }

        return count;
    }

    /**
     * Returns true whenever the delete call does not throw, even if nothing matched. For example,
     * id 999 with no such row logs count=0 and still returns true.
     */
    public boolean deleteStatus(int statusId) {
        boolean result = false;
        if (Logger.enabled) Logger.d("StatusesTbl", "deleteStatus id=" + statusId);
        try {
            int count = database.delete("statuses", idSelection, new String[]{String.valueOf(statusId)});
            Logger.info("StatusesTbl", "deleteStatus by id=" + statusId + " count=" + count);
            result = true;
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.e("StatusesTbl", "Delete Status exception : " + e.toString());
        }
        return result;
    }

    /**
     * The match ignores case, so every row whose name equals statusName apart from letter case is
     * deleted, and more than one row can go. The true result means only that no exception was
     * thrown.
     */
    public boolean deleteStatusByName(String statusName) {
        boolean result = false;
        Logger.d("StatusesTbl", "deleteStatusByName name=" + statusName);
        try {
            database.delete("statuses", nameNoCaseSelection, new String[]{String.valueOf(statusName)});
            result = true;
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.e("StatusesTbl", "Delete Status exception : " + e.toString());
        }
        return result;
    }

    /**
     * Existence check: it returns false at once for a null or empty name, and otherwise returns
     * true as soon as one row matches ignoring case.
     */
    public boolean hasStatusName(String statusName) {
        if (TextUtils.isEmpty(statusName)) return false;

        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = database.query("statuses", idColumns, nameNoCaseSelection, new String[]{statusName}, null, null, null);
            if (cursor != null) {
                // Breaks after the first row, so this loop acts as an "if any row" test and does
                // not count matches.
                while (cursor.moveToNext()) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("StatusesTbl", "Error check exist Status Name", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every row, hidden ones included, in ascending id order. If reading fails partway,
     * the rows collected before the error are still returned.
     */
    public ArrayList<Status> getAllStatuses() {
        if (Logger.enabled) Logger.d("StatusesTbl", "getAllStatuses");
        ArrayList<Status> statuses = new ArrayList<Status>();
        Cursor cursor = null;
        try {
            cursor = database.query("statuses", allColumns, null, null, null, null, "id asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    statuses.add(statusFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("StatusesTbl", "Error getAllStatuses", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return statuses;
    }

    /**
     * @return the first Status for type
     */
    public Status getFirstStatus(int type) {
        // Filters on type only, so a hidden row can be returned. With "id asc" and the break after
        // one row, the result is the row with the lowest id of that type, or null when there is
        // none or the query fails.
        if (Logger.enabled) Logger.d("StatusesTbl", "getFirstStatus type=" + type);
        Status status = null;
        Cursor cursor = null;
        try {
            cursor = database.query("statuses", allColumns, typeSelection, new String[]{String.valueOf(type)}, null, null, "id asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    status = statusFromCursor(cursor);
                    break;
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("StatusesTbl", "getFirstStatus error.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return status;
    }

    /**
     * @return the status by id
     */
    public Status getStatus(int statusId) {
        if (Logger.enabled) Logger.d("StatusesTbl", "getStatus status_id=" + statusId);
        Status status = null;
        Cursor cursor = null;
        try {
            // id is matched exactly, so at most one row is expected. The loop reads the first row
            // and then stops.
            cursor = database.query("statuses", allColumns, idSelection, new String[]{String.valueOf(statusId)}, null, null, "id asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    status = statusFromCursor(cursor);
                    break;
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("StatusesTbl", "Error ge tStatuses", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * @return the ID of status by name
     */
    public long getStatusIdByName(String statusName) {
        // Unlike hasStatusName, this match is exact and case-sensitive. With a stored "Busy", the
        // argument "busy" gives -1 here, while hasStatusName("busy") returns true.
        long result = -1;
        Cursor cursor = null;
        try {
            cursor = database.query("statuses", idColumns, nameSelection, new String[]{String.valueOf(statusName)}, null, null, null);
            // moveToFirst returns false on an empty result, so the result stays -1. When several
            // rows share the name, the first row returned is used.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
                if (Logger.enabled)
                    Logger.d("StatusesTbl", "Get getStatusIdByName found status " + result + " for name " + statusName);
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("StatusesTbl", "Error getStatusIdByName", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result < 0 && Logger.enabled)
            Logger.d("StatusesTbl", "Get getStatusIdByName NOT found status for name " + statusName);
        return result;
    }

    /**
     * Returns only the visible rows of the given type, in id order, and an empty list when none
     * match or the query fails.
     */
    public ArrayList<Status> getStatusesByType(int type) {
        if (Logger.enabled) Logger.d("StatusesTbl", "getStatusData type=" + type);

        return queryStatuses(typeVisibleSelection, new String[]{String.valueOf(type), String.valueOf(1)});
    }

    /**
     * Updates only message_id for the given row and does not check how many rows changed, so an
     * unknown statusId passes silently. Exceptions reach the caller.
     */
    public static void assignMessageToStatus(SQLiteDatabase database, long statusId, long messageId) throws Exception {
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        database.update("statuses", values, idSelection, new String[]{String.valueOf(statusId)});

        if (Logger.enabled)
            Logger.d("StatusesTbl", "assignMessage assign to status id " + statusId + " message_id " + messageId);
    }

    /**
     * Shared reader for filtered lists: every matching row is mapped with statusFromCursor and
     * returned in id order. Rows read before an exception are kept.
     */
    private ArrayList<Status> queryStatuses(String selection, String[] selectionArgs) {
        ArrayList<Status> statuses = new ArrayList<Status>();

        if (Logger.enabled) Logger.d("StatusesTbl", "getStatusData : selection=" + selection);

        Cursor cursor = null;
        try {
            cursor = database.query("statuses", allColumns, selection, selectionArgs, null, null, "id asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    statuses.add(statusFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("StatusesTbl", "Error getStatuses", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return statuses;
    }

    public static void insertDefaultStatuses(Context context, SQLiteDatabase database) {

        if (Logger.enabled) Logger.d("StatusesTbl", "initDefault");

        final Resources res = context.getResources();

        // statuses and statuses_visibility are parallel arrays: entry i of the second decides
        // whether entry i of the first is visible.
        String[] statuses = res.getStringArray(R.array.statuses);
        int[] statusesVisibility = res.getIntArray(R.array.statuses_visibility);

        // The channel flags are read once, before the loop, so every seeded row gets the same four
        // values.
        boolean isCallsOn = AppConfig.isCallResponderEnabled(context);
        boolean isSmsOn = AppConfig.isSmsResponderEnabled(context);
        boolean isWhatsappOn = AppConfig.isWhatsappOnlyResponder(context);
        boolean isWhatsappBizOn = AppConfig.isWhatsappBusinessResponderEnabled(context);

        long count = 0;

        try {
            // All inserts share one transaction. If anything throws, for example a visibility
            // array shorter than the names array, setTransactionSuccessful is skipped and
            // endTransaction rolls back every row.
            database.beginTransaction();
            for (int i = 0; i < statuses.length; i++) {
                // Only the value 1 makes a status visible; 0 or any other number hides it.
                final boolean visible = statusesVisibility[i] == 1;
                ContentValues values = new ContentValues();
                values.put("name", statuses[i]);
                values.put("type", 1);
                // Each default status points at the message numbered one past its index. Index 0
                // gets message_id 1, and index 2 gets message_id 3.
                values.put("message_id", (i + 1));
                values.put("is_default", true);
                values.put("visible", visible);
                values.put("respond_to_calls", isCallsOn);
                values.put("respond_to_sms", isSmsOn);
                values.put("respond_to_whatsapp", isWhatsappOn);
                values.put("respond_to_whatsapp_business", isWhatsappBizOn);
                values.put("respond_to_facebook", false);

                count = database.insert("statuses", null, values);
                Logger.d("StatusesTbl", "inserted next default status : id : " + count + " name : " + statuses[i] + " message id : " + (i + 1) + " visible=" + visible);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.e("StatusesTbl", "Init Default Statuses exception : " + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds one visible default status of type 1 without a message_id, with channel flags taken
     * from the application-wide context and not from a passed one. It opens no transaction of its
     * own, lets exceptions propagate and returns the id from insert, which is -1 when the insert
     * fails.
     */
    public static long insertDefaultStatus(SQLiteDatabase database, String statusName) throws Exception {
        boolean isCallsOn = AppConfig.isCallResponderEnabled(CallsAutoresponderApplication.getAppContext());
        boolean isSmsOn = AppConfig.isSmsResponderEnabled(CallsAutoresponderApplication.getAppContext());
        boolean isWhatsappOn = AppConfig.isWhatsappOnlyResponder(CallsAutoresponderApplication.getAppContext());
        boolean isWhatsappBizOn = AppConfig.isWhatsappBusinessResponderEnabled(CallsAutoresponderApplication.getAppContext());

        ContentValues values = new ContentValues();
        values.put("name", statusName);
        values.put("type", 1);
        values.put("visible", true);
        values.put("is_default", true);
        values.put("respond_to_calls", isCallsOn);
        values.put("respond_to_sms", isSmsOn);
        values.put("respond_to_whatsapp", isWhatsappOn);
        values.put("respond_to_whatsapp_business", isWhatsappBizOn);
        values.put("respond_to_facebook", false);

        long statusId = database.insert("statuses", null, values);
        if (Logger.enabled)
            Logger.d("StatusesTbl", "inserted next default status : id : " + statusId + " statusName : " + statusName);
        return statusId;
    }

    /**
     * Overwrites name, message_id, keywords and every respond_to_* flag of one row, while type,
     * visible and is_default keep their stored values. It returns true whenever no exception
     * occurs, even if no row has that id.
     */
    public boolean updateStatus(int statusId, String statusName, int messageId, String keywords,
                                boolean isKeywordPartOfSentence,
                                boolean respondToCalls, boolean respondToSMS,
                                boolean respondToWhatsapp, boolean respondToWhatsappBusiness,
                                boolean respondToFacebook, boolean respondToGoogleVoice,
                                boolean respondToHangouts, boolean respondToInstagram,
                                boolean respondToTelegram, boolean respondToLinkedIn,
                                boolean respondToViber, boolean respondToSkype,
                                boolean respondToLine, boolean respondToKakaoTalk,
                                boolean respondToSignal, boolean respondToDiscord,
                                boolean respondToMsTeams) {
        Logger.d("StatusesTbl", "updateStatus status id " + statusId + " name " + statusName + " message_id=" + messageId +
                " keywords=" + keywords +
                " keywordCanBePart=" + isKeywordPartOfSentence +
                " respondOnCalls=" + respondToCalls +
                " respondOnSms=" + respondToSMS +
                " respondOnWhatsapp=" + respondToWhatsapp +
                " respondOnWhatsappBusiness=" + respondToWhatsappBusiness +
                " respondOnFacebook=" + respondToFacebook +
                " respondOnGoogleVoice=" + respondToGoogleVoice +
                " respondOnHangouts=" + respondToHangouts +
                " respondOnInstagram=" + respondToInstagram +
                " respondOnTelegram=" + respondToTelegram +
                " respondOnLinkedIn=" + respondToLinkedIn +
                " respondOnViber=" + respondToViber +
                " respondOnSkype=" + respondToSkype +
                " respondOnSignal=" + respondToSignal +
                " respondOnDiscord=" + respondToDiscord +
                " respondOnMsTeams=" + respondToMsTeams
        );
        try {
            //Prepare data
            ContentValues values = new ContentValues();
            values.put("name", statusName);
            values.put("message_id", messageId);
            // keywords must not be null: a null here throws a NullPointerException, which is
            // caught, and the method returns false. createStatus instead skips empty keywords.
            values.put("keywords", keywords.toLowerCase());
            values.put("is_keyword_part_of_sentence", isKeywordPartOfSentence);
            values.put("respond_to_calls", respondToCalls);
            values.put("respond_to_sms", respondToSMS);
            values.put("respond_to_whatsapp", respondToWhatsapp);
            values.put("respond_to_whatsapp_business", respondToWhatsappBusiness);
            values.put("respond_to_facebook", respondToFacebook);
            values.put("respond_to_google_voice", respondToGoogleVoice);
            values.put("respond_to_hangouts", respondToHangouts);
            values.put("respond_to_instagram", respondToInstagram);
            values.put("respond_to_telegram", respondToTelegram);
            values.put("respond_to_linkedin", respondToLinkedIn);
            values.put("respond_to_viber", respondToViber);
            values.put("respond_to_skype", respondToSkype);
            values.put("respond_to_line", respondToLine);
            values.put("respond_to_kakao_talk", respondToKakaoTalk);
            values.put("respond_to_signal", respondToSignal);
            values.put("respond_to_discord", respondToDiscord);
            values.put("respond_to_ms_teams", respondToMsTeams);

            // rowsAffected is logged but does not affect the result, so an id that matches no row
            // still returns true.
            int rowsAffected = database.update("statuses", values, idSelection, new String[]{String.valueOf(statusId)});
            Logger.d("StatusesTbl", "update status id " + statusId + " name " + statusName + " updated raws=" + rowsAffected);
            return true;
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.e("StatusesTbl", "Update Message exception : " + e.toString());
        }
        return false;
    }

    /**
     * Maps the cursor's current row to a Status by position, so the cursor must have been queried
     * with allColumns. The reads follow the index of each column, not the order of the constructor
     * arguments, which is why index 11 is read before index 5.
     */
    private static Status statusFromCursor(Cursor c) {
        int id = c.getInt(0);
        int statusTypeType = c.getInt(1);
        String statusTypeName = c.getString(2);
        int messageId = c.getInt(3);
        String keywords = c.getString(4);
        int isKeywordPartOfSentenceInt = c.getInt(11);
        int subscriptionId = c.getInt(5);
        int sendOptInInt = c.getInt(6);
        int addLegalTextInt = c.getInt(7);
        int addPrivacyPolicyInt = c.getInt(8);
        int addSignatureInt = c.getInt(9);
        int addOptOutInt = c.getInt(10);
        int visibleInt = c.getInt(12);
        int respondOnCallsInt = c.getInt(13);
        int respondOnSMSInt = c.getInt(14);
        int respondOnWhatsappInt = c.getInt(15);
        int respondOnWhatsappBusinessInt = c.getInt(16);
        int respondOnFacebookInt = c.getInt(17);
        int respondOnGoogleVoiceInt = c.getInt(18);
        int respondOnHangoutsInt = c.getInt(19);
        int respondOnInstagramInt = c.getInt(20);
        int respondOnTelegramInt = c.getInt(21);
        int respondOnLinkedInInt = c.getInt(22);
        int respondOnViberInt = c.getInt(23);
        int respondOnSkypeInt = c.getInt(24);
        int respondOnLineInt = c.getInt(25);
        int respondOnKakaoTalkInt = c.getInt(26);
        int respondOnSignalInt = c.getInt(27);
        int respondOnDiscordInt = c.getInt(28);
        int respondOnMSTeamsInt = c.getInt(29);

        // Each flag is true only when the stored integer is exactly 1. A stored 0, or any other
        // number such as 2, becomes false.
        boolean isKeywordPartOfSentence = isKeywordPartOfSentenceInt == 1;
        boolean sendOptIn = sendOptInInt == 1;
        boolean addLegalText = addLegalTextInt == 1;
        boolean addPrivacyPolicy = addPrivacyPolicyInt == 1;
        boolean addSignature = addSignatureInt == 1;
        boolean addOptOut = addOptOutInt == 1;
        boolean isVisible = visibleInt == 1;
        boolean respondOnCalls = respondOnCallsInt == 1;
        boolean respondOnSMS = respondOnSMSInt == 1;
        boolean respondOnWhatsapp = respondOnWhatsappInt == 1;
        boolean respondOnWhatsappBusiness = respondOnWhatsappBusinessInt == 1;
        boolean respondOnFacebook = respondOnFacebookInt == 1;
        boolean respondOnGoogleVoice = respondOnGoogleVoiceInt == 1;
        boolean respondOnHangouts = respondOnHangoutsInt == 1;
        boolean respondOnInstagram = respondOnInstagramInt == 1;
        boolean respondOnTelegram = respondOnTelegramInt == 1;
        boolean respondOnLinkedIn = respondOnLinkedInInt == 1;
        boolean respondOnViber = respondOnViberInt == 1;
        boolean respondOnSkype = respondOnSkypeInt == 1;
        boolean respondOnLine = respondOnLineInt == 1;
        boolean respondOnKakaoTalk = respondOnKakaoTalkInt == 1;
        boolean respondOnSignal = respondOnSignalInt == 1;
        boolean respondOnDiscord = respondOnDiscordInt == 1;
        boolean respondOnMSTeams = respondOnMSTeamsInt == 1;

        // The constructor takes isKeywordPartOfSentence right after keywords and before
        // subscriptionId, so the value from column index 11 is the sixth argument.
        return new Status(id, statusTypeType, statusTypeName, messageId, keywords, isKeywordPartOfSentence,
                subscriptionId, sendOptIn, addLegalText, addPrivacyPolicy, addSignature,
                addOptOut, isVisible, respondOnCalls, respondOnSMS,
                respondOnWhatsapp, respondOnWhatsappBusiness,
                respondOnFacebook, respondOnGoogleVoice,
                respondOnHangouts, respondOnInstagram,
                respondOnTelegram, respondOnLinkedIn,
                respondOnViber, respondOnSkype,
                respondOnLine, respondOnKakaoTalk,
                respondOnSignal, respondOnDiscord,
                respondOnMSTeams);
    }
}
