/*
 * Reads and writes the SQLite table "profilers", where each row ties a status to an activity
 * window, weekly, monthly or yearly repeat flags, run state and an optional list of Bluetooth
 * device names. Writes build their values with toContentValues and the put helpers, and reads
 * rebuild a Profile with profileFromCursor, which depends on the column order in COLUMNS.
 * queryProfiles and getWorkingProfilesByKeyword also load each row's Status through DbHandler and
 * drop rows whose status cannot be found. Many methods catch and log exceptions, then return an
 * empty list, -1, false or null instead of throwing. The single is_default=1 row is created by
 * insertDefaultProfile and retargeted by setDefaultProfileStatus.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;

import java.util.ArrayList;
import java.util.Date;

import app.util.BluetoothNameMatcher;
import app.util.InviteTracker;
import app.util.ScheduleUtils;
import logging.Logger;
import app.billing.model.AppConfig;

public class ProfilesTable {

	/**
	 * Used by queryProfiles and getWorkingProfilesByKeyword to reach DbHandler, and by
	 * getActiveProfiles to read AppConfig.
	 */
	private Context context;
	private SQLiteDatabase db;

	/**
	 * profileFromCursor reads by position, so each index here must match the index it reads: _id
	 * is 0, is_active is 3, repeat_0 to repeat_6 are 10 to 16, and bluetooth_devices is 24.
	 * Reordering or inserting a column means changing profileFromCursor too, and any cursor passed
	 * to it must use this projection.
	 */
	public static final String[] COLUMNS = new String[] {
        "_id",
        "status_id",
        "status_type",
        "is_active",
        "start_time",
        "end_time",
        "start_date",
        "end_date",
        "need_alarm",
        "is_repeat",
        "repeat_0",
        "repeat_1",
        "repeat_2",
        "repeat_3",
        "repeat_4",
        "repeat_5",
        "repeat_6",
        "is_default",
        "repeat_monthly",
        "repeat_yearly",
        "last_run_id",
        "working_now",
        "sender_type",
        "is_temporary",
        "bluetooth_devices"
    };

    /**
     * Projection for queries that only need row ids; those results are read with getInt(0) or
     * getLong(0).
     */
    private static final String[] ID_COLUMN = { "_id" };

    /**
     * Projection for getDefaultProfileStatusId, read with getInt(0).
     */
    private static final String[] STATUS_ID_COLUMN = {"status_id"};

	public ProfilesTable(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}

	/**
	 * Static so it can be called with only a database handle. Builds the default profile for the
	 * given status, inserts it inside its own transaction, and returns the new row id. If an
	 * exception is thrown, it returns -1; db.insert also returns -1 when the row could not be
	 * written.
	 */
	public static long insertDefaultProfile(SQLiteDatabase db, long defaultStatusId){
		long profileId;
		try {

			// The status id is cast to int, so it must fit in an int.
			Profile defaultProfile = Profile.createDefault(((int) defaultStatusId), 1);
			Logger.debug("ProfilersTbl", "initDefault defaultProfile=" + defaultProfile.describe());
			ContentValues values = toContentValues(defaultProfile);
			db.beginTransaction();
			profileId = db.insert("profilers", null, values);
			db.setTransactionSuccessful();
			Logger.debug("ProfilersTbl","init Default Profile sucessfull id=" + profileId);
		} catch (Exception ex){
			profileId=-1;
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Init Default Statuses exception : " + ex.toString(), ex);
		} finally{
			// endTransaction commits only when setTransactionSuccessful has run; after an
			// exception the insert is rolled back.
			db.endTransaction();
		}
		return profileId;
	}

	/**
	 * Days 0 to 6 map to repeat_0 to repeat_6. Booleans are stored as 1 or 0, which
	 * profileFromCursor decodes by comparing with 1.
	 */
	private static void putRepeatValues(ContentValues values, Profile profile){
		values.put("repeat_0", profile.isRepeatDay(0));
		values.put("repeat_1", profile.isRepeatDay(1));
		values.put("repeat_2", profile.isRepeatDay(2));
		values.put("repeat_3", profile.isRepeatDay(3));
		values.put("repeat_4", profile.isRepeatDay(4));
		values.put("repeat_5", profile.isRepeatDay(5));
		values.put("repeat_6", profile.isRepeatDay(6));
		// is_repeat records whether weekly repeat is on, separately from the individual day flags
		// above.
		values.put("is_repeat", profile.isRepeatWeekly());

	}

	/**
	 * The four schedule strings are stored as the Profile returns them; nothing here parses or
	 * checks them.
	 */
	private static void putTimeValues(ContentValues values, Profile profile){
		values.put("start_time", profile.getStartTime());
		values.put("start_date", profile.getStartDate());
		values.put("end_time", profile.getEndTime());
		values.put("end_date", profile.getEndDate());
	}

	/**
	 * The constructor arguments do not follow the column order. The four time strings at indexes 4
	 * to 7 come before is_active at index 3, followed by need_alarm (8), is_repeat (9) and
	 * is_default (17). A flag is true only when the stored value is exactly 1, so any other value
	 * reads as false.
	 */
	public static Profile profileFromCursor(Cursor c) {
		Profile _profile = new Profile(c.getInt(0),
										c.getInt(1),
										c.getInt(2),
										c.getString(4),
										c.getString(5),
										c.getString(6),
										c.getString(7),
										c.getInt(3) == 1,
										c.getInt(8) == 1,
										c.getInt(9) == 1,
										c.getInt(17) == 1);

		// Indexes 10 to 16 give the flags for days 0 to 6, in the same order that putRepeatValues
		// writes them.
		_profile.setRepeatDays(c.getInt(10) == 1,
						c.getInt(11) == 1,
						c.getInt(12) == 1,
						c.getInt(13) == 1,
						c.getInt(14) == 1,
						c.getInt(15) == 1,
						c.getInt(16) == 1);

		_profile.setRepeatMonthly(c.getInt(18) == 1);
		_profile.setRepeatYearly(c.getInt(19) == 1);
		_profile.setLastRunId(c.getInt(20));
		_profile.setWorkingNow(c.getInt(21) == 1);
		_profile.setSenderType(c.getInt(22));
		_profile.setTemporary(c.getInt(23) == 1);
		_profile.setBluetoothDevices(c.getString(24));
		return _profile;
	}

	/**
	 * Returns the id of every row with no filtering. The list is empty when the cursor is null,
	 * and on an error it keeps whatever ids were read before the failure.
	 */
	public static ArrayList<Integer> getAllProfileIds(SQLiteDatabase db) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		Cursor cursor = null;
		Logger.debug("ProfilersTbl", "getAllProfilsIds");
		try {
			cursor = db.query("profilers",
	                ID_COLUMN,
	                null,
	                null,
	                null,
	                null,
	                null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(cursor.getInt(0));
				}
			} else {
				Logger.debug("ProfilersTbl", "Profiles not found.");
			}
		} catch (Exception ex) {
			Logger.exception("ProfilersTbl", "Error getAllProfilsIds", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Builds the values for a new row. It leaves out _id, so SQLite assigns it, and last_run_id,
	 * so that column keeps its table default. Both createProfile and insertDefaultProfile use it.
	 */
	private static ContentValues toContentValues(Profile profile){
		ContentValues values = new ContentValues();
		values.put("status_id", profile.getStatusId());
		values.put("status_type", profile.getStatusType());
		values.put("is_active", profile.isActive());
		values.put("need_alarm", profile.isNeedAlarm());
		values.put("repeat_monthly", profile.isRepeatMonthly());
		values.put("repeat_yearly", profile.isRepeatYearly());
		putRepeatValues(values, profile);
		putTimeValues(values, profile);
		values.put("is_default", profile.isDefault());

		values.put("sender_type",profile.getSenderType());
		values.put("is_temporary", profile.isTemporary());
		values.put("working_now", profile.isWorkingNow());
		values.put("bluetooth_devices", profile.getBluetoothDevices());
		return values;
	}

	/**
	 * The increment runs inside a single UPDATE statement, so last_run_id is never read back in
	 * Java. An id with no matching row changes nothing. There is no catch here, so SQL errors
	 * reach the caller.
	 */
	public void prepareProfile(long profileId) {
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "prepareProfile profileId=" + profileId);
		final String sql = "UPDATE profilers SET last_run_id=last_run_id+1 WHERE _id=?";
		db.execSQL(sql, new String[]{String.valueOf(profileId)});
	}

	/**
	 * Switches off every profile of this status type; the rows stay.
	 */
	public void disableType(int statusType) {
		// Matches on the profile row's own status_type column, unlike removeByType, which goes
		// through the statuses table.
		try {
			ContentValues values = new ContentValues();
			values.put("is_active", false);
			values.put("working_now", false);
			int rows = db.update("profilers", values, "status_type=?", new String[]{String.valueOf(statusType)});
			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "disableType type=" + statusType + " rows=" + rows);
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.error("ProfilersTbl", "disableType exception : " + ex.toString());
		}
	}

	/**
	 * Deletes every profile whose status row in the statuses table has the given type. The int is
	 * written straight into the SQL text rather than bound as an argument. Errors are logged and
	 * otherwise ignored.
	 */
	public void removeByType(int type) {
		String where = "status_id IN "
		        + "("
		        + " SELECT id from statuses"
		        + " where type = " + type
		        + " )";

		try {
			int rows = db.delete("profilers", where, null);

			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "removeByType profile where=" + where + " raws=" + rows);

		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
		}
	}

	/**
	 * Shared reader for the getters that attach a Status. Each row is decoded, its Status is
	 * fetched by id, and the row is kept only when that Status exists. If an exception occurs
	 * partway through, the profiles collected so far are still returned.
	 */
	private ArrayList<Profile> queryProfiles(String where,
									   String[] selectionArgs,
									   String orderBy) {
		ArrayList<Profile> list = new ArrayList<Profile>();
		Cursor cursor = null;
        if (Logger.isDebug)
            Logger.debug("ProfilersTbl", "getProfilers selection=" + where);
		try {
			cursor = db.query("profilers", COLUMNS, where, selectionArgs, null, null, orderBy);

			if (cursor != null) {
				// The statuses table object is fetched once, before the loop, and then queried
				// once per row.
				StatusesTable statusesDao = DbHandler.getInstance(context).getStatusDao();
				while (cursor.moveToNext()) {
					Profile profile = profileFromCursor(cursor);
					Status status = statusesDao.getStatus(profile.getStatusId());
					if (status != null) {
						profile.setStatus(status);
						list.add(profile);
						if (Logger.isDebug)
							Logger.debug("ProfilersTbl", "next : " + profile.describe());
					} else if (Logger.isDebug)
						Logger.debug("ProfilersTbl", "not found status for : id=" + profile.getStatusId());
				}
			} else {
				if (Logger.isDebug)
					Logger.debug("ProfilersTbl", "Profile not found.");
			}
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Error getProfilers", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * An id of -1 marks a profile that has not been saved yet, so it is inserted and the new id is
	 * returned. Otherwise the existing row is updated, leaving working_now, is_temporary and
	 * last_run_id unchanged. The stored id is returned whether or not any row matched.
	 */
	public long updateProfile(Context context, Profile profile) {
		Logger.debug("ProfilersTbl", "saveSendTimeAndActivate : " + profile.describe());
		if (profile.getId() == -1) {
			return createProfile(profile);
		} else {
			Logger.debug("ProfilersTbl", "update existing profile");
			ContentValues values = new ContentValues();
			values.put("status_id", profile.getStatusId());
			values.put("status_type", profile.getStatusType());
			values.put("is_active", profile.isActive());
			values.put("need_alarm", profile.isNeedAlarm());
			putRepeatValues(values, profile);
			putTimeValues(values, profile);
			values.put("repeat_monthly", profile.isRepeatMonthly());
			values.put("repeat_yearly", profile.isRepeatYearly());
			values.put("is_default",profile.isDefault());
			values.put("sender_type",profile.getSenderType());
			values.put("bluetooth_devices", profile.getBluetoothDevices());

			db.update("profilers",
					values,
					"_id=?",
					new String[] {String.valueOf(profile.getId())});
			return profile.getId();
		}
	}

	/**
	 * Converts the epoch milliseconds to a calendar date with the Time object's timezone, which is
	 * the device default, and stores only start_date. start_time is left unchanged. Time.month is
	 * zero-based, and it is passed to ScheduleUtils as it is.
	 */
	public void saveStartTime(int profileId, long sendTime) {
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "saveStartTime id=" + profileId + " timeMillis=" + new Date(sendTime).toString());
		Time senderTime = new Time();
		senderTime.set(sendTime);
		ContentValues values = new ContentValues();
		String startDate =  ScheduleUtils.formatDayMonthYear(senderTime.monthDay, senderTime.month, senderTime.year);
		values.put("start_date", startDate);
		db.update("profilers",
		        values,
		        "_id=?",
		        new String[] {String.valueOf(profileId)});

		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "saveSendTimeAndActivate : profile id " + profileId + " senderTime " + senderTime.format2445());
	}

	/**
	 * Changes only is_active. working_now is left as it was, unlike disableType and
	 * turnOffAllProfiles, which clear both.
	 */
	public void setActive(int profileId, boolean active) {
		try {
			ContentValues values = new ContentValues();
			values.put("is_active", active);
			db.update("profilers",
							values,
							"_id=?", new String[] {String.valueOf(profileId)
			});
			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "update profile id " + profileId + " active state to " + active);
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
		}
	}

	/**
	 * If a default row exists, every row with is_default=1 is pointed at the new status. Otherwise
	 * a new default row is inserted. A failed lookup also returns -1 from getDefaultProfileId, so
	 * it leads to an insert as well.
	 */
	public void setDefaultProfileStatus(int newDefaultStatusId) {
		Logger.debug("ProfilersTbl", "setDefaultProfileStatus statusId=" + newDefaultStatusId);
		if (getDefaultProfileId() > -1) {
			ContentValues values = new ContentValues();
			values.put("status_id", newDefaultStatusId);
			db.update("profilers", values, "is_default=1", null);

			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "update current defailt profile to statusId=" + newDefaultStatusId);
		} else {
			insertDefaultProfile(db, newDefaultStatusId);
		}
	}

	/**
	 * Changes only the working_now flag on one row. Errors are logged and otherwise ignored.
	 */
	public void setWorkingNow(int profileId, boolean workingNow) {
		try {
			ContentValues values = new ContentValues();
			values.put("working_now", workingNow);
			db.update("profilers",
							values,
							"_id=?", new String[] {String.valueOf(profileId)
			});
			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "update profile id " + profileId + " workingNow=" + workingNow);
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
		}
	}

	/**
	 * With no where clause, every row is switched off, including the default and temporary rows;
	 * no row is deleted.
	 */
	public void turnOffAllProfiles() {
		try {
			ContentValues values = new ContentValues();
			values.put("is_active", false);
			values.put("working_now", false);
			int rows = db.update("profilers", values, null, null);
			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "turnOffAllProfiles count=" + rows);
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.error("ProfilersTbl", "Set active profile exception : " + ex.toString());
		}
	}

	/**
	 * Returns the SQLite row id. It returns -1 when an exception is caught, and db.insert also
	 * returns -1 when the insert fails.
	 */
	public long createProfile(Profile profile) {
		try {
			ContentValues values = toContentValues(profile);
			long profileId = db.insert("profilers", null, values);
			Logger.debug("ProfilersTbl", "create profile id=" + profileId);
			return profileId;
		} catch (Exception ex) {
			Logger.error("ProfilersTbl", "Create New Profile exception : " + ex.toString());
		}
		return -1;
	}

	/**
	 * Deletes one row by _id. An id with no matching row deletes nothing.
	 */
	public void deleteProfile(Context context, int profileId) {
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "deleteProfile id=" + profileId);
		try {
			int rows = db.delete("profilers",
			            "_id=?", new String[] {String.valueOf(profileId)
			});

			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "deleteProfile rows=" + rows);

		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.error("ProfilersTbl", "Delete Profile exception : " + ex.toString());
		}
	}


	/**
	 * Deletes every profile that points at the given status id, including the default row if it
	 * does.
	 */
	public void deleteProfilesByStatus(int statusId) {
		Logger.debug("ProfilersTbl", "deleteProfilersByStatus statusId=" + statusId);
		try {
			int rows = db.delete("profilers",
							"status_id=?", new String[] {String.valueOf(statusId)
			});

			Logger.debug("ProfilersTbl", "Deleted " + rows + " rows");
		} catch (Exception ex) {
			Logger.error("ProfilersTbl", "Delete Profile exception : " + ex.toString());
		}
	}

	/**
	 * A null or empty list returns early and touches nothing. Otherwise the ids are joined into
	 * the SQL text by DbHandler.joinIds. There is no catch, so delete errors reach the caller.
	 */
	public void deleteProfiles(ArrayList<Long> idsToDel) {
		if (idsToDel == null || idsToDel.size() == 0) {
			if (Logger.isDebug)
				Logger.debug("ProfilersTbl", "deleteProfilesArr : no profilers ids for delete. Return.");
			return;
		}

		String where = "_id IN (" + DbHandler.joinIds(idsToDel) + ")";

		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "deleteProfilesArr where=" + where);

		int rows = db.delete("profilers", where, null);
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "deleteProfilesArr : the number of rows affected=" + rows);
	}

	/**
	 * Searches only active rows whose sender_type is 4. It returns the id of the first row, in the
	 * query's unspecified order, whose stored device list matches the given name according to
	 * BluetoothNameMatcher. It returns -1 when nothing matches or an error occurs.
	 */
	public int getProfileIdByDevice(String bt_device) {
		try {
			Cursor cursor = db.query("profilers",
					new String[]{"_id", "bluetooth_devices"},
					"is_active=1 AND sender_type=?",
					new String[]{String.valueOf(4)},
					null, null, null);
			// The inner finally closes the cursor even when the loop returns early with a match.
			try {
				while (cursor != null && cursor.moveToNext()) {
					int id = cursor.getInt(0);
					String bluetoothDevices = cursor.getString(1);
					if (BluetoothNameMatcher.Companion.matches(bluetoothDevices, bt_device)) {
						Logger.debug("ProfilersTbl", "getActiveProfileByBluetoothDeviceName profileId=" + id);
						return id;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			Logger.exception("ProfilersTbl","getActiveProfileByBluetoothDeviceName " + ex.getMessage(), ex);
		}
		Logger.debug("ProfilersTbl", "getActiveProfileByBluetoothDeviceName fot found");
		return -1;
	}

	/**
	 * -1 means no profile is excluded. In that case status types 1 and 3 are returned when
	 * AppConfig reports keywords, and only type 1 otherwise. When an id is excluded, only type 1
	 * is queried whatever the keyword setting. Temporary rows are always left out. For example,
	 * excludeProfileId=7 returns active, non-temporary type 1 profiles other than id 7.
	 */
	public ArrayList<Profile> getActiveProfiles(int excludeProfileId) {
		if (excludeProfileId == -1) {
			if (AppConfig.hasKeywords(context)) {
				return queryProfiles(
						"is_active=1 AND status_type IN (1,3) AND is_temporary=0",
						null,
						null);
			} else {

				return queryProfiles(
						"is_active=1 AND status_type=1 AND is_temporary=0",
						null,
						null);
			}
		} else {
			return queryProfiles(
					"is_active=1 AND status_type=1 AND _id NOT IN ( ? ) AND is_temporary=0",
							new String[]{String.valueOf(excludeProfileId)},
							null);
		}
	}

	/**
	 * Both selections require working_now=0 and is_temporary=0. The flag only decides whether the
	 * default row may appear: true allows it, false adds is_default=0 to leave it out.
	 */
	public ArrayList<Long> getProfileIdsForType(int type, boolean mustBeNotWorkingNow) {
		ArrayList<Long> list = new ArrayList<Long>();
		String selection;
		if (mustBeNotWorkingNow) {
			selection = "status_type=? AND working_now=0 AND is_temporary=0";
		} else {
			selection = "status_type=? AND is_default=0 AND working_now=0 AND is_temporary=0";
		}
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "getAllProfiles where=" + selection);
		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
					ID_COLUMN,
					selection,
					new String[]{String.valueOf(type)},
					null,
					null,
					null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long profileId = cursor.getLong(0);
					if (Logger.isDebug)
						Logger.debug("ProfilersTbl", "nextId=" + profileId);
					list.add(profileId);
				}
			}
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Error getProfilers", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}



	/**
	 * Returns ids for every row of the type, whether active, default or temporary.
	 */
	public ArrayList<Integer> getAllProfileIdsByType(int profileType) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		Cursor cursor = null;
		Logger.debug("ProfilersTbl", "getAllProfileIdsByType type=" + profileType);
		try {
			cursor = db.query("profilers",
	                ID_COLUMN,
	                "status_type=?",
	                new String[]{String.valueOf(profileType)},
	                null,
	                null,
	                null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(cursor.getInt(0));
				}
			} else {
				Logger.debug("ProfilersTbl", "Profiles not found.");
			}
		} catch (Exception ex) {
			Logger.exception("ProfilersTbl", "Error getAllProfilsIds", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Unlike getActiveProfiles, this does not filter on is_temporary, so temporary rows of the
	 * type are included.
	 */
	public ArrayList<Profile> getActiveProfilesByType(int type) {
		return queryProfiles(
				"is_active=1 AND status_type=?",
				new String[]{String.valueOf(type)},
				null);
	}

	/**
	 * Ordered by id. Rows whose status cannot be found are still skipped by queryProfiles.
	 */
	public ArrayList<Profile> getAllProfiles() {
		return queryProfiles(null, null, "_id asc");
	}


	/**
	 * Returns the first row with is_default=1, or -1 when there is none or the query fails. There
	 * is no ORDER BY, so if several rows are flagged, which one comes back is not defined.
	 */
	public int getDefaultProfileId() {
		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
	                ID_COLUMN,
	                "is_default=1",
	                null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int profileId = cursor.getInt(0);
				if (Logger.isDebug)
					Logger.debug("ProfilersTbl", "DefaultProfileId id=" + profileId);
				return profileId;
			}
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "getDefaultProfileId exception : " + ex.toString(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Same lookup as getDefaultProfileId, but returns the default row's status_id, or -1.
	 */
	public int getDefaultProfileStatusId() {
		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
	                STATUS_ID_COLUMN,
	                "is_default=1",
	                null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int defaultProfileStatusId = cursor.getInt(0);
				if (Logger.isDebug)
					Logger.debug("ProfilersTbl", "DefaultProfileStatusId id=" + defaultProfileStatusId);
				return defaultProfileStatusId;
			}
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "DefaultProfileStatusId exception : " + ex.toString(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}


	/**
	 * Returns null when no row matches or the query fails. Unlike queryProfiles, it does not
	 * attach a Status.
	 */
	public Profile getProfileById(long profileId) {
		Profile profile = null;
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "getProfileById profileId=" + profileId);

		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
	                COLUMNS,
	                "_id=?",
	                new String[]{String.valueOf(profileId)},
	                null,
	                null,
	                "_id asc");
			if (cursor != null && cursor.moveToFirst()) {
				profile = profileFromCursor(cursor);
			}
		}catch(Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Error getStatuses", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return profile;
	}


	/**
	 * Rows are decoded without attaching a Status, so a row is returned even if its status no
	 * longer exists.
	 */
	public ArrayList<Profile> getProfilesByStatusId(long statusId) {
		ArrayList<Profile> list = new ArrayList<Profile>();
		Logger.debug("ProfilersTbl", "getProfilesByStatusId " + statusId);

		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
	                COLUMNS,
	                "status_id=?",
	                new String[]{String.valueOf(statusId)},
	                null,
	                null,
	                "_id asc");

			while (cursor != null && cursor.moveToNext()) {
				list.add(profileFromCursor(cursor));
			}
		}catch(Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Error getStatuses", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

    /**
     * Includes inactive, default and temporary rows of the type, each with its Status attached.
     */
    public ArrayList<Profile> getProfilesByType(int type) {
        return queryProfiles(
                "status_type=?",
                new String[]{String.valueOf(type)},
                "_id asc");
    }

	/**
	 * Returns non-temporary rows of the type with working_now=1. No Status is attached and no row
	 * is skipped.
	 */
	public ArrayList<Profile> getWorkingProfilesByType(int profileType){
		ArrayList<Profile> list = new ArrayList<Profile>();
		Logger.debug("ProfilersTbl", "getWorkingNowProfiles profileType=" + profileType);
		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
					COLUMNS,
					"status_type= ? AND working_now=1 AND is_temporary=0",
					new String[]{String.valueOf(profileType)},
					null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					Profile profile = profileFromCursor(cursor);
					list.add(profile);
					Logger.debug("ProfilersTbl", "getWorkingNowProfiles next " + profile.describe());
				}
			}
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Error getWorkingNowProfiles : " + ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Only checks whether the first row exists; the id is read just for the log message.
	 */
	public boolean hasWorkingNowProfile(int profileType){
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "hasWorkingNowKeywordResponder profileType=" + profileType);
		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
					ID_COLUMN,
					"status_type= ? AND working_now=1 AND is_temporary=0",
					new String[]{String.valueOf(profileType)},
					null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				if (Logger.isDebug)
					Logger.debug("ProfilersTbl", "hasWorkingNowKeywordResponder id=" + cursor.getInt(0));
				return true;
			}
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Error hasWorkingNowKeywordResponder : " + ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Loads every working row of any type, temporary ones included, in status_id order. It keeps
	 * only rows whose Status exists and matches the keyword according to InviteTracker.
	 */
	public ArrayList<Profile> getWorkingProfilesByKeyword(String keyword) {
		ArrayList<Profile> list = new ArrayList<Profile>();
		Logger.debug("ProfilersTbl", "getWorkingProfilersByKeyword");
		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
	                COLUMNS,
	                "working_now=1",
	                null,
	                null,
	                null,
	                "status_id asc");

			if (cursor != null) {
				StatusesTable statusesDao = DbHandler.getInstance(context).getStatusDao();
				while (cursor.moveToNext()) {
					Profile profile = profileFromCursor(cursor);
					Status status = statusesDao.getStatus(profile.getStatusId());
					if (status != null) {
						if (InviteTracker.matchesKeyword(status,keyword)) {
							profile.setStatus(status);
							list.add(profile);
							Logger.debug("ProfilersTbl", "next : " + profile.describe());
						}
					} else {
						Logger.debug("ProfilersTbl", "not found status for : id=" + profile.getStatusId());
					}
				}
			} else {
				if (Logger.isDebug)
					Logger.debug("ProfilersTbl", "Profile not found.");
			}
		} catch (Exception ex) {
			Logger.exception("ProfilersTbl", "Error getProfilers", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * When AppConfig reports a default status, the default row counts even while it is inactive.
	 * Otherwise only rows with is_active=1 count. The context passed in, not the field, is what
	 * gets handed to AppConfig.
	 */
	public boolean hasActiveProfilesByStatus(Context context, int statusId) {
		if (Logger.isDebug)
			Logger.debug("ProfilersTbl", "hasActiveProfilersByStatus statusId=" + statusId);
		String selection;
		if (AppConfig.hasDefaultStatus(context)) {
			selection = "status_id=? AND (is_active=1 OR is_default=1 )";
		} else {
			selection = "status_id=? AND (is_active=1 )";
		}
		Cursor cursor = null;
		try {
			cursor = db.query("profilers",
	                ID_COLUMN,
	                selection,
	                new String[]{String.valueOf(statusId)},
	                null,
	                null,
	                null);

			if (cursor != null && cursor.moveToFirst()) {
				if (Logger.isDebug)
					Logger.debug("ProfilersTbl", "Found active profile with statusId=" + statusId);
				return true;
			}
		} catch (Exception ex) {
			if (Logger.isDebug)
				Logger.exception("ProfilersTbl", "Error hasActiveProfilersByStatus : " + ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * True if any row of any type, including default and temporary rows, is active but not
	 * currently working. It returns false when the query throws.
	 */
	public boolean hasActiveNotWorkingProfile() {
		try {
			Cursor cursor = db.query("profilers",
					COLUMNS,
					"is_active=1 AND working_now=0",
					null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst())
				{
					Logger.debug("ProfilersTbl", "hasActiveNotWorkingProfile true");
					return true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			Logger.exception("ProfilersTbl", "hasActiveNotWorkingProfile " + ex.getMessage(), ex);
		}
		Logger.debug("ProfilersTbl", "hasActiveNotWorkingProfile false");
		return false;
	}
}
