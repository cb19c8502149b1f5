package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.billing.model.KeywordBillingData;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class KeywordIaBillingTable {
    private static final String TAG = "KeywordIaBillingTbl";
    private SQLiteDatabase db;

    /**
     * Every full-row query passes this array, so each cursor handed to KeywordBillingData(Cursor)
     * has these columns in this order.
     */
    public static final String[] columns = {
            "_id",
            "sku",
            "parent_sku",
            "period",
            "count",
            "price",
            "active",
            "title",
            "price_description",
            "show_order",
            "period_description",
            "sku_type"};

    public static final String periodSelection    = "period" + "=?";
    public static final String idSelection        = "_id" + "=?";
    /**
     * Matches only the integer 1; toContentValues stores the active flag as 1 or 0.
     */
    public static final String activeSelection    = "active" + "=1";
    public static final String periodActiveSelection    = "period" + "=? AND "+
                                                    "active" + "=1";
    public static final String orderByIdAsc       = "_id" + " ASC";
    public static final String orderByShowOrder   = "show_order" + " ASC";
    /**
     * Rows whose sku is NULL are excluded too, since in SQL a NULL compared with != never holds.
     */
    public static final String skuNotEmpty   = "sku" + " != ''";

    /** sku of the product - item id */
    public static final String skuSelection    = "sku" + "=?";
    /** parent item sku */
    public static final String parentSkuSelection    = "parent_sku" + "=?";

    public KeywordIaBillingTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * _id is not written, so inserted rows get the database's id. The boolean active is bound as 1
     * or 0.
     */
    public static ContentValues toContentValues(KeywordBillingData item) {
        ContentValues values = new ContentValues();

        values.put("sku", item.getSku());
        values.put("parent_sku", item.getParentSku());
        values.put("period", item.getPeriod());
        values.put("count", item.getCount());
        values.put("price", item.getPrice());
        values.put("active", item.isActive());
        values.put("title", item.getTitle());
        values.put("price_description", item.getPriceDesc());
        values.put("show_order", item.getShowOrder());
        values.put("period_description", item.getPeriodDesc());
        values.put("sku_type", item.getSkuType());

        return values;
    }

    /**
     * Inserts the built-in trial and bonus items and the default billing items.
     */
    public static void initDefaults(Context context, SQLiteDatabase db) {

        // All inserts run in one transaction, so an exception rolls back every row of the set.
        // SQLiteDatabase.insert reports a failed row as -1 without throwing, so that case commits
        // the rest. The insert order decides which row gets which _id: month trial, bonus 50,
        // bonus 10, week trial, then the defaults.
        KeywordBillingData[] keywordBillingData = BillingDefaults.getDefaultBillingItems(context);

        try {
            db.beginTransaction();

            KeywordBillingData trialKeywordBillingData = newTrialMonthItem();
            long billingTrialMonthId = db.insert("keywordiabilling", null, KeywordIaBillingTable.toContentValues(trialKeywordBillingData));
            if (Logger.enabled) Logger.debug(TAG, "Insert build in one month free trial data billing id="+
                    billingTrialMonthId + " " + trialKeywordBillingData.toString());

            long inviteBonusItem50 = db.insert("keywordiabilling", null, KeywordIaBillingTable.toContentValues(newBonusItem50()));
            if (Logger.enabled) Logger.debug(TAG, "insert invite bonus billing data billing id="+inviteBonusItem50);

            long inviteBonusItem10 = db.insert("keywordiabilling", null, KeywordIaBillingTable.toContentValues(newBonusItem10()));
            if (Logger.enabled) Logger.debug(TAG, "insert invite bonus billing data billing id="+inviteBonusItem10);

            KeywordBillingData trialWeekKeywordBillingData = newTrialWeekItem();
            long billingTrialWeekId = db.insert("keywordiabilling", null, KeywordIaBillingTable.toContentValues(trialWeekKeywordBillingData));
            if (Logger.enabled) Logger.debug(TAG, "Insert build in one week free trial data V2 billing id="+
                    billingTrialWeekId + " " + trialWeekKeywordBillingData.toString());


            for(int i = 0; i < keywordBillingData.length; i++) {
                KeywordBillingData billingData = keywordBillingData[i];
                long billingId = db.insert("keywordiabilling", null, KeywordIaBillingTable.toContentValues(billingData));
                if (Logger.enabled) Logger.debug(TAG, "insert keyword billing id="+billingId+" "+ billingData.toString());
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "Init Default Statuses exception : " + e.toString(), e);
        } finally {
            db.endTransaction();
        }

        // Runs after endTransaction, so it shows the committed state, or the old table after a
        // rollback.
        DbHandler.printTableData(db, "keywordiabilling");
    }

    /**
     * Fills the given lists with the stored sku ids:
     * inapps gets the in-app skus,
     * subs gets the subscription skus
     */
    public void fillSkuTypeLists(List<String> inapps, List<String> subs) {
        // Appends to the given lists without clearing them. Rows with an empty or null sku, or a
        // type other than "inapp" or "subs", are skipped. An exception leaves the lists holding
        // whatever was added before it.
        if (Logger.enabled) Logger.debug(TAG, "getSkuList");

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "keywordiabilling",  // The table to query
                    new String[] {"sku_type", "sku"},   // The array of columns to return (pass null to get all)
                    null,             // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            if (cursor != null) {
                while(cursor.moveToNext()) {
                    String skuType = cursor.getString(0);
                    String skuId = cursor.getString(1);
                    if (!TextUtils.isEmpty(skuId)) {
                        if ("inapp".equals(skuType)) {
                            inapps.add(skuId);
                        }
                        else if ("subs".equals(skuType)) {
                            subs.add(skuId);
                        }
                    }
                }

                if (Logger.enabled) Logger.debug(TAG, "getSkuList return inaps "+inapps.toString()+" subs "+subs.toString());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error getMenu", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns null when no row has this id or the read fails.
     */
    public KeywordBillingData getBillingDataById(int billingDataId) {
        if (Logger.enabled) Logger.debug(TAG, "getKeywordBillingDataById id="+billingDataId);

        Cursor cursor = null;

        try {
            String[] selectionArgs = {String.valueOf(billingDataId)};
            cursor = db.query(
                    "keywordiabilling",  // The table to query
                    columns,             // The array of columns to return
                    idSelection,          // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            if (cursor != null && cursor.moveToFirst()) {
                KeywordBillingData billingData = new KeywordBillingData(cursor);
                return billingData;
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "Error getStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the first matching row. No sort order is given, so if several rows share a sku,
     * which one comes back is not fixed. Returns null when none match or on error.
     */
    public KeywordBillingData getBySku(String sku) {
        if (Logger.enabled) Logger.debug(TAG, "getKeywordBillingDataBySku sku="+sku);

        Cursor cursor = null;

        try {
            String[] selectionArgs = {sku};
            cursor = db.query(
                    "keywordiabilling",  // The table to query
                    columns,             // The array of columns to return
                    skuSelection,          // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            if (cursor != null && cursor.moveToFirst()) {
                KeywordBillingData billingData = new KeywordBillingData(cursor);
                return billingData;
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "Error getStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Never returns null. The result is sorted by show_order, is empty on error, and may be
     * partial if reading fails midway.
     */
    public ArrayList<KeywordBillingData> activeBillingList() {
        Logger.debug(TAG, "getAllActiveKeywordBillingData");

        ArrayList<KeywordBillingData> billingDataList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String[] selectionArgs = {};
            cursor = db.query(
                    "keywordiabilling",  // The table to query
                    columns,             // The array of columns to return
                    activeSelection,          // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    orderByShowOrder         // The sort order
            );

            while (cursor != null && cursor.moveToNext()) {
                KeywordBillingData billingData = new KeywordBillingData(cursor);
                billingDataList.add(billingData);
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "Error getStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return billingDataList;
    }

    /**
     * Returns null when no row has a non-empty sku, or when the query throws before any row is
     * read. Rows come in no fixed order.
     */
    public ArrayList<KeywordBillingData> getKeywordBillingData() {
        Cursor cursor = null;
        ArrayList<KeywordBillingData> billingDataList = null;

        try {
            cursor = db.query(
                    "keywordiabilling",  // The table to query
                    columns,             // The array of columns to return
                    skuNotEmpty,          // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                billingDataList = new ArrayList<KeywordBillingData>(cursor.getCount());
                if (Logger.enabled) Logger.debug(TAG, "getKeywordBillingDataList count="+cursor.getCount());

                while(cursor.moveToNext()) {
                    KeywordBillingData billingData = new KeywordBillingData(cursor);
                    billingDataList.add(billingData);
                }
                return billingDataList;
            }
        } catch (Exception e) {
            // errors are ignored; whatever was read so far is returned
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return billingDataList;
    }

    public String getUsualSku(String parentSku) {

        // String.valueOf turns a null parentSku into the text "null", so the lookup matches that
        // literal instead of throwing.
        String[] selectionArgs = {String.valueOf(parentSku)};

        Logger.debug(TAG, "getSkuByParentSku parentSku="+parentSku);

        DbHandler.printTableData(db, "keywordiabilling");

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "keywordiabilling",  // The table to query
                    new String[] {"sku"},             // The array of columns to return
                    parentSkuSelection,          // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            if (cursor != null && cursor.moveToFirst()) {
                String sku = cursor.getString(0);
                Logger.debug(TAG, "getSkuByParentSku sku="+sku);

                return sku;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getSkuByParentSku exception "+e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        Logger.debug(TAG, "getSkuByParentSku sku not found");

        return null;
    }

    public boolean isSkuPurchased(String sku) {

        // As in getUsualSku, a null sku becomes the text "null". Any value other than 1, a
        // missing row or an error all return false.
        String[] selectionArgs = {String.valueOf(sku)};
        String[] columns = {"active"};

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "keywordiabilling",  // The table to query
                    columns,             // The array of columns to return
                    skuSelection,          // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            if (cursor != null && cursor.moveToFirst()) {
                int active = cursor.getInt(0);

                boolean isActive = active == 1;

                if (Logger.enabled) Logger.debug(TAG, "isBillingActive sku="+sku+" isActive="+isActive);

                return isActive;
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.error(TAG, "isBillingActive Exception "+e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (Logger.enabled) Logger.debug(TAG, "isBillingActive FALSE for sku="+sku);

        return false;
    }

    /**
     * Unlike the read methods, exceptions from update are not caught here and reach the caller. A
     * count of 0 means no row had this id and is only logged.
     */
    public void setActiveStateById(int billingId, boolean isActive) {
        String[] selectionArgs = {String.valueOf(billingId)};
        ContentValues values = new ContentValues();
        values.put("active", isActive);

        int count = db.update(
                "keywordiabilling",
                values,
                idSelection,
                selectionArgs);

        if (Logger.enabled) Logger.debug(TAG, "setBillingActive billing_id="+billingId+" isActive="+isActive+" updated rows="+count);
    }

    /**
     * Updates every row carrying this sku, not just the first.
     */
    public void setActiveStateBySku(String sku, boolean isActive) {
        String[] selectionArgs = {sku};
        ContentValues values = new ContentValues();
        values.put("active", isActive);

        int count = db.update(
                "keywordiabilling",
                values,
                skuSelection,
                selectionArgs);

        if (Logger.enabled) Logger.debug(TAG, "setBillingActive sku="+sku+" isActive="+isActive+" updated rows="+count);
    }


    // one month trial free data
    private static KeywordBillingData newTrialMonthItem() {
        // The two trial items differ only in the twelfth constructor argument. The bonus items
        // differ from them and from each other only in the sixth argument: 2, 10 or 50.
        KeywordBillingData billingData = new KeywordBillingData(-1, -1, "", "", 1,
                2, "", false, "", "", -1, "", "");

        return billingData;
    }

    // one week trial free data
    private static KeywordBillingData newTrialWeekItem() {
        KeywordBillingData billingData = new KeywordBillingData(-1, -1, "", "", 1,
                2, "", false, "", "", -1, "buildin_period_desc", "");

        return billingData;
    }

    private static KeywordBillingData newBonusItem10() {
        KeywordBillingData billingData = new KeywordBillingData(-1, -1, "", "", 1,
                10, "", false, "", "", -1, "", "");

        return billingData;
    }

    private static KeywordBillingData newBonusItem50() {
        KeywordBillingData billingData = new KeywordBillingData(-1, -1, "", "", 1,
                50, "", false, "", "", -1, "", "");

        return billingData;
    }
}
