/*
 * Keeps block lists per status in the block_lists table, where each row is either a single phone
 * number or a start/end number range tied to a status_id. insertPhone and insertRange each write
 * one kind of row and leave the other kind's columns null, and insertAll picks between them by the
 * BlockData type. getBlockList, getCount, existsPhone and existsRange read the rows for one
 * status, and deleteByIds removes rows by primary key. The read and insert methods catch
 * exceptions and return null, 0, false or -1, while deleteByIds lets them propagate.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import logging.Logger;

import com.zalneren.callsautoresponder.data.BlockData;

import java.util.ArrayList;

public class BlockListTable {
    /**
     * Queries that only test for presence or count rows fetch just the id column.
     */
    private static final String[] ID_COLUMN = new String[]{"id"};

    /**
     * Readers index this by position: 0 id, 1 status_id, 2 phone, 3 start_range, 4 end_range.
     */
    public static final String[] COLUMNS = new String[]{"id"
            , "status_id"
            , "phone"
            , "start_range"
            , "end_range"};


    /**
     * The range bounds are VARCHAR columns, stored as text like the phone number, and because id
     * is autoincrement the ids of deleted rows are not reused.
     */
    public static final String CREATE_TABLE = "create table " + "block_lists" +
            "(" + "id" + " integer primary key autoincrement, " +
            "status_id" + " integer, " +
            "phone" + " VARCHAR(50)," +
            "start_range" + " VARCHAR(50), " +
            "end_range" + " VARCHAR(50));";

    private SQLiteDatabase db;

    public BlockListTable(SQLiteDatabase db) {
        this.db = db;
    }

    public void deleteByIds(ArrayList<Long> itemsIds) {
        // DbHandler.joinIds writes the ids straight into the IN list instead of binding them as
        // arguments, so the where clause grows with the list.
        String where = "id" + " IN (" + DbHandler.joinIds(itemsIds) + ")";
        int rows = this.db.delete("block_lists", where, null);
        Logger.debug("BlockListTbl", "deleteDataFromBlockList from " + "block_lists" + " count=" + rows + " rows.");
    }

    public ArrayList<BlockData> getBlockList(int statusId) {
        String[] statusIdArg = new String[]{String.valueOf(statusId)};
        Logger.debug("BlockListTbl", "getBlockList for status " + statusId);
        // status_id is fetched but not copied into BlockData, and no type is set; phone rows yield
        // null range fields and range rows yield a null phone.
        try (Cursor cursor = db.query("block_lists", COLUMNS, "status_id" + "=?", statusIdArg, null, null, null)) {
            if (cursor == null)
                return null;
            ArrayList<BlockData> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                BlockData blockData = new BlockData();
                blockData.setId(cursor.getInt(0));
                blockData.setPhoneNumber(cursor.getString(2));
                blockData.setStartRange(cursor.getString(3));
                blockData.setEndRange(cursor.getString(4));
                list.add(blockData);
            }
            return list;
        } catch (Exception e) {
            Logger.exception("BlockListTbl", "Error get Statuses", e);
        }

        return null;
    }

    public int getCount(int statusId) {
        Logger.debug("BlockListTbl", "getCount Status " + statusId);

        // The count is the number of rows in the cursor, so every matching id is fetched just to
        // count them.
        try (Cursor cursor = db.query("block_lists", ID_COLUMN, "status_id" + "=?", new String[]{String.valueOf(statusId)}, null, null, null)) {
            if (cursor == null)
                return 0;
            return cursor.getCount();
        } catch (Exception e) {
            Logger.exception("BlockListTbl", "Error getCount ", e);
        }
        return 0;
    }

    public long insertPhone(int statusId, String phoneNumber) {
        // A null or empty number is rejected with -1 before the database is touched.
        if (TextUtils.isEmpty(phoneNumber)) return -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status_id", statusId);
            cv.put("phone", phoneNumber);

            //insert new row
            long newRowId = this.db.insert("block_lists", null, cv);
            Logger.debug("BlockListTbl", "insertDataToBlockList insert id " + newRowId + " for status " + statusId + " phoneNumber " + phoneNumber);
            return newRowId;
        } catch (Exception e) {
            if (Logger.isDebug)
                Logger.error("BlockListTbl", "InsertDataToBlockList exception : " + e.toString());
            return -1;
        }
    }

    public long insertRange(int statusId, String startRange, String endRange) {
        // Both bounds must be non-empty; a start of "100" with an empty end returns -1 and stores
        // nothing.
        if (TextUtils.isEmpty(startRange) || TextUtils.isEmpty(endRange)) return -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status_id", statusId);
            cv.put("start_range", startRange);
            cv.put("end_range", endRange);


            long newRowId = this.db.insert("block_lists", null, cv);
            Logger.debug("BlockListTbl", "insertDataToBlockList insert id " + newRowId + " for status " + statusId + " startRange " + startRange + " endRange " + endRange);
            return newRowId;
        } catch (Exception e) {
            Logger.error("BlockListTbl", "InsertDataToBlockList exception : " + e.toString());
            return -1;
        }
    }

    /**
     * Entries of any type other than 1 or 2 are skipped, insert results are ignored and no
     * existence check is made, so passing the same list twice stores each entry twice.
     */
    public void insertAll(int statusId, ArrayList<BlockData> blockDataArr) {
        for (BlockData blockData : blockDataArr) {
            // type 1 is a single phone number, type 2 a number range
            if (blockData.getType() == 1) {
                this.insertPhone(statusId, blockData.getPhoneNumber());

            } else if (blockData.getType() == 2) {
                this.insertRange(statusId, blockData.getStartRange(), blockData.getEndRange());
            }
        }
    }

    public boolean existsPhone(int statusId, String phoneNumber) {
        boolean isNumberExist = false;
        try {
            // The match is exact string equality on phone, so "+123" and "123" are different
            // entries; a query error reports false.
            try (Cursor cursor = this.db.query("block_lists",
                    ID_COLUMN, "status_id" + "=? AND " + "phone" + "=?",
                    new String[]{String.valueOf(statusId), phoneNumber}, null, null, null)) {
                if (cursor != null)
                    if (cursor.moveToNext()) {
                        isNumberExist = true;
                    }
            }
        } catch (Exception e) {
            Logger.error("BlockListTbl", "isNumberExistInBlockList exception: " + e.getMessage());
            return false;
        }
        return isNumberExist;
    }

    public boolean existsRange(int statusId, String startRange, String endRange) {
        boolean isNumberExist = false;
        try {
            // Both bounds must equal the stored ones exactly: a stored range "100" to "199" is not
            // found when asking for "100" to "150", because this tests for the same row, not for
            // containment.
            try (Cursor cursor = this.db.query("block_lists",
                    ID_COLUMN,
                    "status_id" + "=? AND " + "start_range" + "=? AND " + "end_range" + "=?",
                    new String[]{String.valueOf(statusId), startRange, endRange}, null, null, null)) {
                if (cursor != null)
                    if (cursor.moveToNext()) {
                        isNumberExist = true;
                    }
            }
        } catch (Exception e) {
            Logger.error("BlockListTbl", "isNumberExistInBlockList exception: " + e.getMessage());
            return false;
        }
        return isNumberExist;
    }
}
