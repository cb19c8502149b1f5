/*
 * Keeps the id of the current working profile in the currentWorkingProfile table as a single row
 * with _id 1. Setting deletes every row before inserting the new one. Reading takes the first
 * row's current_profile_id, or -1 when the table is empty or the query throws.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import logging.Logger;

public class CurrentWorkingProfileTable {

    private final static String[] PROFILE_COLUMNS = {
            "_id",
            "current_profile_id"
    };

    private SQLiteDatabase database;

    CurrentWorkingProfileTable(SQLiteDatabase database) {
        this.database = database;
    }

    private static ContentValues buildProfileValues(int profileId) {
        ContentValues values = new ContentValues();
        values.put("_id",
                1);
        values.put("current_profile_id", profileId);
        return values;
    }

    /**
     * Reads column index 1, current_profile_id, following PROFILE_COLUMNS order.
     */
    int getCurrentWorkingProfileId() {
        try {
            Cursor profileCursor = database.query(
                    "currentWorkingProfile",
                    PROFILE_COLUMNS,
                    null, null, null, null, null);
            if (profileCursor != null) {
                try {
                    if (profileCursor.moveToFirst()) {
                        int profileId = profileCursor.getInt(1);
                        Logger.debug("CurrentWorkingProfileTbl",
                                "getCurrentWorkingProfileId=" + profileId);
                        return profileId;
                    }
                } finally {
                    profileCursor.close();
                }
            }
        } catch (Exception e) {
            Logger.error("CurrentWorkingProfileTbl",
                    "Error getCurrentWorkingProfileId " + e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Clearing the table first keeps it to one row, so the first row that
     * getCurrentWorkingProfileId reads holds this value.
     */
    void setCurrentWorkingProfileId(int profileId) {
        ContentValues values = buildProfileValues(profileId);
        database.delete("currentWorkingProfile",
                null, null);
        database.insert("currentWorkingProfile",
                null, buildProfileValues(profileId));
        Logger.debug("CurrentWorkingProfileTbl",
                "setCurrentWorkingProfileId=" + profileId);
    }

}
