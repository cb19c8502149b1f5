/*
 * Reads and writes the activeProfilesNextTimes table, which holds on/off times and a repeated flag
 * per profile. insert works as an upsert keyed on current_profile_id: it first asks
 * existsForProfile whether that profile already has a row, then either updates those rows or
 * inserts a new one. toContentValues and readRow convert between ActiveProfileTimes and table
 * rows, and readRow relies on the order of COLUMNS. Queries and deletes catch and log their
 * exceptions, so callers get false, an empty list or a partial list rather than a failure; insert
 * catches nothing.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.billing.model.ActiveProfileTimes;
import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActiveProfileTimeTable {
    /**
     * Order matters because readRow reads by index: 0 is _id, 1 time_on, 2 time_off, 3
     * current_profile_id and 4 repeated.
     */
    private static final String[] COLUMNS = new String[]{"_id", "time_on", "time_off", "current_profile_id", "repeated"};

    private SQLiteDatabase db;


    /**
     * Package-private, so only classes in app.db can create an instance.
     */
    ActiveProfileTimeTable(SQLiteDatabase db) {
        this.db = db;
    }


    /**
     * A failed query is logged and reported as false, which makes insert fall through to adding a
     * new row.
     */
    private boolean existsForProfile(int profileId) {
        boolean result = false;
        try (Cursor cursor = db.query("activeProfilesNextTimes", COLUMNS, "current_profile_id" + "=?", new String[]{String.valueOf(profileId)}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Logger.debug("ActiveProfilesNextTimesTbl", "existDataForProfile profileId=" + profileId + " is true");
                return true;
            }
        } catch (Exception e) {
            Logger.exception("ActiveProfilesNextTimesTbl", "Error existDataForProfile " + e.getMessage(), e);
        }
        Logger.debug("ActiveProfilesNextTimesTbl", "existDataForProfile profileId=" + profileId + " is false");
        return result;
    }

    private ActiveProfileTimes readRow(Cursor cursor) {
        int id = cursor.getInt(0);
        long timeOn = cursor.getLong(1);
        long timeOff = cursor.getLong(2);
        int profileId = cursor.getInt(3);
        // toContentValues stores the flag as a boolean, and any stored value other than 1 reads
        // back as false.
        boolean repeated = (cursor.getInt(4)) == 1;
        return new ActiveProfileTimes(id, timeOn, timeOff, profileId, repeated);
    }

    private static ContentValues toContentValues(ActiveProfileTimes activeProfileTimes) {
        ContentValues cv = new ContentValues();

        // _id is left out, so the database assigns it on insert and an update keeps the existing
        // id.
        cv.put("time_on", activeProfileTimes.getTimeOn());
        cv.put("time_off", activeProfileTimes.getTimeOff());
        cv.put("current_profile_id", activeProfileTimes.getProfileId());
        cv.put("repeated", activeProfileTimes.isRepeated());

        return cv;
    }

    public void insert(ActiveProfileTimes activeProfileTimes) {
        ContentValues cv = toContentValues(activeProfileTimes);
        // If several rows share the profile id, the update rewrites all of them; otherwise a
        // single row is added, so repeated calls for profile 7 keep one row.
        if (existsForProfile(activeProfileTimes.getProfileId())) {
            int numberOfRowsAffected = db.update("activeProfilesNextTimes", cv, "current_profile_id" + "=?", new String[]{String.valueOf(activeProfileTimes.getProfileId())});
            Logger.debug("ActiveProfilesNextTimesTbl", "update ActiveProfileTime numberOfRowsAffected=" + numberOfRowsAffected + " " + activeProfileTimes.toString());
        } else {
            long id = db.insert("activeProfilesNextTimes", null, cv);
            Logger.debug("ActiveProfilesNextTimesTbl", "add rowId=" + id + " ActiveProfileTime " + activeProfileTimes.toString());
        }
    }


    public void deleteAll() {
        try {
            // A null where clause removes every row; the returned count is only logged.
            int rows = db.delete("activeProfilesNextTimes", null, null);
            Logger.debug("ActiveProfilesNextTimesTbl", "deleteAll rows=" + rows);

        } catch (Exception e) {
            Logger.exception("ActiveProfilesNextTimesTbl", "deleteAll exception : " + e.toString(), e);
        }

    }

    public void deleteByProfileId(int profileId) {
        try {
            int rows = db.delete("activeProfilesNextTimes", "current_profile_id" + "=?", new String[]{String.valueOf(profileId)});
            Logger.debug("ActiveProfilesNextTimesTbl", "delete ActiveProfileTimes profileId=" + profileId + " rows=" + rows);
        } catch (Exception e) {
            Logger.exception("ActiveProfilesNextTimesTbl", "Delete ActiveProfileTimes profileId=" + profileId + " exception : " + e.toString(), e);
        }
    }

    public List<ActiveProfileTimes> getAll() {
        List<ActiveProfileTimes> result = new ArrayList<>();
        Logger.debug("ActiveProfilesNextTimesTbl", "getPotentialWorkingNowProfiles");

        // Rows come back with the latest time_on first.
        try (Cursor cursor = db.query("activeProfilesNextTimes", COLUMNS, null, null, null, null, "time_on" + " desc")) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ActiveProfileTimes activeProfileTime = readRow(cursor);
                    Logger.debug("ActiveProfilesNextTimesTbl", "getPotentialWorkingNowProfiles=" + activeProfileTime.toString());
                    result.add(activeProfileTime);
                }
            }
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.exception("ActiveProfilesNextTimesTbl", "Error getPotentialWorkingNowProfiles " + e.getMessage(), e);
            }
        }

        return result;
    }
}
