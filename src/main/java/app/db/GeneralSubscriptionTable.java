/*
 * Keeps keyword and message texts per type and status in the general_subscription table. The
 * static part holds the CREATE string and seeds seven default rows built from string resources; an
 * instance bound to one open database reads all rows for a status id and updates keyword and
 * message by type and status id. Only seeding inserts rows, and saves only update, so a type and
 * status pair with no row stays absent.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalneren.web.keywordsmsautoreply.R;
import logging.Logger;
import app.billing.model.SubscriptionData;

import java.util.ArrayList;
import java.util.List;

public class GeneralSubscriptionTable {

    public static final String TABLE_NAME = "general_subscription";

    /**
     * BaseColumns._ID is "_id", the id column name the platform's cursor adapters expect.
     */
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS_ID = "status_id";
    public static final String COLUMN_KEYWORD = "keywords";
    public static final String COLUMN_MESSAGE = "message";

    public static final String[] COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_TYPE,
            COLUMN_STATUS_ID,
            COLUMN_KEYWORD,
            COLUMN_MESSAGE,
    };

    /**
     * Both take the int values through String.valueOf; WHERE_TYPE_STATUS_ID picks the rows of one
     * type for a status, WHERE_STATUS_ID all types for it.
     */
    public static final String WHERE_STATUS_ID = COLUMN_STATUS_ID + "=?";
    public static final String WHERE_TYPE_STATUS_ID = COLUMN_TYPE + "=? AND " + COLUMN_STATUS_ID + "=?";

    /**
     * The id has no autoincrement, so SQLite may reuse the id of a deleted highest row; message is
     * NOT NULL, which is why both write paths turn a null message into an empty string.
     */
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key, "
            + COLUMN_TYPE + " integer, "
            + COLUMN_STATUS_ID + " integer, "
            + COLUMN_KEYWORD + " varchar(200), "
            + COLUMN_MESSAGE + " text not null"
            + ");";

    private SQLiteDatabase database;

    public GeneralSubscriptionTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Built fresh from resources on each call, so the seeded texts follow the device locale at the
     * moment of seeding.
     */
    private static SubscriptionData[] createDefaultStatuses(Context context) {
        List<SubscriptionData> statusTypes = new ArrayList<>();
        statusTypes.add(new SubscriptionData(1, -1, context.getString(R.string.opt_out_default_msg)));
        statusTypes.add(new SubscriptionData(2, -1, context.getString(R.string.opt_out_replay_keyword_default), context.getString(R.string.opt_out_replay_default_msg)));
        statusTypes.add(new SubscriptionData(3, -1, context.getString(R.string.opt_in_keyword_default), context.getString(R.string.opt_in_default_msg)));
        statusTypes.add(new SubscriptionData(4, -1, context.getString(R.string.legal_msg_default)));
        statusTypes.add(new SubscriptionData(5, -1, ""));
        statusTypes.add(new SubscriptionData(6, -1, context.getString(R.string.help_reply_keyword_default), context.getString(R.string.help_reply_default_msg)));
        statusTypes.add(new SubscriptionData(7, -1, "", context.getString(R.string.privacy_default_msg)));
        return statusTypes.toArray(new SubscriptionData[statusTypes.size()]);
    }

    /**
     * All seven inserts share one transaction: if any throws, the error is logged and
     * endTransaction without setTransactionSuccessful rolls back every row. SQLiteDatabase.insert
     * returns -1 rather than throwing on a constraint error, so such a row is dropped while the
     * others commit.
     */
    public static void insertDefaultStatuses(Context context, SQLiteDatabase database) {
        SubscriptionData statusTypes[] = createDefaultStatuses(context);
        try {
            database.beginTransaction();
            for (int i = 0; i < statusTypes.length; i++)
                database.insert(TABLE_NAME, null, buildContentValues(statusTypes[i], database));
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.error("GeneralSubscriptionTbl", "Init Default Statuses exception : " + e.toString(), e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Null keyword and message become empty strings, so the NOT NULL message column accepts the
     * row.
     */
    private static ContentValues buildContentValues(SubscriptionData data, SQLiteDatabase db) {
        if (Logger.enabled)
            Logger.debug("GeneralSubscriptionTbl", "getContentValues for " + data.toString());
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, data.getType());
        values.put(COLUMN_STATUS_ID, data.getStatusId());
        values.put(COLUMN_KEYWORD, data.getKeywords() == null ? "" : data.getKeywords());
        values.put(COLUMN_MESSAGE, data.getMessage() == null ? "" : data.getMessage());

        return values;
    }

    /**
     * Returns a new list of every row for the status, empty if none match; null comes back when
     * the query throws or gives a null cursor, so callers must handle both null and empty. The
     * whole table is dumped through DbHandler.printTableData before each query.
     */
    public ArrayList<SubscriptionData> getSubscriptions(int statusId) {
        if (Logger.enabled)
            Logger.debug("GeneralSubscriptionTbl", "getSubscriptions statusId=" + statusId);

        DbHandler.printTableData(database, TABLE_NAME);

        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, COLUMNS, WHERE_STATUS_ID,
                    new String[]{String.valueOf(statusId)}, null, null, null);
            if (cursor == null)
                return null;

            ArrayList<SubscriptionData> list = new ArrayList<>();
            while (cursor.moveToNext())
                list.add(new SubscriptionData(cursor));
            return list;
        }catch (Exception e){
            if (Logger.enabled)
                Logger.error("GeneralSubscriptionTbl", "getSubscriptions exception=" + e.getMessage(), e);
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Updates only keyword and message of rows matching the data's type and status id, never
     * inserting; with no matching row, count is 0 and nothing is saved. The record id is only
     * logged, not used to match.
     */
    public void saveSubscriptionData(SubscriptionData data) {
        if (Logger.enabled)
            Logger.debug("GeneralSubscriptionTbl", "saveSubscriptionData for " + data.toString());

        ContentValues values = new ContentValues();

        values.put(COLUMN_KEYWORD, data.getKeywords() == null ? "" : data.getKeywords());
        values.put(COLUMN_MESSAGE, data.getMessage() == null ? "" : data.getMessage());

        int count = database.update(TABLE_NAME, values, WHERE_TYPE_STATUS_ID,
                new String[]{String.valueOf(data.getType()), String.valueOf(data.getStatusId())});
        if (Logger.enabled)
            Logger.debug("GeneralSubscriptionTbl", "saveSubscriptionData for id=" + data.getRecordId() + " rows=" + count);
    }

    /**
     * Exceptions from saveSubscriptionData reach this catch, which logs them, and endTransaction
     * then rolls back every update of the batch.
     */
    public void saveSubscriptions(ArrayList<SubscriptionData> list) {
        if (Logger.enabled)
            Logger.debug("GeneralSubscriptionTbl", "saveSubscriptions");

        try {
            database.beginTransaction();

            for (SubscriptionData data : list)
                saveSubscriptionData(data);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.error("GeneralSubscriptionTbl", "saveSubscriptions exception=" + e.getMessage(), e);
        } finally {
            database.endTransaction();
        }
    }

}
