/*
 * Keeps the sending_mms_v2 table, one row per message queued for one recipient, through its whole
 * life: rows are inserted with status 1 and error_type -1, read back as pending work, updated as
 * sends succeed or fail, reset for resending, and deleted. Multipart progress is kept in
 * multipart_sent as a pipe-separated list of unsent part indexes, so setPartCount has to run
 * before markAsSentMessagePart and isSentAllParts can mean anything. Reports group rows by
 * profile_id and run_id. The two export methods turn those rows into quoted, semicolon-separated
 * text written through a content Uri. Every method uses the one database and context given to the
 * constructor.
 */
package v4;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.screen.ReportsDetailList;
import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.AppConfig;
import app.db.ContactsHandler;
import app.db.DbHandler;
import app.billing.model.FileNameUtil;
import app.billing.model.SendingMmsMessage;
import app.billing.model.SentData;
import listeners.ProgressListener;
import logging.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendingDao {

    /**
     * Projection for errorSentMessagesCount, which reads these by position: 0 send_type, 1
     * phone_number, 2 status, 3 error_type.
     */
    private static final String[] statusColumns = new String[] {
            "send_type",
            "phone_number",
            "status",
            "error_type"
    };
    /**
     * Projection for isProfileWorkingFinished, which only checks whether any row matches, so the
     * id alone is enough.
     */
    private static final String[] idColumns = new String[] {
            "_id"
    };
    /**
     * Projection for getMessageParts, which reads the pipe-separated part list at index 0.
     */
    private static final String[] multipartColumns = new String[] {
            "multipart_sent"
    };
    /**
     * Projection for getProfileIdByMessageId, read at index 0.
     */
    private static final String[] profileIdColumns = new String[] {
            "profile_id"
    };
    /**
     * Positional reads depend on this order. getErrorType takes index 8 as
     * error_type.
     */
    public static final String[] allColumns = new String[]{
            "_id",
            "profile_id",
            "lookup",
            "phone_number",
            "send_type",
            "message",
            "retry_index",
            "due_time",
            "error_type",
            "status",
            "multipart_sent",
            "run_id",
            "sending_time",
            "status_name",
            "status_type",
            "is_test_message",
            "keywords",
            "display_name",
            "contact_bitmap"
    };

    public static final String[] idAndProfileColumns = new String[] {
            "_id",
            "profile_id"
    };

    public static final String[] idAndSendTypeColumns = new String[] {
            "_id",
            "send_type"
    };

    /**
     * Every query, update, insert and delete here goes through this handle. The class neither
     * opens nor closes it.
     */
    private SQLiteDatabase database;
    /**
     * Supplies the content resolver for exports, string resources for headers and error texts, and
     * the context for the DbHandler and ContactsHandler singletons.
     */
    private Context context;

    /**
     * Stores both references as given. Nothing is read until a method is called.
     */
    public SendingDao(Context context, SQLiteDatabase database){
        this.database = database;
        this.context = context;
    }

    /**
     * One result row per (send_type, error_type) group within one profile and run. Columns by
     * position: 0 count, 1 send_type, 2 status_name, 3 earliest sending_time, 4 latest
     * sending_time, 5 _id, 6 error_type. getSentDataByRunId depends on this order.
     */
    String sentDataQuery = "select count(_id), send_type, status_name, " +
            "min(sending_time) as start_time, " +
            "max(sending_time) as end_time, " +
            "_id, error_type" +
            " from sending_mms_v2" +
            " where profile_id=?" +
            " and run_id=?" +
            " GROUP BY send_type, error_type" +
            " ORDER BY sending_time desc";

    /**
     * Per-row detail for one profile and run, newest first. Positions: 0 _id, 1 profile_id, 2
     * run_id, 3 sending_time, 4 status, 5 lookup, 6 phone_number, 7 message, 8 keywords, 9
     * display_name, 10 contact_bitmap, 11 send_type, 12 error_type. appendDetailRow and
     * DbHandler.getSentDataFromCursor read it positionally.
     */
    String sentDetailedQuery = "select _id, profile_id, run_id, sending_time, status, lookup, phone_number, " +
            "message, keywords, display_name, contact_bitmap, send_type, error_type" +
            " from sending_mms_v2" +
            " where profile_id=?" +
            " AND run_id=?" +
            " ORDER BY sending_time desc";


    /**
     * A run counts as finished once none of its rows still has error_type -1. An exception is
     * logged and falls through to false, so a failed query reports the run as still working.
     */
    public boolean isProfileWorkingFinished(int profileId, int runId) {
        Cursor cursor = null;
        try {
            cursor = database.query("sending_mms_v2", idColumns,
                    "profile_id=? AND run_id=? AND error_type=-1",
                    new String[] {String.valueOf(profileId), String.valueOf(runId)}, null, null, null);
            // A null cursor or one with no rows is the finished case. At least one matching row
            // means work remains.
            if (cursor == null || !cursor.moveToFirst()) {
                Logger.debug("SendingMessagesTbl", "ifSenderProfileWorkingFinish profileId="+ profileId + " runId=" + runId + " return TRUE");
                return true;
            }
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "ifSenderProfileWorkingFinish exception: " + e.getMessage(), e);
        } finally{
            if (cursor != null){
                cursor.close();
            }
        }
        Logger.debug("SendingMessagesTbl", "ifSenderProfileWorkingFinish profileId="+ profileId + " runId=" + runId + " return FALSE");
        return false;
    }

    /**
     * Turns every row of the run still at status 1 into status 3 with error_type 1 and stamps
     * due_time. This leaves them in exactly the state resetMessagesByStatus(…, 3) later selects
     * for resending.
     */
    public void setNotFinishedSentMessagesToError(int profileId, int runId){
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "setNotFinishedSentMessagesToError profile=" + profileId + " runId=" + runId);

        // Only status 1 rows are touched. Rows already moved to another status keep their values.
        String where = "profile_id=? AND run_id=? AND status=?";
        String[] args = new String[] {String.valueOf(profileId), String.valueOf(runId), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put("status", 3);
        values.put("error_type", 1);
        values.put("due_time", System.currentTimeMillis());
        int count = database.update("sending_mms_v2", values, where, args);
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "setNotFinishedSentMessagesToError count=" + count);
    }

    /**
     * Requeues the run's failed rows in two passes, status 3 first and then status 4. Each pass
     * only picks rows whose error_type is 1, and the table is dumped to the log before and after.
     */
    public void setResendErrorAndCancelledMessages(long profileId, int runId){
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "setResendErrorAndCancelledMessages profileId=" + profileId + " runId=" + runId);

        printTable("before setResendErrorAndCancelledMessages");
        resetMessagesByStatus(profileId, runId, 3);
        resetMessagesByStatus(profileId, runId, 4);
        printTable("after setResendErrorAndCancelledMessages");
    }

    /**
     * Requeues one row by id whatever its current status or error_type. A failure is logged and
     * swallowed.
     */
    public void setResendErrorMessages(int sentId){
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "setResendErrorMessages sentId=" + sentId);

        String where = "_id=?";
        String[] args = new String[] {String.valueOf(sentId)};
        printTable("before setResendErrorMessages");
        try {
            // Uses the same reset values as resetMessagesByStatus, so the row looks freshly
            // inserted to getSendingMessages.
            ContentValues values = buildResendValues();
            int count = database.update("sending_mms_v2", values, where, args);
            if (Logger.enabled) Logger.debug("SendingMessagesTbl", "setResendErrorMessages count=" + count);
            printTable("after setResendErrorMessages");
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("SendingMessagesTbl", "setResendErrorMessages update error status exception: " + e.getMessage(), e);
        }
    }

    /**
     * Updates rows of one profile and run that have the given status and error_type 1. Any
     * exception is logged, so the caller never learns of a failed update.
     */
    private void resetMessagesByStatus(long profileId, int runId, int sendingStatus){
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "setResendMessages profileId=" + profileId + " runId=" + runId + " sendingStatus=" + sendingStatus);

        String where = "status=? AND error_type=? AND profile_id=? AND run_id=?";
        String[] args = new String[] {String.valueOf(sendingStatus), String.valueOf(1),
                String.valueOf(profileId), String.valueOf(runId)};

        try {
            ContentValues values = buildResendValues();
            int count = database.update("sending_mms_v2", values, where, args);
            if (Logger.enabled) Logger.debug("SendingMessagesTbl", "setResendMessages count=" + count);
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("SendingMessagesTbl", "setResendMessages update error status exception: " + e.getMessage(), e);
        }
    }

    /**
     * Puts a row back into the pending state that insertSendingMessage creates: retry_index 0,
     * status 1, error_type -1, and due_time set to now.
     */
    private ContentValues buildResendValues(){
        ContentValues values = new ContentValues();
        values.put("retry_index", 0);
        values.put("status", 1);
        values.put("due_time", System.currentTimeMillis());
        values.put("error_type", -1);
        return values;
    }

    /**
     * Each entry is {profile_id, run_id} in that order, one per distinct pair, and
     * exportGeneralLogs indexes it that way. An exception returns the pairs read so far.
     */
    public ArrayList<Integer[]> getRunIds(){
        ArrayList<Integer[]> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("sending_mms_v2",
                    new String[]{"profile_id", "run_id"},
                    null,
                    null,
                    "profile_id, run_id",
                    null,
                    "sending_time desc");
            // The null check sits in the loop condition, so a null cursor yields an empty list
            // instead of an exception.
            while (cursor != null && cursor.moveToNext()){
                int profileId = cursor.getInt(0);
                int runId = cursor.getInt(1);
                Logger.info("SendingMessagesTbl", "next : " + profileId + " " + runId);
                result.add(new Integer[]{profileId, runId});
            }
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "getRunIds exception: " + e.getMessage(), e);
        }
        finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns an open cursor that the caller must close. It holds the run's rows that are at
     * status 1 with error_type -1, the state written on insert and by the resend methods.
     */
    public Cursor getSendingMessages(String[] columns, long profileId, int runId) {
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "getSendingMessages profileId=" + profileId + " runId=" + runId);

        String[] args = new String[] {String.valueOf(1), String.valueOf(-1),
                String.valueOf(profileId), String.valueOf(runId)};
        return database.query("sending_mms_v2", columns, "status=? AND error_type=? AND profile_id=? AND run_id=?",
                args, null, null, null, null);
    }

    /**
     * Builds one summary from the grouped rows of sentDataQuery. Each group's count goes to a
     * counter through countSentType. Record id, profile name, start time and end time are taken
     * from the last group the loop reads, not combined across groups. It returns null when no
     * group exists or the query throws.
     */
    public SentData getSentDataByRunId(int profileId, int runId){
        Logger.info("SendingMessagesTbl", "getSentDataByRunId sql=" + sentDataQuery);
        SentData result = new SentData();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sentDataQuery, new String[]{String.valueOf(profileId), String.valueOf(runId)});
            // getCount() of 0 means the pair has no rows. This returns null through the else
            // branch, not an empty SentData.
            if (cursor != null && cursor.getCount() != 0){
                int recordId = -1;
                String profileName = null;
                long startTime = -1;
                long endTime = -1;
                int count;
                int sendType;
                int errorType;

                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                    sendType = cursor.getInt(1);
                    // Column 2 is status_name, and it is what the summary stores as the profile
                    // name.
                    profileName = cursor.getString(2);
                    startTime = cursor.getLong(3);
                    endTime = cursor.getLong(4);
                    recordId = cursor.getInt(5);
                    errorType = cursor.getInt(6);
                    Logger.info("SendingMessagesTbl", "next" + " count=" + count + " sentType=" + sendType + " errorType=" + errorType);
                    countSentType(result, count, sendType, errorType);
                }
                // These setters run once after the loop, so the values come from whichever grouped
                // row came last in the sending_time desc order.
                result.setRecordId(recordId);
                result.setProfileId(profileId);
                result.setRunId(runId);
                result.setProfileName(profileName);
                result.setStartTime(startTime);
                result.setEndTime(endTime);
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "getSentDataByRunId exception: " + e.getMessage(), e);
            return null;
        }
        finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Maps every row of sentDetailedQuery for the pair into a SentData with
     * DbHandler.getSentDataFromCursor. An empty run gives an empty list, while an exception gives
     * null.
     */
    public ArrayList<SentData> getSentDetailedDataByRunId(long profileId, int runId){
        ArrayList<SentData> result = new ArrayList<>();
        DbHandler dataStore = DbHandler.getInstance(context);
        Logger.info("SendingMessagesTbl", "getSentDetailedDataByRunId sql=" + sentDetailedQuery);

        SentData sentData;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sentDetailedQuery, new String[]{String.valueOf(profileId), String.valueOf(runId)});
            while (cursor != null && cursor.moveToNext()) {
                sentData = dataStore.getSentDataFromCursor(cursor);
                Logger.info("SendingMessagesTbl", "next =" + sentData.toString());
                result.add(sentData);
            }
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "sentDetailsDataList exception: " + e.getMessage(), e);
            return null;
        }
        finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    // Stores the grouped row count into the counter that matches the send type
    private void countSentType(SentData sentData, int count, int sentType, int errorType) {
        // Example: groups (send_type 1, error_type -1, 5 rows) and (send_type 1, error_type 1, 2
        // rows) set sent count to 5 and error count to 2. Only send type 1 looks at error_type.
        // Types 2 to 17 map to a counter whatever their error_type, and any other value is
        // dropped.
        switch (sentType) {
            case 1:
                if (errorType == 1) {
                    sentData.setErrorCount(count);
                } else {
                    sentData.setSentCount(count);
                }
                break;
            case 2:
                sentData.setDeliveredCount(count);
                break;
            case 3:
                sentData.setSmsCount(count);
                break;
            case 4:
                sentData.setSkippedCount(count);
                break;
            case 5:
                sentData.setMmsSentCount(count);
                break;
            case 6:
                sentData.setMmsCount(count);
                break;
            case 7:
                sentData.setReadCount(count);
                break;
            case 8:
                sentData.setQueuedCount(count);
                break;
            case 9:
                sentData.setFailedSendCount(count);
                break;
            case 10:
                sentData.setBlockedCount(count);
                break;
            case 11:
                sentData.setPendingCount(count);
                break;
            case 12:
                sentData.setSkipCount(count);
                break;
            case 13:
                sentData.setIgnoredCount(count);
                break;
            case 14:
                sentData.setPartialCount(count);
                break;
            case 15:
                sentData.setRetryCount(count);
                break;
            case 16:
                sentData.setMaxRetry(count);
                break;
            case 17:
                sentData.setTotalCount(count);
                break;
            default:
                break;
        }
    }

    /**
     * Loads every row at status 1 from all profiles and runs, ordered by status_type ascending.
     * error_type is not filtered here. It returns null for a null cursor, no rows, or an
     * exception, so callers never get an empty array.
     */
    public SendingMmsMessage[] getSendingMessages() {
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "getInsertedSendingMessages");
        Cursor cursor = null;

        try {
            // allColumns is the projection SendingMmsMessage reads from, so the constructor sees
            // the positions listed on allColumns.
            cursor = database.query("sending_mms_v2", allColumns,
                    "status=1",
                    null, null, null, "status_type asc");

            if (cursor == null) {
                if (Logger.enabled) Logger.debug("SendingMessagesTbl", "getInsertedSendingMessages cursor is NULL.");
                return null;
            }
            int count = cursor.getCount();
            if (Logger.enabled) Logger.debug("SendingMessagesTbl", "getInsertedSendingMessages count=" + count);

            if (count > 0) {
                // The array is sized from getCount() before iterating, and each moveToNext fills
                // the next slot. With 3 matching rows, slots 0, 1 and 2 are filled.
                SendingMmsMessage[] messages = new SendingMmsMessage[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    messages[i] = new SendingMmsMessage(cursor);
                    i++;
                }
                return messages;
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("SendingMessagesTbl", "Error getSendingMmsMessageById :", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads one row by _id with the full allColumns projection. When the id is missing or the
     * query fails, it logs a warning and returns null.
     */
    public SendingMmsMessage getSendingMessage(long id) {
        Cursor cursor = null;
        try {
            cursor = database.query("sending_mms_v2", allColumns, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return new SendingMmsMessage(cursor);
            }
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "Error getSendingMmsMessageById :", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.warn("SendingMessagesTbl", "SendingMmsMessageById " + id + " not found.");
        return null;
    }

    /**
     * Writes a summary line for every (profile_id, run_id) pair from getRunIds to the Uri, then
     * reports onFinish(1, "") on success, or 2 with a localized error text on any exception.
     * Progress is reported in steps that reach 50 after the last pair.
     */
    public void exportGeneralLogs(String filePath, ProgressListener listener){

        Logger.debug("SendingMessagesTbl", "exportGeneralListLogs filePath=" + filePath);
        FileOutputStream fos = null;
        ParcelFileDescriptor pfd = null;
        try {
            // The filePath string is parsed as a Uri and opened for writing through the content
            // resolver. The stream writes straight to the returned descriptor, and both are closed
            // in finally.
            pfd = context.getContentResolver().openFileDescriptor(Uri.parse(filePath), "w");
            fos = new FileOutputStream(pfd.getFileDescriptor());
            StringBuilder sb = new StringBuilder();
            // One pattern serves both start and end times. An hour:minute day month year example
            // is 14:05 03 Feb 24.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd MMM yy");
            // The header stays in sb and goes out together with the first row's write, because the
            // buffer is only flushed inside the loop.
            appendDetailHeader(sb);
            ArrayList<Integer[]> ids = getRunIds();
            int itemCount = 0;
            for (Integer[] idsArr : ids) {
                Logger.info("SendingMessagesTbl", "#### ids: " + idsArr[0] + " " + idsArr[1]);
                SentData sentData = getSentDataByRunId(idsArr[0], idsArr[1]);
                Logger.info("SendingMessagesTbl", "#### sentData: " + sentData);
                appendSentDataRow(sentData, sb, dateFormat);
                sb.append(AppConfig.NEWLINE);
                // Each pair is written as soon as it is built and then the builder is cleared.
                // Memory stays at one line, and a failure midway leaves the rows already written
                // in the file. The bytes use the platform default charset.
                fos.write(sb.toString().getBytes());
                sb.delete(0, sb.length());
                itemCount++;
                // Integer arithmetic multiplies before dividing. With 4 pairs, the values sent are
                // 12, 25, 37 and 50. The division only runs inside the loop, so an empty list
                // never divides by zero.
                listener.onProgress(itemCount * 50 / ids.size());
            }

            Logger.debug("SendingMessagesTbl", "exportSentLogs finished");
            listener.onFinish(1, "");
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "exportSentLogs write log exception=" + e.getMessage(), e);
            listener.onFinish(2, context.getResources().getString(R.string.export_logs_general_error));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) { }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one line for every row of one profile and run, reading each line from
     * sentDetailedQuery through appendDetailRow. It finishes with onFinish(1, "") on success, and
     * with 2 and the localized error when the cursor is null or anything throws.
     */
    public void exportDetailLogs(String filePath, long profileId, int runId, ProgressListener listener){
        Logger.debug("SendingMessagesTbl", "exportSentDetailLogs filePath=" + filePath);
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd MMM yy");
        Cursor cursor = null;
        FileOutputStream fos = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(Uri.parse(filePath), "w");
            fos = new FileOutputStream(pfd.getFileDescriptor());
            appendGeneralHeader(sb);
            // The rows come from the same query, bound to the same pair, as
            // getSentDetailedDataByRunId. This keeps the column positions appendDetailRow uses.
            cursor = database.rawQuery(sentDetailedQuery, new String[]{String.valueOf(profileId), String.valueOf(runId)});
            if (cursor != null) {
                int count = cursor.getCount();
                int itemCount = 0;
                while (cursor.moveToNext()) {
                    appendDetailRow(cursor, sb, dateFormat);

                    sb.append(AppConfig.NEWLINE);
                    fos.write(sb.toString().getBytes());
                    sb.delete(0, sb.length());
                    itemCount++;
                    // count comes from getCount before the loop, and the loop only runs when rows
                    // exist. The divisor is therefore never zero, and the last row reports 50.
                    listener.onProgress(itemCount * 50 / count);
                }

                Logger.debug("SendingMessagesTbl", "exportSentLogs finished");
                listener.onFinish(1, "");
            } else {
                listener.onFinish(2, context.getResources().getString(R.string.export_logs_general_error));
            }
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "exportSentLogs write log exception=" + e.getMessage(), e);
            listener.onFinish(2, context.getResources().getString(R.string.export_logs_general_error));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) { }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Writes the column titles for rows from appendDetailRow. The keyword column is added under
     * the same AppConfig.hasKeywords check that appendDetailRow uses, so titles and values stay
     * aligned. A trailing semicolon comes before the newline.
     */
    protected void appendGeneralHeader(StringBuilder sb) {
        Resources res = context.getResources();
        sb.append(quoteString(res.getString(R.string.title_date)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_contact)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_phone)));
        sb.append(";");
        if (AppConfig.hasKeywords(context)) {
            sb.append(quoteString(res.getString(R.string.title_keyword)));
            sb.append(";");
        }
        sb.append(quoteString(res.getString(R.string.title_send_type)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_status)));
        sb.append(";");
        sb.append(AppConfig.NEWLINE);
    }

    /**
     * Reads positions 3, 4, 6, 8, 9 and 11 of sentDetailedQuery. The cursor must already sit on a
     * row. Values are appended with a semicolon after each, matching appendGeneralHeader.
     */
    private void appendDetailRow(Cursor cursor, StringBuilder sb, SimpleDateFormat dateFormat){
        long sendingTime = cursor.getLong(3);
        String phoneNumber = cursor.getString(6);
        String phone = CallsAutoresponderApplication.formatPhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        // The formatted number always gets a leading plus. For example, a result of 44 20 7946
        // 0000 becomes +44 20 7946 0000.
        if (!phone.startsWith("+")) {
            phone = String.format("+%s", phone);
        }

        int status = cursor.getInt(4);
        String keywords = cursor.getString(8);
        String displayName = cursor.getString(9);
        // An empty stored display_name falls back to a contacts lookup by the raw stored number,
        // not by the formatted one.
        if (TextUtils.isEmpty(displayName)) {
            ContactsHandler dataStore = ContactsHandler.getInstance(context);
            displayName = dataStore.getDisplayNameByPhoneNumber(context, phoneNumber);
        }
        int sendType = cursor.getInt(11);

        sb.append(quoteString(dateFormat.format(new Date(sendingTime))));
        sb.append(";");
        sb.append(quoteString(displayName));
        sb.append(";");
        sb.append(quoteString(phone));
        sb.append(";");
        if (AppConfig.hasKeywords(context)) {
            sb.append(quoteString(keywords));
            sb.append(";");
        }
        // The send type column uses the text resource from ReportsDetailList for send_type. The
        // status column that follows passes status to FileNameUtil.getSendTypeName.
        String sendTypeStr = context.getString(ReportsDetailList.Companion.getTypeRes(sendType));
        sb.append(quoteString(sendTypeStr));
        sb.append(";");
        sb.append(quoteString(FileNameUtil.getSendTypeName(context, status)));
        sb.append(";");
    }

    /**
     * Writes 21 quoted titles for the per-pair summary lines that appendSentDataRow produces, each
     * followed by a semicolon, and then a newline.
     */
    protected void appendDetailHeader(StringBuilder sb) {
        Resources res = context.getResources();
        sb.append(quoteString(res.getString(R.string.title_details_log_status)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_start_date)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_end_date)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_sms_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_error)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_sending)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_whatsapp_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_whatsapp_business_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_facebook_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_google_voice_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_hangouts_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_instagram_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_telegram_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_linkedin_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_viber_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_skype_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_line_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_kakao_talk_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_signal_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_discord_sent)));
        sb.append(";");
        sb.append(quoteString(res.getString(R.string.title_ms_teams_sent)));
        sb.append(";");
        sb.append(AppConfig.NEWLINE);
    }

    // One row of the general export, columns in the order of appendDetailHeader
    protected void appendSentDataRow(SentData sentData, StringBuilder sb, SimpleDateFormat dateFormat) {
        // The first column is what getSentDataByRunId stored as profile name, which is the
        // status_name column of the grouped query.
        sb.append(quoteString(sentData.getProfileName()));
        sb.append(";");
        sb.append(quoteString(dateFormat.format(new Date(sentData.getStartTime()))));
        sb.append(";");
        sb.append(quoteString(dateFormat.format(new Date(sentData.getEndTime()))));
        sb.append(";");
        sb.append(quoteInt(sentData.getSentCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getErrorCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getSendingCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getSmsCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getSkippedCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getMmsSentCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getMmsCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getReadCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getQueuedCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getFailedSendCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getBlockedCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getPendingCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getSkipCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getIgnoredCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getPartialCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getRetryCount()));
        sb.append(";");
        sb.append(quoteInt(sentData.getMaxRetry()));
        sb.append(";");
        sb.append(quoteInt(sentData.getTotalCount()));
        sb.append(";");
    }

    /**
     * Wraps the value in double quotes with no escaping. Java string concatenation turns a null
     * into the text null inside the quotes.
     */
    private String quoteString(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Same quoting for counters, so every field of a summary line is quoted.
     */
    private String quoteInt(int value) {
        return "\"" + value + "\"";
    }

    /**
     * Deletes at most one row by primary key. A failure is only logged as a warning.
     */
    public void deleteSentMessages(long id) {
        try {
            int count = database.delete("sending_mms_v2", "_id=?", new String[] {String.valueOf(id)});
            Logger.debug("SendingMessagesTbl", "deleteSentMessages delete "+count+" rows for id " + id);
        } catch (Exception e) {
            Logger.warn("SendingMessagesTbl", "deleteSentMessages exception : " + e.toString());
        }
    }

    /**
     * Removes every row of one profile and run. Afterwards getRunIds no longer lists that pair and
     * its summary disappears from the general export.
     */
    public void deleteSentMessagesByRunId(long profileId, int runId) {
        try {
            int count = database.delete("sending_mms_v2",
                    "profile_id=? AND run_id=?",
                    new String[] {String.valueOf(profileId), String.valueOf(runId)});
            Logger.debug("SendingMessagesTbl", "deleteSentMessages delete " + count + " rows");
        } catch (Exception e) {
            Logger.warn("SendingMessagesTbl", "deleteSentMessages exception : " + e.toString());
        }
    }

    /**
     * Removes every row of the profile that was queued under this status type, as when the
     * profile is deleted.
     */
    public void deleteByProfile(int profileId, int statusType) {
        try {
            int count = database.delete("sending_mms_v2", "profile_id=? AND status_type=?",
                    new String[] {String.valueOf(profileId), String.valueOf(statusType)});
            Logger.debug("SendingMessagesTbl", "deleteByProfile delete " + count + " rows");
        } catch (Exception e) {
            Logger.warn("SendingMessagesTbl", "deleteByProfile exception : " + e.toString());
        }
    }

    /**
     * Same single-row delete by _id as deleteSentMessages, with an extra log line for the
     * requested id.
     */
    public void deleteSentMessagesById(long messageId) {
        Logger.debug("SendingMessagesTbl", "deleteSentMessagesById id=" + messageId);
        try {
            int count = database.delete("sending_mms_v2", "_id=?", new String[] {String.valueOf(messageId)});
            Logger.debug("SendingMessagesTbl", "deleteSentMessagesById delete " + count + " rows");
        } catch (Exception e) {
            Logger.warn("SendingMessagesTbl", "deleteSentMessagesById exception : " + e.toString());
        }
    }

    // Counts numbers whose latest send attempt ended with an error; a later success removes the number again
    public int errorSentMessagesCount(int profileId) {
        Cursor cursor = null;
        List<String> arrContacts = new ArrayList<>();
        try {
            // Rows are read oldest due_time first, so a number's later outcomes are seen after its
            // earlier ones and can cancel them.
            cursor = database.query("sending_mms_v2", statusColumns, "profile_id=?", new String[]{String.valueOf(profileId)},
                    null, null, "due_time asc");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int sendType = cursor.getInt(0);
                    String number = cursor.getString(1);
                    int status = cursor.getInt(2);
                    int errorType = cursor.getInt(3);
                    boolean isError = false;
                    // For send_type 2, only status 3 together with error_type 1 counts as an
                    // error. For send_type 1, error_type 1 alone does. Every other send type falls
                    // through as a success.
                    if (sendType == 2) {
                        if (status == 3 && errorType == 1) {
                            isError = true;
                        }
                    } else if (sendType == 1) {
                        if (errorType == 1) {
                            isError = true;
                        }
                    }

                    if (isError) {
                        if (Logger.enabled) {
                            Logger.debug("SendingMessagesTbl", "error sent to number=" + number);
                        }
                        arrContacts.add(number);
                    }
                    else {
                        // List.remove(Object) removes only the first match, so the loop repeats
                        // until every copy of the number is gone.
                        while (arrContacts.remove(number)) {
                            if (Logger.enabled) {
                                Logger.debug("SendingMessagesTbl", "remove number=" + number);
                            }
                        }
                    }
                }
                // The size counts repeats. Two failed rows for the same number with no later
                // success give 2. Sequence fail, fail, success for a number gives 0.
                return arrContacts.size();
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.error("SendingMessagesTbl", "errorSentMessagesCount exception: " + e.getMessage(), e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the row's profile_id, or -1 when the id is missing or the query fails.
     */
    public int getProfileIdByMessageId(long id) {
        Cursor cursor = null;
        try {
            cursor = database.query("sending_mms_v2", profileIdColumns, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.error("SendingMessagesTbl", "Error getSendingMmsMessageById :", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Sets status and error_type together and refreshes due_time. Negative ids are ignored, and
     * update errors are only logged.
     */
    public void updateStatus(int id, int status, int errState) {
        if (id < 0) {
            Logger.debug("SendingMessagesTbl", "updateMessageStatus for id < 0 ");
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("due_time", System.currentTimeMillis());
            values.put("error_type", errState);

            database.update("sending_mms_v2", values, "_id=?", new String[]{String.valueOf(id)});
            Logger.debug("SendingMessagesTbl", "updateMessageStatus message id " + id + " to " + status);
        } catch (Exception e) {
            Logger.warn("SendingMessagesTbl", "Add Sending mms exception : " + e.toString());
        }
    }

    /**
     * Changes error_type and due_time but leaves status as it is. Negative ids are ignored in the
     * same way as in updateStatus.
     */
    public void updateMessageErrorType(long id, int errState) {
        if (id < 0) {
            Logger.debug("SendingMessagesTbl", "updateMessageStatus for id < 0 ");
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("due_time", System.currentTimeMillis());
            values.put("error_type", errState);

            database.update("sending_mms_v2", values, "_id=?", new String[]{String.valueOf(id)});
            Logger.debug("SendingMessagesTbl", "updateMessageStatus message id " + id + " errState" + errState);
        } catch (Exception e) {
            Logger.warn("SendingMessagesTbl", "Add Sending mms exception : " + e.toString());
        }
    }

    /**
     * Dumps the whole table to the log through DbHandler.printTableData. The resend methods call
     * it around their updates.
     */
    public void printTable(String info) {
        Logger.debug("SendingMessagesTbl", "\n #### start print table " + info);
        DbHandler.printTableData(database, "sending_mms_v2");
        Logger.debug("SendingMessagesTbl", "#### end print table\n");
    }

    public void addContactsForSending(int profileId, int runId, int statusId, int statusType, String statusName, int messageId, int sendType, List<ContactData> arrContacts){
        addContactsForSendingWithKeywords(profileId, runId, statusId, statusType, statusName, messageId, sendType, arrContacts, "");
    }

    /**
     * Queues one row per contact. For each contact it stores the contact's lookup key and, as the
     * phone, the value ContactsHandler.getPhoneByLookup returns for that key. A null or empty list
     * inserts nothing. A failure on one contact is logged and the loop goes on with the next.
     */
    public void addContactsForSendingWithKeywords(int profileId, int runId, int statusId, int statusType, String statusName, int messageId, int sendType, List<ContactData> arrContacts, String keywords){
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "addForSending profileId=" + profileId + " statusId=" + statusId + " messageId="+ messageId + " contacts=" + (arrContacts == null ?
                "null" : arrContacts.size()));
        if (arrContacts == null || arrContacts.size() == 0) return;

        ContactsHandler dataStore = ContactsHandler.getInstance(context);

        for (ContactData contact : arrContacts) {
            try {
                if (Logger.enabled) Logger.debug("SendingMessagesTbl", "next contact " + contact.getDisplayName());
                String lookup = dataStore.getPhoneByLookup(contact.getLookupKey());
                long nextId = addSendingMessageWithKeywords(profileId, runId, statusType, statusName, contact.getLookupKey(), sendType, lookup, messageId, keywords);
                if (Logger.enabled) Logger.debug("SendingMessagesTbl", "addForSending add nextId=" + nextId);
            } catch (Exception e) {
                if (Logger.enabled) Logger.warn("SendingMessagesTbl", "addArrForSending exception: " + e.getMessage());
            }
        }
    }

    /**
     * Same as the keyword variant with an empty keyword string, which is stored as an empty value
     * rather than left out.
     */
    public long addSendingMessage(int profileId, int runId, int statusType, String statusName, String contactLookup, int sendType, String phone, int messageId) {
        return addSendingMessageWithKeywords(profileId, runId, statusType, statusName, contactLookup, sendType, phone, messageId, "");
    }

    public long addSendingMessageWithKeywords(int profileId, int runId, int statusType, String statusName, String contactLookup, int sendType, String phone, int messageId, String keywords) {
        return insertSendingMessage(profileId, runId, statusType, statusName, contactLookup, sendType, phone, messageId, false, keywords, null, null);
    }

    /**
     * Queues a row with no lookup key and no keywords. The caller's display name and bitmap travel
     * with it, so appendDetailRow can skip the contacts lookup.
     */
    public long addNotificationMessage(int profileId, int runId, int statusType, String statusName, int sendType, String phone, int messageId, String displayName, byte[] contactBitmap) {
        return insertSendingMessage(profileId, runId, statusType, statusName, null, sendType, phone, messageId, false, null, displayName, contactBitmap);
    }

    public long addKeywordNotificationMessage(int profileId, int runId, int statusType, String statusName, String contactLookup, int sendType, String phone, int messageId, String keywords, String displayName, byte[] contactBitmap) {
        return insertSendingMessage(profileId, runId, statusType, statusName, contactLookup, sendType, phone, messageId, false, keywords, displayName, contactBitmap);
    }

    /**
     * Only this entry point marks is_test_message true, and it stores an empty keyword string.
     */
    public long addTestMessage(int profileId, int runId, int statusType, String statusName, String contactLookup, int sendType, String phoneNumber, int messageId) {
        return insertSendingMessage(profileId, runId, statusType, statusName, contactLookup, sendType, phoneNumber, messageId, true, "", null, null);
    }

    /**
     * Single insert path for all add methods. Every new row starts at status 1, retry_index 0 and
     * error_type -1, which is the state getSendingMessages selects. It returns the new row id, or
     * -1 when messageId is negative, when the insert throws, or when SQLiteDatabase.insert itself
     * reports failure with -1.
     */
    public long insertSendingMessage(int profileId, int runId, int statusType, String statusName, String contactLookup, int type, String phone, int messageId, boolean isTestMessage, String keywords, String displayName, byte[] contactBitmap) {
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "addForSending profileId=" + profileId + " runId=" + runId +  " statusType=" + statusType + " contactLookup=" + contactLookup + " type=" + type + " contactNumber=" + phone + " displayName=" + displayName + " message_id=" + messageId + " isTest=" + isTestMessage);
        long nextId = -1;
        if (messageId < 0) return nextId;

        try {
            ContentValues values = new ContentValues();
            values.put("profile_id", profileId);
            // Null optional values are left out of the ContentValues, so those columns take the
            // table's default and not an explicit value.
            if (contactLookup != null) {
                values.put("lookup", contactLookup);
            }
            if (phone != null) {
                values.put("phone_number", phone);
            }
            values.put("send_type", type);
            values.put("message", messageId);
            values.put("retry_index", 0);
            values.put("status", 1);
            values.put("due_time", System.currentTimeMillis());
            values.put("error_type", -1);
            values.put("run_id", runId);
            // sending_time and due_time are both stamped from separate clock reads. sending_time
            // is the time used by the reports, and due_time is rewritten on every later status
            // change.
            values.put("sending_time", System.currentTimeMillis());
            values.put("status_name", statusName);
            values.put("status_type", statusType);
            values.put("is_test_message", isTestMessage);
            if (keywords != null) {
                values.put("keywords", keywords);
            }
            if (displayName != null) {
                values.put("display_name", displayName);
            }
            if (contactBitmap != null) {
                values.put("contact_bitmap", contactBitmap);
            }
            nextId = database.insert("sending_mms_v2", null, values);
            if (Logger.enabled) Logger.debug("SendingMessagesTbl", "add sending mms message : id=" + nextId + " recipient=" + phone + " message id=" + messageId + " type=" + type + " statusType=" + statusType);
        } catch (Exception e) {
            if (Logger.enabled) Logger.warn("SendingMessagesTbl", "Add Sending mms exception : " + e.toString());
        }
        return nextId;
    }

    /**
     * Ignores a negative id or a count of 0 or less and leaves the stored part list unchanged.
     * Otherwise it replaces the list with all parts from 0 up to partsCount minus 1, marked
     * unsent.
     */
    public void setPartCount(int id, int partsCount) {
        if (id < 0 || partsCount <= 0) {
            return;
        }
        String partsStr = buildPartsString(partsCount);
        setMultipartParts(id, partsStr);
    }

    /**
     * True once the part list is empty. It is also true when the row or its column is null, since
     * getMessageParts then returns null.
     */
    public boolean isSentAllParts(int id) {
        String messageParts = getMessageParts(id);
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "isSentAllParts : id=" + id + " messageParts=" + messageParts);
        return TextUtils.isEmpty(messageParts);
    }

    /**
     * Removes one part index and writes the rest back. Nothing happens when the list is already
     * empty or null, so a part marked twice, or before setPartCount, changes nothing.
     */
    public void markAsSentMessagePart(int id, int part) {
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "markAsSentMessagePart id=" + id + " part=" + part);
        String messageParts = getMessageParts(id);
        if (!TextUtils.isEmpty(messageParts)) {
            String sentMessagePart = removePart(messageParts, part);
            setMultipartParts(id, sentMessagePart);
        }
    }

    /**
     * Example: removing 1 from "0|1|2|" gives "0|2|", and removing the last remaining index gives
     * "". An index not in the list returns the same string.
     */
    private String removePart(String partsStr, int partPos) {
        if (TextUtils.isEmpty(partsStr)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // String.split drops the trailing empty piece after the final pipe, so "0|1|2|" yields
        // only the three indexes.
        String[] parts = partsStr.split("\\|");
        for (String part : parts) {
            // Every piece must be an integer. A non-numeric piece throws NumberFormatException out
            // of this method and through markAsSentMessagePart.
            int pos = Integer.parseInt(part);
            if (pos != partPos) {
                sb.append(part).append("|");
            }
        }
        return sb.toString();
    }

    /**
     * Overwrites multipart_sent for the id. Errors are logged and swallowed, so a failed write
     * leaves the old list in place.
     */
    private void setMultipartParts(int id, String partsStr) {
        try {
            ContentValues values = new ContentValues();
            values.put("multipart_sent", partsStr);
            database.update("sending_mms_v2", values, "_id=?", new String[] {String.valueOf(id)});
            if (Logger.enabled) Logger.debug("SendingMessagesTbl", "UpdateMultipartParts for message id="+id + " parts="+ partsStr);
        } catch (Exception e) {
            if (Logger.enabled) Logger.warn("SendingMessagesTbl", "UpdateMultipartParts : " + e.toString());
        }
    }

    /**
     * Returns the stored list, or null when the row does not exist, the column is null, or the
     * query throws.
     */
    private String getMessageParts(int id) {
        Cursor cursor = null;

        try {
            cursor = database.query("sending_mms_v2", multipartColumns,
                    "_id=?", new String[] {String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error("SendingMessagesTbl", "Error getMessageParts for message " + id + " : " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Example: 3 gives "0|1|2|". Every index is followed by a pipe, including the last, which is
     * the format removePart expects.
     */
    private String buildPartsString(int partsCount) {
        StringBuilder sb = new StringBuilder();
        for (int part=0; part<partsCount; part++) {
            sb.append(String.valueOf(part)).append("|");
        }
        if (Logger.enabled) Logger.debug("SendingMessagesTbl", "buildPartsStr="+sb.toString());
        return sb.toString();
    }

    /**
     * Fetches the full allColumns row only to read error_type at position 8. Both a missing row
     * and an exception return -1, which is also the stored error_type for rows with no error.
     */
    public int getErrorType(int id) {
        Cursor cursor = null;
        try {
            cursor = database.query("sending_mms_v2", allColumns,
                    "_id=?", new String[] {String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(8);
            }
        } catch (Exception e) {
            Logger.error("SendingMessagesTbl", "getErrorType exception: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
