/*
 * Creates and migrates the app's SQLite database through the platform SQLiteOpenHelper callbacks.
 * onCreate builds every table at the current schema, mixing literal SQL with CREATE strings held
 * by the table classes, then seeds default rows through initDefaultData and starts a menu update.
 * onUpgrade runs a chain of step methods, each gated by the stored old version and each wrapped in
 * its own try/catch, so a failing step is logged and the chain goes on. Seeding and upgrade steps
 * read resources, settings and app services through the Context captured at construction.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.AlarmRestartReceiver;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import logging.Logger;
import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;

import java.util.ArrayList;

public class DbOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "autoresponses.db";
    /**
     * Raising this number makes the platform call onUpgrade on existing installs, so a new step
     * needs a matching oldVersion guard there; fresh installs skip onUpgrade, so onCreate must
     * already build the new schema.
     */
    public static final int DATABASE_VERSION = 54;

    private final Context context;

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Loaded here because onCreate and initDefaultData consult AppConfig.hasKeywords, and the
        // platform defers those callbacks until the database is first opened, by which time this
        // state is in place.
        AppConfig.loadAppProperties(context);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table messages(_id integer primary key autoincrement, _type integer, _message text not null, _statusId integer );");
        db.execSQL("create table status_types(id integer primary key, name text not null);");
        // Fresh installs get this full column set, while older databases reach it through the
        // ALTER TABLE steps below, so both must end with the same columns; every respond flag
        // defaults to 0 except calls and SMS, which default to 1.
        db.execSQL("create table statuses(id integer primary key autoincrement, type integer, name text not null, message_id integer, is_default boolean NOT NULL,send_opt_in boolean NOT NULL default 0,add_legal_text boolean NOT NULL default 0,add_privacy_policy boolean NOT NULL default 0,add_signature boolean NOT NULL default 0,add_opt_out boolean NOT NULL default 0,subscription_id integer, keywords varchar(202), is_keyword_part_of_sentence boolean NOT NULL default 0, visible boolean NOT NULL default 1,respond_to_calls boolean NOT NULL default 1, respond_to_sms boolean NOT NULL default 1, respond_to_whatsapp boolean NOT NULL default 0, respond_to_whatsapp_business boolean NOT NULL default 0, respond_to_facebook boolean NOT NULL default 0, respond_to_google_voice boolean NOT NULL default 0, respond_to_hangouts boolean NOT NULL default 0, respond_to_instagram boolean NOT NULL default 0, respond_to_telegram boolean NOT NULL default 0, respond_to_linkedin boolean NOT NULL default 0, respond_to_viber boolean NOT NULL default 0, respond_to_skype boolean NOT NULL default 0, respond_to_line boolean NOT NULL default 0, respond_to_kakao_talk boolean NOT NULL default 0, respond_to_signal boolean NOT NULL default 0, respond_to_discord boolean NOT NULL default 0, respond_to_ms_teams boolean NOT NULL default 0 );");
        // bluetooth_devices is the column that upgradeToVersion49 adds for older databases.
        db.execSQL("create table profilers(_id integer primary key autoincrement, status_id integer, status_type integer, is_active boolean, working_now boolean, start_time varchar(8), end_time varchar(8), start_date varchar(16), end_date varchar(16), need_alarm boolean, is_repeat boolean, repeat_0 boolean,repeat_1 boolean,repeat_2 boolean,repeat_3 boolean,repeat_4 boolean,repeat_5 boolean,repeat_6 boolean,repeat_monthly boolean,repeat_yearly boolean,is_default boolean,last_run_id integer default 0 , sender_type integer,is_temporary boolean NOT NULL default 0 , bluetooth_devices varchar(120) );");
        db.execSQL(ContactListV2Table.CREATE_TABLE_SQL);
        db.execSQL(BlockListTable.CREATE_TABLE);
        db.execSQL("create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );");
        db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");
        db.execSQL("create table attachments(id integer primary key autoincrement, message_id integer, type integer, file_name varchar(80), url varchar(300));");
        db.execSQL("create table sending_mms_v2(_id integer primary key autoincrement, profile_id integer, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30), run_id long default 0, sending_time long,status_name text, status_type integer, is_test_message boolean NOT NULL default 0, keywords varchar(202), display_name varchar(80),contact_bitmap BLOB );");
        db.execSQL(IaBillingTable.CREATE_TABLE);
        db.execSQL(GeneralSubscriptionTable.CREATE_TABLE_SQL);
        db.execSQL(MessagesTable.CREATE_TABLE);
        // The two keyword billing tables exist only when the app config reports keyword support;
        // initDefaultData checks the same flag before seeding them, so the two checks must stay in
        // step.
        if (AppConfig.hasKeywords(context)) {
            db.execSQL("create table keywordiabilling(_id integer primary key autoincrement, sku varchar(50), parent_sku varchar(50), period integer, count integer, price varchar(16), active boolean,title varchar(30),price_description varchar(30),show_order integer, period_description varchar(30), sku_type varchar(10) );");
            db.execSQL("create table keywordsubscriptions(_id integer primary key autoincrement, billing_id integer, expiration_time long );");
        }
        db.execSQL("create table logs(date long, logs text );");
        db.execSQL("create table sentToNumbers(_id integer primary key autoincrement, profile_id integer,key varchar(250), time long );");
        db.execSQL("create table currentWorkingProfile(_id integer, current_profile_id integer );");
        db.execSQL("create table activeProfilesNextTimes(_id integer primary key autoincrement, time_on long, time_off long, current_profile_id integer, repeated boolean );");

        Logger.debug("DbOpenHelper", "End creating DB. Default data initializing...");

        // Runs inside the same onCreate call, so inside the platform's create transaction, and
        // only after every table above exists, since seeding only inserts rows.
        initDefaultData(db);
        Logger.debug("DbOpenHelper", "End DB initializing.");

        // Started last, after the default menu rows have been written.
        DynamicMenuService.startMenuUpdate(context, 1);
    }

    /**
     * Only inserts rows and creates no tables, so the database passed in must already hold the
     * full schema. The keyword seeding and the saved start time happen only when keyword support
     * is on.
     */
    public void initDefaultData(SQLiteDatabase db) {
        DbHandler.initDefaultData(context, db);
        MenuCategoryTbl.initDefaultCategories(context, db);
        MenuTable.insertDefaults(context, db);
        ProfilesTable.insertDefaultProfile(db, 1L);
        IaBillingTable.insertDefaultBillingItems(context, db);
        GeneralSubscriptionTable.insertDefaultStatuses(context, db);

        if (AppConfig.hasKeywords(context)) {
            KeywordIaBillingTable.initDefaults(context, db);
            KeywordSubscriptionsTbl.addBuildInSubscription(db);

            SettingsHandler settings = SettingsHandler.getInstance(context);
            // The timestamp records the moment seeding ran, not a later app start.
            settings.saveLong("build_in_keywords_start_time", System.currentTimeMillis(), true);

            if (Logger.enabled)
                Logger.debug("DbOpenHelper", "save BUILD_IN_KEYWORDS_START_TIME=" + System.currentTimeMillis());
        }
    }

    /**
     * Each guard tests the stored oldVersion, so a database several versions behind runs every
     * later step in ascending order; for example oldVersion 47 skips the 40 and 47 steps and runs
     * 48, 49, 51, 52 and 54. A step that throws logs the error itself, so the steps after it still
     * run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Logger.enabled)
            Logger.debug("DbOpenHelper", "onUpgrade oldVersion " + oldVersion + " newVersion " + newVersion);

        if (oldVersion < 40)
            upgradeToVersion40(db);

        if (oldVersion < 47)
            upgradeToVersion47(db);

        if (oldVersion < 48)
            upgradeToVersion48(db);

        if (oldVersion < 49)
            upgradeToVersion49(db);

        if (oldVersion < 51)
            upgradeToVersion51(db);

        if (oldVersion < 52)
            upgradeToVersion52(db);

        if (oldVersion < 54)
            upgradeToVersion54(db);

        Logger.debug("DbOpenHelper", "onUpgrade done.");
        // Sent once after the whole chain, whether or not single steps logged errors.
        AlarmRestartReceiver.sendUpgradeEvent(context);
    }

    /**
     * Drops and rebuilds both menu tables, losing their rows, then reseeds categories and default
     * menu items; the CREATE statements must match those in onCreate. A DROP on a missing table
     * throws, which ends the calling step at its catch and skips the rest of that step.
     */
    private void recreateMenuTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE dynamic_menu");
        db.execSQL("DROP TABLE menu");
        db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");
        db.execSQL("create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );");
        MenuCategoryTbl.initDefaultCategories(context, db);
        MenuTable.insertDefaults(context, db);
        Logger.debug("DbOpenHelper", "Recreate menu tables.");
    }

    private void upgradeToVersion40(SQLiteDatabase db) {
        Logger.debug("DbOpenHelper", "DB upgrade to version 40 start.");
        try {
            // Without IF NOT EXISTS, an existing table throws here and the timer setup below is
            // skipped, with the error only logged.
            db.execSQL("create table activeProfilesNextTimes(_id integer primary key autoincrement, time_on long, time_off long, current_profile_id integer, repeated boolean );");
            db.execSQL("create table currentWorkingProfile(_id integer, current_profile_id integer );");

            CallsAutoresponderApplication application = CallsAutoresponderApplication.getInstance(context);
            application.initProfileTimers(context);
        } catch (Exception e) {
            Logger.error("DbOpenHelper", "Error upgrade DB to version 40 : " + e.getMessage());
        }
        Logger.debug("DbOpenHelper", "DB upgrade to version 40 end.");
    }

    private void upgradeToVersion47(SQLiteDatabase db) {
        Logger.debug("DbOpenHelper", "DB upgrade to version 47 start.");
        try {
            // Each ALTER adds one respond flag with default 0, so existing statuses do not respond
            // on the new channels; the ALTERs and the menu rebuild share one try, so if the first
            // ALTER throws, the rest of the step is skipped.
            db.execSQL("ALTER TABLE statuses ADD respond_to_signal boolean NOT NULL default 0");
            db.execSQL("ALTER TABLE statuses ADD respond_to_discord boolean NOT NULL default 0");

            recreateMenuTables(db);
        } catch (Exception e) {
            Logger.error("DbOpenHelper", "Error upgrade DB to version 47 : " + e.getMessage());
        }
        Logger.debug("DbOpenHelper", "DB upgrade to version 47 end.");
    }

    private void upgradeToVersion48(SQLiteDatabase db) {
        Logger.debug("DbOpenHelper", "DB upgrade to version 48 start.");
        try {
            // The table is rebuilt rather than altered, so any existing rows are replaced by the
            // defaults from KeywordIaBillingTable.initDefaults.
            db.execSQL("DROP TABLE keywordiabilling");
            db.execSQL("create table keywordiabilling(_id integer primary key autoincrement, sku varchar(50), parent_sku varchar(50), period integer, count integer, price varchar(16), active boolean,title varchar(30),price_description varchar(30),show_order integer, period_description varchar(30), sku_type varchar(10) );");
            KeywordIaBillingTable.initDefaults(context, db);
        } catch (Exception e) {
            Logger.error("DbOpenHelper", "Error upgrade DB to version 48 : " + e.getMessage());
        }
        Logger.debug("DbOpenHelper", "DB upgrade to version 48 end.");
    }

    private void upgradeToVersion49(SQLiteDatabase db) {
        Logger.debug("DbOpenHelper", "DB upgrade to version 49 start.");
        try {
            // Added without a default, so existing profiles get NULL in bluetooth_devices.
            db.execSQL("ALTER TABLE profilers ADD bluetooth_devices varchar(120)");

        } catch (Exception e) {
            Logger.error("DbOpenHelper", "Error upgrade DB to version 49 : " + e.getMessage());
        }
        Logger.debug("DbOpenHelper", "DB upgrade to version 49 end.");
    }

    private void upgradeToVersion51(SQLiteDatabase db) {
        Logger.debug("DbOpenHelper", "DB upgrade to version 51 start.");
        try {
            recreateMenuTables(db);
        } catch (Exception e) {
            Logger.error("DbOpenHelper", "Error upgrade DB to version 51 : " + e.getMessage());
        }
        Logger.debug("DbOpenHelper", "DB upgrade to version 51 end.");
    }

    private void upgradeToVersion52(SQLiteDatabase db) {
        Logger.debug("DbOpenHelper", "DB upgrade to version 52 start.");
        try {
            // This step changes no tables: it reads all profile ids and calls saveToPreferences
            // once per id on one shared helper. An exception on one id stops the loop, leaving
            // later ids unprocessed.
            SharedPreferenceData preferenceData = new SharedPreferenceData(context, -1);
            ArrayList<Integer> profileIds = ProfilesTable.getAllProfileIds(db);
            for (Integer profileId : profileIds)
                preferenceData.saveToPreferences(context, profileId);
        } catch (Exception e) {
            Logger.error("DbOpenHelper", "Error upgrade DB to version 52 : " + e.getMessage());
        }
        Logger.debug("DbOpenHelper", "DB upgrade to version 52 end.");
    }

    private void upgradeToVersion54(SQLiteDatabase db) {
        Logger.debug("DbOpenHelper", "DB upgrade to version 54 start.");
        try {
            // Same pattern as the 47 step: add the new flag, then rebuild the menu tables.
            db.execSQL("ALTER TABLE statuses ADD respond_to_ms_teams boolean NOT NULL default 0");

            recreateMenuTables(db);
        } catch (Exception e) {
            Logger.error("DbOpenHelper", "Error upgrade DB to version 54 : " + e.getMessage());
        }
        Logger.debug("DbOpenHelper", "DB upgrade to version 54 end.");
    }
}
