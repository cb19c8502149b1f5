/*
 * Keeps one row per purchased keyword billing id, holding an expiration time in milliseconds, and
 * reads those rows back joined with the keywordiabilling table. The instance writers go through
 * addSubscriptionIfNotExist, which inserts only when isSubscriptionExist finds no row for the
 * billing id. The static insertSubscription, used by addBuildInSubscription, skips that check.
 * Readers either use the join (getAll, getKeywordCount) or scan only this table's expiration
 * column (getExpirationDate, isQueryDue). The static helpers take a database argument and need no
 * instance, while the instance methods share the database passed to the constructor.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import app.billing.model.AppConfig;
import app.billing.model.KeywordBillingData;
import logging.Logger;

import java.util.ArrayList;
import java.util.Date;

public class KeywordSubscriptionsTbl {
	private static final String TAG = "KeywordSubscriptionsTbl";
	private static final String TBL_NAME = "keywordsubscriptions";
	private static final String COL_ID = "_id";
	private static final String COL_BILLING_ID = "billing_id";
	private static final String COL_EXPIRATION_TIME = "expiration_time";

	/**
	 * Adds up the keyword count of every billing row joined to a subscription; because this is an
	 * inner join, a subscription whose billing id has no keywordiabilling row adds nothing.
	 */
	private static final String SUM_COUNT_QUERY = new StringBuilder()
			.append("SELECT SUM(")
			.append("keywordiabilling").append(".").append("count")
			.append(") FROM ").append(TBL_NAME)
			.append(" INNER JOIN ").append("keywordiabilling")
			.append(" ON ")
			.append(TBL_NAME).append(".").append(COL_BILLING_ID)
			.append("=").append("keywordiabilling").append(".").append("_id")
			.toString();
	/**
	 * This is a table expression, not a full statement: getAll passes it as the table argument of
	 * query so it can select columns from both tables. The left join keeps subscriptions that have
	 * no matching billing row.
	 */
	private static final String JOIN_QUERY = new StringBuilder()
									.append(TBL_NAME)
									//LEFT join
									.append(" LEFT JOIN ")
									.append("keywordiabilling")
									.append(" ON ")
									.append(TBL_NAME).append(".").append(COL_BILLING_ID)
									.append(" = ")
									.append("keywordiabilling").append(".").append("_id")
									.toString();
	/**
	 * Projection for lookups by billing id; updateExpiration relies on index 0 being the row id.
	 */
	public static final String[] COLUMNS = new String[] { COL_ID, COL_BILLING_ID };
	private SQLiteDatabase database;

	public KeywordSubscriptionsTbl(SQLiteDatabase dataBase) {
		this.database = dataBase;
	}

	/**
	 * Inserts billing id 1 with an expiration 604800000 ms, which is seven days, after now. It
	 * does not look for an existing row, so calling it twice gives two rows for billing id 1.
	 */
	public static boolean addBuildInSubscription(SQLiteDatabase databases) {
		Logger.debug(TAG, "addBuildInKeywordSubscription");
		return insertSubscription(databases, 1, System.currentTimeMillis() + 604800000L);
	}
	
	private static boolean insertSubscription(SQLiteDatabase databases, int readyBillingId, long expireMillis) {
		ContentValues values = new ContentValues();
		values.put(COL_BILLING_ID, readyBillingId);
		values.put(COL_EXPIRATION_TIME, expireMillis);
		long id = databases.insert(TBL_NAME, null, values);
		Logger.debug(TAG, "addBuildInKeywordSubscription billingId="+readyBillingId+" row ID="+id);
		// SQLiteDatabase.insert returns -1 on failure, so any row id of zero or more counts as
		// success.
		return id > -1;
	}
	
	/**
	 * Column indexes must match the projection order in getAll: id, billing id,
	 * sku, count, period, description, expiration.
	 */
	private KeywordBillingData readSubscription(Cursor cursor) {
		KeywordBillingData data = new KeywordBillingData();
		data.setRecordId(cursor.getInt(0));
		data.setBillingId(cursor.getInt(1));
		data.setSku(cursor.getString(2));
		data.setCount(cursor.getInt(3));
		data.setPeriod(cursor.getInt(4));
		data.setPeriodDesc(cursor.getString(5));
		data.setTimestamp(cursor.getLong(6));
		return data;
	}

	/**
	 * Errors are logged and reported as not existing, so a caller that inserts on false can still
	 * add a row after a failed lookup.
	 */
	private boolean isSubscriptionExist(int billingId) {
		Cursor cursor = null;
		boolean isExist = false;
		try {
			cursor = database.query(TBL_NAME, COLUMNS, COL_BILLING_ID + "=?", new String[] { String.valueOf(billingId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				isExist = true;
			}
		} catch (Exception e) {
			Logger.error(TAG, "isKeywordSubscriptionExist Exception "+e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (Logger.enabled) {
			Logger.debug(TAG, "isKeywordSubscriptionExist billingId=" + billingId + " isExist=" + isExist);
		}
		return isExist;
	}
	
	public int addSubscriptionIfNotExist(int billingId, long expireMillis) {
		Logger.debug(TAG, "addSubscriptionIfNotExist billingId="+billingId);
		if (!isSubscriptionExist(billingId)) {
			ContentValues values = new ContentValues();
			values.put(COL_BILLING_ID, billingId);
			values.put(COL_EXPIRATION_TIME, expireMillis);
			long id = database.insert(TBL_NAME, null, values);
			if (Logger.enabled) {
				Logger.debug(TAG, "addRow billingId=" + billingId + " id=" + id);
			}
			// The new row id is narrowed to int; a failed insert also returns -1 here, the same
			// value as an existing row.
			return (int) id;
		}
		// -1 tells updateExpiration that a row was already there, so it falls through to an
		// update.
		return -1;
	}
	
	/**
	 * Sets the expiration of the billing id's subscription, adding the row when there is none.
	 * Returns the row id, or -1 when it cannot be found.
	 */
	public long updateExpiration(int billingId, long expireMillis) {
		int addedId = addSubscriptionIfNotExist(billingId, expireMillis);
		if (addedId > -1) {
			return addedId;
		}
		String[] args = new String[] { String.valueOf(billingId) };
		ContentValues values = new ContentValues();
		values.put(COL_EXPIRATION_TIME, expireMillis);
		// The update reports only a count, so the row id is read back with a second query. If the
		// earlier insert failed and no row exists, nothing is updated and the query yields -1.
		database.update(TBL_NAME, values, COL_BILLING_ID + "=?", args);
		try (Cursor cursor = database.query(TBL_NAME, COLUMNS, COL_BILLING_ID + "=?", args, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		}
	}

	public void deleteSubscription(int billingId) {
		// Removes every row with this billing id, including duplicates added by
		// addBuildInSubscription; count is the number deleted.
		int count = database.delete(TBL_NAME, COL_BILLING_ID + "=?", new String[] { String.valueOf(billingId) });
		if (Logger.enabled) {
			Logger.debug(TAG, "deleteSubscription billingId=" + billingId + " count=" + count);
		}
	}
	
	public ArrayList<KeywordBillingData> getAll() {
		final String[] COLUMNS = new String[] { 
				 TBL_NAME+"."+COL_ID
				,TBL_NAME+"."+COL_BILLING_ID
				,"keywordiabilling.sku"
				,"keywordiabilling.count"
				,"keywordiabilling.period"
				,"keywordiabilling.period_description"
				,TBL_NAME+"."+COL_EXPIRATION_TIME };
		// Dumps both tables to the debug log before reading, but only when the app context has
		// keywords.
		if (AppConfig.hasKeywords(CallsAutoresponderApplication.getAppContext())) {
			Logger.debug(TAG, "\n #### start print tables ");
			DbHandler.printTableData(database, TBL_NAME);
			DbHandler.printTableData(database, "keywordiabilling");
			Logger.debug(TAG, "#### end print tables\n");
		}
		ArrayList<KeywordBillingData> list = new ArrayList<KeywordBillingData>();
		Cursor cursor = null;
		try {
			// The first argument asks for distinct rows, and ordering by row id descending puts
			// the newest subscription first. Through the left join, an unmatched billing row
			// yields null strings and zero numbers in readSubscription.
			cursor = database.query(true, JOIN_QUERY, COLUMNS, null, null, null, null, TBL_NAME+"."+COL_ID+" desc", null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					KeywordBillingData data = readSubscription(cursor);
					Logger.debug(TAG, "getCurrentSubscriptions next subscription "+data.toString());
					list.add(data);

				} while (cursor.moveToNext());
				Logger.debug(TAG, "getCurrentSubscriptions list size="+list.size());
			}
		} catch (Exception e) {
			Logger.error(TAG, "getCurrentSubscriptions Exception "+e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public int getKeywordCount() {
		Cursor cursor = null;
		int count2 = 0;
		try {
			cursor = database.rawQuery(SUM_COUNT_QUERY, null);
			if (cursor != null && cursor.moveToFirst()) {
				long count = cursor.getLong(0);
				if (Logger.enabled) {
					Logger.debug(TAG, "getKeywordCount count=" + count);
				}
				// Clamps the sum to int range: a total of 3000000000 becomes 2147483647, while
				// smaller sums pass unchanged.
				count2 = (int) (count > Integer.MAX_VALUE ? Integer.MAX_VALUE : count);
			}
		} catch (Exception ignore) {
			if (Logger.enabled) {
				Logger.error(TAG, "getKeywordCount Exception "+ignore.getMessage(), ignore);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count2;
	}

	public long getExpirationDate() {
		Cursor cursor = null;
		try {
			// Descending order makes the first row the latest expiration; 0 comes back when the
			// table is empty or the query fails.
			cursor = database.query(TBL_NAME, new String[] { COL_EXPIRATION_TIME }, null, null, null, null, COL_EXPIRATION_TIME + " desc");
			if (cursor != null && cursor.moveToFirst()) {
				long time = cursor.getLong(0);
				Logger.debug(TAG, "getLatestExpirationTime "+time);
				return time;
			}
		} catch (Exception e) {
			Logger.error(TAG, "getLatestExpirationTime Exception "+e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.debug(TAG, "getLatestExpirationTime NOT FOUND");
		return 0;
	}
	
	/**
	 * Returns true as soon as one row has an expiration strictly before currentTime, so a row
	 * stored with expiration 0 matches for any positive time.
	 */
	public boolean isQueryDue(long currentTime) {
		Cursor cursor = null;
		try {
			// currentTime is a long concatenated straight into the SQL, so no argument binding is
			// used.
			String where = COL_EXPIRATION_TIME + "<" + currentTime;
			cursor = database.query(TBL_NAME, COLUMNS, where, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				Logger.debug(TAG, "hasExpiredSubscriptions TRUE for "+new Date(currentTime).toString());
				return true;
			}
		} catch (Exception e) {
			Logger.error(TAG, "hasExpiredSubscriptions Exception "+e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	public void updateBillingData(ArrayList<KeywordBillingData> purshasedDataList) {
		if (purshasedDataList == null || purshasedDataList.size() == 0) {
			if (Logger.enabled) {
				Logger.debug(TAG, "refreshExisting purshasedDataList is Empty. Return.");
			}
			return;
		}
		if (Logger.enabled) {
			Logger.debug(TAG, "refreshExisting size="+purshasedDataList.size());
		}
		try {
			// All adds and deletes for the list commit together. An exception skips
			// setTransactionSuccessful, so endTransaction rolls every change back.
			database.beginTransaction();
			for(KeywordBillingData data: purshasedDataList) {
				if (data.isPurchased()) {
					// Adds a row with expiration 0 only when none exists; an existing row keeps
					// its expiration.
					markPurchased(data.getBillingId());
				} else {
					// An entry not marked as purchased removes its subscription row.
					deleteSubscription(data.getBillingId());
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			if (Logger.enabled) {
				Logger.error(TAG, "refreshExisting Exception="+e.getMessage(), e);
			}
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Stores expiration 0, which isQueryDue treats as already past.
	 */
	public void markPurchased(int buildInBillingId) {
		addSubscriptionIfNotExist(buildInBillingId, 0); 
	}
}
