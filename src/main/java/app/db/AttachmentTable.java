/*
 * Stores file attachments for messages in the attachments table, each row holding a message id, a
 * type, a display file name and a url. Every insert goes through the static insertAttachment,
 * which addAttachment and insertAll call with this instance's database. getByMessageId and
 * deleteByMessageId select rows by message_id. Failures come back as return values (-1, false or
 * null) instead of exceptions.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import logging.Logger;

import com.zalneren.callsautoresponder.data.Attachment;

import java.util.ArrayList;

public class AttachmentTable {
    private static final String WHERE_ID = "id" + "=?";

    private static final String WHERE_MESSAGE_ID = "message_id" + "=?";

    private static final String[] COLUMNS = new String[]{"id"
            , "message_id"
            , "type"
            , "file_name"
            , "url"};

    private SQLiteDatabase db;

    public AttachmentTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when messageId is negative, url is null or empty, or the
     * insert throws; db.insert itself also returns -1 when an insert fails.
     */
    public static long insertAttachment(SQLiteDatabase db, long messageId, int attachmentType, String displayName, String url) {

        if (messageId < 0 || TextUtils.isEmpty(url)) return -1;

        try {
            ContentValues cv = new ContentValues();

            cv.put("message_id", messageId);
            cv.put("type", attachmentType);
            cv.put("file_name", displayName);
            cv.put("url", url);

            long newRowId = db.insert("attachments", null, cv);

            if (Logger.isDebug)
                Logger.debug("AttachmentsTbl", "add attachment "
                        + newRowId
                        + " url " + url
                        + " to message "
                        + messageId
                        + " type " + attachmentType
                        + " file name " + displayName
                        + " url=" + url);
            return newRowId;

        } catch (Exception e) {
            if (Logger.isDebug)
                Logger.error("AttachmentsTbl", "Add Attachment exception : " + e.toString());
            return -1;
        }
    }

    /**
     * Return values are dropped, so an attachment with an empty url is skipped silently while the
     * rest are still stored.
     */
    public void insertAll(int messageId, ArrayList<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            insertAttachment(this.db, messageId, attachment.getType(), attachment.getFileName(), attachment.getFilePath());
        }
    }

    /**
     * Returns false only for a negative id or an exception; true does not mean that any row was
     * deleted.
     */
    public boolean deleteByMessageId(int messageId) {
        if (Logger.isDebug)
            Logger.debug("AttachmentsTbl", "deleteAllAttachmentsByMessageId " + messageId);
        if (messageId < 0) return false;
        try {
            this.db.delete("attachments", WHERE_MESSAGE_ID, new String[]{String.valueOf(messageId)});
            return true;
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error("AttachmentsTbl", "Delete Attachment for message "
                        + messageId
                        + " exception : " + e.toString());
            }
            return false;
        }
    }

    /**
     * Null means a negative id, a null cursor or a query error, while an empty list means the
     * message has no attachments, so callers must tell the two apart.
     */
    public ArrayList<Attachment> getByMessageId(int messageId) {
        if (messageId < 0) return null;

        try (Cursor cursor = db.query("attachments", COLUMNS, WHERE_MESSAGE_ID, new String[]{String.valueOf(messageId)}, null, null, "id" + " asc")) {
            if (cursor == null) {
                Logger.info("AttachmentsTbl", "return null");
                return null;
            }

            ArrayList<Attachment> attachments = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Indices follow COLUMNS; message_id at index 1 is not read, and the Attachment
                // constructor takes url before name.
                int id = cursor.getInt(0);
                String url = cursor.getString(4);
                int type = cursor.getInt(2);
                String name = cursor.getString(3);
                attachments.add(new Attachment(id, url, name, type));
            }

            Logger.info("AttachmentsTbl", "getAttachmentsByMessageId return attachments size=" + attachments.size());

            return attachments;
        } catch (Exception e) {
            Logger.exception("AttachmentsTbl", "Error getAttachmentsByMessageId " + messageId, e);
        }
        return null;
    }

    /**
     * messageId is widened to long, so the negative-id check in insertAttachment still applies.
     */
    public long addAttachment(int messageId, int attachmentType, String displayName, String url) {
        return insertAttachment(this.db, messageId, attachmentType, displayName, url);
    }


}
