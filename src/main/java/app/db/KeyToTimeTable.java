package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import logging.Logger;

import java.text.SimpleDateFormat;

/**
 * Table that maps a profile id and key to a time.
 * Inserting a time for the same profile and key replaces the previous one.
 * Also used to check whether a key repeated within some time.
 */

public class KeyToTimeTable {

    private static final String TAG = "KeyToTimeTbl";

    private SQLiteDatabase db;
    /**
     * Used only to format times in debug log lines.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");

    /**
     * Matches on key alone, across all profiles, because profile_id is not part of this filter.
     */
    public static final String keySelection = "key" + "=?";
    private static final String profileIdSelection = "profile_id" + "=?";
    private static final String profileKeySelection = "profile_id" + "=? AND "+
            "key" + "=?";
    private static final String[] timeColumns = {"time"};
    // select older then:
    public static final String olderThanSelection = "time" + "<?";

    public KeyToTimeTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Adds a row without removing earlier rows for the same profile and key, while insertData
     * keeps one row per pair. Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public static long insertRow(SQLiteDatabase db, int profileId, String key, long time) {
        SimpleDateFormat timeDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

        Logger.debug(TAG, "-- insertData key=" + key + " time=" + timeDateFormat.format(time) + " long time=" + time);

        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        // A null key is stored as an empty string, so the key column never holds null.
        values.put("key", key == null ? "" : key);
        values.put("time", time);
        long idInserted = db.insert("sentToNumbers", null, values);

        Logger.debug(TAG, "insert data by id " + idInserted);

        return idInserted;
    }

    /**
     * A stored time of 0 or below reads as absent, the same as a missing row.
     */
    public boolean containsKey(String key) {
        Logger.debug(TAG, "containsKey key=" + key);
        return getTimeByKey(key) > 0;
    }

    /**
     * Exceptions are logged and swallowed, so the caller is not told whether rows were removed.
     */
    public void deleteAll() {
        try {
            db.delete("sentToNumbers", null, null);

            if (Logger.enabled) Logger.debug(TAG, "delete all");

        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "Delete Phone Data exception : " + e.toString());
        }
    }

    public void deleteByProfileId(int profileId) {
        Logger.debug(TAG, "deleteByProfileId profileId=" + profileId);
        try {
            String[] selectionArgs = {String.valueOf(profileId)};

            int n = db.delete("sentToNumbers", profileIdSelection, selectionArgs);

            if (Logger.enabled) Logger.debug(TAG, "delete rows count=" + n);

        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "Delete Phone Data exception : " + e.toString());
        }
    }

    public void deleteByProfileIdAndKey(int profileId, String key) {
        if (Logger.enabled) Logger.debug(TAG, "deleteByProfileIdAndKey profileId=" + profileId + " key=" + key);
        try {
            String[] selectionArgs = {String.valueOf(profileId), key == null ? "" : key};

            db.delete("sentToNumbers", profileKeySelection, selectionArgs);

        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "deleteByKey exception : " + e.toString());
        }
    }

    /**
     * @return time or -1 if error or was not found
     */
    public long getTimeByKey(String key) {
        // Looks up by key only, so when several profiles hold the key the newest of their times is
        // returned; "time desc" puts that row first. -1 covers both not found and a read error.
        Cursor cursor = null;
        try {
            String[] selectionArgs = {key};
            cursor = db.query(
                    "sentToNumbers",                     // The table to query
                    timeColumns,  // The array of columns to return (pass null to get all)
                    keySelection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    "time desc"               // The sort order
            );

            if (cursor != null && cursor.moveToNext()) {
                long time = cursor.getLong(0);
                Logger.debug(TAG, "getTimeByKey key=" + key + " time=" + time);

                return time;
            } else {
                Logger.debug(TAG, "getTimeByKey key=" + key + " NOT FOUND");
                return -1;
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "Error getTimeByKey key=" + key, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }

    public long insertData(int profileId, String key, long time) {

        Logger.debug(TAG, "insertData profileId=" + profileId + " key=" + key + " time=" + dateFormat.format(time));

        // The delete must come before the insert, or the new row would be removed with the old
        // ones; once both succeed the pair has one row.
        deleteByProfileIdAndKey(profileId, key);

        return insertRow(db, profileId, key, time);
    }

    /**
     * @param millisecDiff time diff between time given and found time
     * @return true if the found time lies less than millisecDiff milliseconds before the given time
     */
    public boolean wasRespondedWithin(String key, long time, long millisecDiff) {

        SimpleDateFormat timeDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        // Example: time=10000, stored 4000, millisecDiff=5000 gives diff 6000, not below 5000, so
        // false; with millisecDiff=7000 it is true. A stored time later than time gives a negative
        // diff and so returns true.
        long respondedTime = getTimeByKey(key);

        Logger.debug(TAG, "respondedInMinTimeDiff key=" + key +
                " now=" + timeDateFormat.format(time) +" millisecDiff=" + millisecDiff + " respondedTime=" + respondedTime);

        // Not found and read errors both come back as -1 and count as not responded.
        if (respondedTime < 0) {
            Logger.debug(TAG, "respondedInMinTimeDiff respond false");
            return false;
        } else if (respondedTime > 0) {
            if (Logger.enabled) {
                Logger.debug(TAG, "last responded time=" + dateFormat.format(respondedTime) + " = " + respondedTime);
            }

            long diff = time - respondedTime;
            boolean responded = diff < millisecDiff;
            Logger.debug(TAG, "respondedInMinTimeDiff diff=" + diff + " respond="+responded);

            return responded;
        } else {
            // A stored time of exactly 0 is treated like a missing row.
            Logger.debug(TAG, "respondedInMinTimeDiff respond false");
            return false;
        }
    }
}
