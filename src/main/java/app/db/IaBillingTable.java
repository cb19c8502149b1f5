/*
 * Maps in-app billing feature names to comma-separated app-constant strings in the iabilling
 * table. insertDefaultBillingItems seeds one row per built-in feature; an instance bound to an
 * open database then resolves a feature's constants with getAppConstsByFeature and, through
 * getParentFeatures, finds every feature whose constants contain that feature's main constant.
 * Names match exactly, constants by substring.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import logging.Logger;
import app.billing.model.IaBillingData;

import java.util.ArrayList;

public class IaBillingTable {

    public static final String TABLE_BILLING = "iabilling";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_APP_CONSTS = "app_consts";


    /**
     * app_consts holds one or more constants joined by commas; each default row holds a single
     * constant.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_BILLING
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_NAME + " varchar(50), "
            + COLUMN_APP_CONSTS + " varchar(200) "
            + ");";

    private static final String[] COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_APP_CONSTS
    };

    private static final String[] APP_CONSTS_COLUMNS = new String[]{
            COLUMN_APP_CONSTS
    };

    private Context context;
    private SQLiteDatabase database;

    public IaBillingTable(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * Returns the first element with no comma. Callers pass the result of split(","), whose
     * elements never hold a comma, so this returns the first constant, or null for a null or empty
     * array.
     */
    private String findMainAppConst(String appConsts[]) {
        if (appConsts == null)
            return null;
        for (String appConst : appConsts) {
            if (!appConst.contains(","))
                return appConst;
        }
        return null;
    }


    /**
     * Finds every feature whose app_consts contains the main constant of findFeatureName, the
     * feature itself included: if feature A stores "x", the pattern "%x%" returns A and every row
     * whose constants contain x. Matching is by substring, so a constant inside a longer one also
     * matches, and LIKE treats _ as a one-character wildcard and ignores ASCII case. Returns an
     * empty list when the feature is unknown or has no constants, and null only when the query
     * throws.
     */
    public ArrayList<String> getParentFeatures(String findFeatureName) {

        Logger.debug("IaBillingTbl", "getAppFeatureArrayIfExist featureName=" + findFeatureName);

        ArrayList<String> names = new ArrayList<>();

        String[] appConsts = getAppConstsByFeature(findFeatureName);
        String mainAppConst = findMainAppConst(appConsts);
        Logger.debug("IaBillingTbl", "mainAppConst=" + mainAppConst);

        if (mainAppConst == null)
            return names;

        String where = COLUMN_APP_CONSTS + " LIKE ?";
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_BILLING, new String[]{COLUMN_NAME}, where,
                    new String[]{"%" + mainAppConst + "%"}, null, null, null);
            if (cursor == null)
                return names;

            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                Logger.debug("IaBillingTbl", "found feature " + name + " for " + mainAppConst);
                names.add(name);
            }
            return names;

        } catch (Exception e) {
            Logger.error("IaBillingTbl", "getAppFeatureArrayIfExist Exception=" + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Reads the first row named exactly featureName and splits its constants on commas, so a
     * stored "a,b" gives {"a", "b"}; returns null when no row matches, the value is null or empty,
     * or the query throws.
     */
    public String[] getAppConstsByFeature(String featureName) {

        Logger.debug("IaBillingTbl", "getAppConstsByIaBilling featureName=" + featureName);

        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_BILLING, APP_CONSTS_COLUMNS, COLUMN_NAME + "=?",
                    new String[]{featureName}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String appConsts = cursor.getString(0);
                if (TextUtils.isEmpty(appConsts))
                    return null;

                return appConsts.split(",");
            }

        } catch (Exception e) {
            if (Logger.enabled)
                Logger.error("IaBillingTbl", "getAppConstsByIaBilling Exception=" + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Columns are set only when present, so an empty name or null constants leave that column out
     * and the insert stores NULL there.
     */
    private static ContentValues buildContentValues(IaBillingData data) {
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(data.getName()))
            values.put(COLUMN_NAME, data.getName());
        if (data.getAppConsts() != null)
            values.put(COLUMN_APP_CONSTS, data.getAppConsts());

        return values;
    }

    /**
     * Each entry pairs a feature name with a single app constant.
     */
    private static ArrayList<IaBillingData> createDefaultBillingItems(Context context) {
        ArrayList<IaBillingData> billingDataArrayList = new ArrayList<>();
        billingDataArrayList.add(new IaBillingData("mms", "has_mms"));
        billingDataArrayList.add(new IaBillingData("alarm", "can_set_alarm"));
        billingDataArrayList.add(new IaBillingData("default.status", "has_default_status"));
        billingDataArrayList.add(new IaBillingData("tts", "read_sms"));
        billingDataArrayList.add(new IaBillingData("add.group", "can_add_group"));
        billingDataArrayList.add(new IaBillingData("remove.ads", "remove_ads"));
        billingDataArrayList.add(new IaBillingData("has.sender", "is_sender"));
        //responder in-app billing items
        billingDataArrayList.add(new IaBillingData("has.responder", "is_responder"));
        billingDataArrayList.add(new IaBillingData("has.whatsapp", "is_whatsapp_responder"));
        billingDataArrayList.add(new IaBillingData("has.whatsapp.business", "is_whatsapp_business_responder"));
        billingDataArrayList.add(new IaBillingData("has.facebook", "is_facebook_responder"));
        billingDataArrayList.add(new IaBillingData("has.google.voice", "is_google_voice"));
        billingDataArrayList.add(new IaBillingData("has.hangouts", "is_hangouts"));
        billingDataArrayList.add(new IaBillingData("has.instagram", "is_instagram"));
        billingDataArrayList.add(new IaBillingData("has.telegram", "is_telegram"));

        billingDataArrayList.add(new IaBillingData("has.linkedin", "is_linkedin"));
        billingDataArrayList.add(new IaBillingData("has.viber", "is_viber"));
        billingDataArrayList.add(new IaBillingData("has.skype", "is_skype"));
        billingDataArrayList.add(new IaBillingData("has.line", "is_line"));
        billingDataArrayList.add(new IaBillingData("has.kakaotalk", "is_kakao_talk"));
        billingDataArrayList.add(new IaBillingData("has.signal", "is_signal"));
        billingDataArrayList.add(new IaBillingData("has.discord", "is_discord"));
        billingDataArrayList.add(new IaBillingData("has.ms.teams", "is_ms_teams"));
        billingDataArrayList.add(new IaBillingData("sent.invite", "sent_invite"));
        return billingDataArrayList;
    }


    /**
     * The inserts share one transaction: an exception rolls back every row, while an insert that
     * returns -1 is only logged. Ids come from autoincrement, starting at 1 on a fresh table.
     */
    public static void insertDefaultBillingItems(Context context, SQLiteDatabase database) {
        ArrayList<IaBillingData> statusTypes = createDefaultBillingItems(context);
        try {
            database.beginTransaction();
            for (IaBillingData data : statusTypes) {
                long id = database.insert(TABLE_BILLING, null, buildContentValues(data));
                if (Logger.enabled)
                    Logger.debug("IaBillingTbl", "insert billing data id=" + id + " " + data.toString());
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.error("IaBillingTbl", "Init Default Statuses exception : " + e.toString(), e);
        } finally {
            database.endTransaction();
        }
    }
}
