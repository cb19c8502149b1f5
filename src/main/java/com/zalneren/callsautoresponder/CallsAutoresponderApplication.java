package com.zalneren.callsautoresponder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.mms.pdu.PduParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.screen.EditKeywordRespStatus;
import com.zalneren.callsautoresponder.screen.EditResponderStatus;
import com.zalneren.callsautoresponder.screen.EditSenderStatus;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMessage;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.screen.SetStatus;
import com.zalneren.callsautoresponder.screen.Settings;

import java.util.Locale;

import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;
import app.db.DbHandler;
import app.db.DbOpenHelper;
import app.util.LocaleHelper;
import logging.Logger;

/**
 * The application: process-wide contexts and preferences, the screen classes of this build, phone
 * number formatting, first-run and version bookkeeping, debug-log switches and the keyword trial.
 */
public class CallsAutoresponderApplication extends Application {
    /** Backups written by a version below this one use the older layout. */
    public static final int serializationVersion = 100;
    /** App type 11 checks the real notification-policy access. */
    private static final int APP_TYPE = 11;
    private static final long TRIAL_PERIOD = 7 * DateUtils.DAY_IN_MILLIS;

    private static CallsAutoresponderApplication instance;
    private static Context appContext;
    private static String language;

    private DbHandler dbHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        DbHandler.moveDatabaseToDeviceProtectedStorage(this);
        Logger.init(this);
        applyDarkMode(this);
        setDbHandler(DbHandler.getInstance(this));
        SettingsHandler settings = SettingsHandler.getInstance(this);
        AppConfig.trialActive = settings.getBoolean("trial_active", true);
        if (settings.getLong("install_time", 0) == 0) {
            long now = System.currentTimeMillis();
            settings.saveLong("install_time", now, false);
            settings.saveLong("end_of_sale_trial_time", now + TRIAL_PERIOD, true);
            UpdateReceiver.setTrialExpirationAlarm(this, TRIAL_PERIOD, 6);
        }
        int versionCode = getVersionCode(this);
        int storedVersion = settings.getInt("ver_code", -1);
        if (storedVersion != versionCode) {
            settings.saveBoolean("show_new_in_version", storedVersion != -1, false);
            settings.saveInt("ver_code", versionCode, true);
        }
    }

    public static CallsAutoresponderApplication getInstance() {
        return instance;
    }

    public static CallsAutoresponderApplication getInstance(Context context) {
        return (CallsAutoresponderApplication) context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** Device-protected storage (API 24+), where the database and the settings live. */
    public static Context getStorageContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return app.createDeviceProtectedStorageContext();
        }
        return app;
    }

    /** The default preferences (on the storage context) that the preference screens write. */
    public static SharedPreferences getAppPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(getStorageContext(context));
    }

    public static String getDbFilePath(Context context) {
        return getStorageContext(context).getDatabasePath(DbOpenHelper.DATABASE_NAME).getPath();
    }

    public static String getAppFolderName(Context context) {
        return "KeywordSmsAutoreply";
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static int getAppType() {
        return APP_TYPE;
    }

    /** 12: write settings through the API 23+ settings screen; 11: the legacy way. */
    public static int getWriteSettingsMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 12 : 11;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Logger.error("CallsAutoresponderApplication", "getPackageInfo " + e.getMessage(), e);
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getDeviceInfo(Context context) {
        return "manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT
                + " appVersion=" + getVersionName(context) + " language=" + Locale.getDefault().getLanguage();
    }

    // ---- screens of this build

    public static Class<?> getMainActivityClass(Context context) {
        boolean chooseLanguage = AppConfig.getLanguages().length > 1
                && getAppPreferences(context).getString("language_key", null) == null;
        return chooseLanguage ? getDefaultActivityClass(context) : MainActivity.class;
    }

    /** The screen where the language is chosen. */
    public static Class<?> getDefaultActivityClass(Context context) {
        return Settings.class;
    }

    /** The profiles screen: what a responder notification and the "activate" tile open. */
    public static Class<?> getResponderActivityClass(Context context) {
        return SetProfile.class;
    }

    public static String getStatusActivity(Context context) {
        return SetProfile.class.getName();
    }

    /** The schedule editor of a profile. */
    public static Class<?> getSetTimeActivityClass(Context context) {
        return SetStatus.class;
    }

    /** The status (reply template) editor for a status type: 1 responder, 2 sender, 3 keywords, 4 subscription. */
    public static Class<?> getEditStatusActivityClass(int statusType) {
        switch (statusType) {
            case 2:
                return EditSenderStatus.class;
            case 3:
                return EditKeywordRespStatus.class;
            case 4:
                return EditSubscriptionMessage.class;
            default:
                return EditResponderStatus.class;
        }
    }

    private static int[] getSupportedStatusTypes(Context context) {
        int[] types = new int[4];
        int count = 0;
        if (AppConfig.isResponderEnabled(context) || AppConfig.isWhatsappOnlyResponder(context)) types[count++] = 1;
        if (AppConfig.hasKeywords(context)) types[count++] = 3;
        if (AppConfig.isSenderEnabled(context)) types[count++] = 2;
        if (AppConfig.hasSubscription(context)) types[count++] = 4;
        int[] result = new int[count];
        System.arraycopy(types, 0, result, 0, count);
        return result;
    }

    public static boolean hasSingleStatusType(Context context) {
        return getSupportedStatusTypes(context).length == 1;
    }

    public static int getSingleStatusType(Context context) {
        int[] types = getSupportedStatusTypes(context);
        return types.length == 1 ? types[0] : -1;
    }

    /** Opens the main screen from any context; newTask clears the app's task first. */
    public static void openMainScreen(Context context, boolean newTask) {
        Intent intent = new Intent(context, getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | (newTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        context.startActivity(intent);
    }

    public static void openLanguageSelection(Context context, boolean newTask) {
        Intent intent = new Intent(context, getDefaultActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (newTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        context.startActivity(intent);
    }

    /** The first-start tutorial is over (the main screen had closed for it): back to the main screen. */
    public static void finishTutorial(Context context) {
        openMainScreen(context, false);
    }

    /** The licence was activated (the main screen had closed for the activation screen). */
    public static void onApplicationActivated(Context context) {
        openMainScreen(context, false);
    }

    // ---- language, theme, speech

    public static String getApplicationLanguage() {
        if (language == null && appContext != null) {
            language = getAppPreferences(appContext).getString("language_key", null);
        }
        return language;
    }

    public static void setLanguage(String chosenLanguage) {
        language = chosenLanguage;
        if (!TextUtils.isEmpty(chosenLanguage)) {
            LocaleHelper.setLocale(appContext, chosenLanguage);
        }
    }

    public static Locale getTtsLocale() {
        String lang = getApplicationLanguage();
        return TextUtils.isEmpty(lang) ? Locale.getDefault() : new Locale(lang);
    }

    public TextToSpeech createTextToSpeech(Context context, TextToSpeech.OnInitListener listener) {
        return new TextToSpeech(context, listener);
    }

    /** dark_mode_key: "1" light, "2" dark, anything else follows the system. */
    public static void applyDarkMode(Context context) {
        String mode = getAppPreferences(context).getString("dark_mode_key", "0");
        AppCompatDelegate.setDefaultNightMode("1".equals(mode) ? AppCompatDelegate.MODE_NIGHT_NO
                : "2".equals(mode) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // ---- phone numbers

    public static boolean isPhoneNumber(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return trimmed.matches("\\+?[0-9 ()\\-./]+") && trimmed.replaceAll("[^0-9]", "").length() >= 3;
    }

    private static String getDefaultRegion() {
        if (appContext != null) {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && !TextUtils.isEmpty(tm.getNetworkCountryIso())) {
                return tm.getNetworkCountryIso().toUpperCase(Locale.ROOT);
            }
            if (tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())) {
                return tm.getSimCountryIso().toUpperCase(Locale.ROOT);
            }
        }
        return Locale.getDefault().getCountry();
    }

    /** Formats a number with libphonenumber; what can't be parsed comes back unchanged. */
    public static String formatPhoneNumber(String phoneNumber, PhoneNumberUtil.PhoneNumberFormat format) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(phoneNumber, getDefaultRegion()), format);
        } catch (NumberParseException e) {
            return phoneNumber;
        }
    }

    public static PduParser createPduParser(byte[] pduData) {
        return new PduParser(pduData, true);
    }

    // ---- debug log

    /** Writes the device information at the top of the debug log. */
    public static void prepareLog(Context context) {
        Logger.info("CallsAutoresponderApplication", "Debug log " + getDeviceInfo(context));
    }

    public static void turnOffDebugLogs(Context context, SettingsHandler preferences) {
        preferences.saveBoolean("send_server_log", false, false);
        preferences.saveBoolean("db_server_log", false, true);
        Logger.stopDebug();
    }

    // ---- keyword trial

    public void setDbHandler(DbHandler dbHandler) {
        this.dbHandler = dbHandler;
    }

    /** Premium: keyword subscriptions are in force. */
    public boolean isPremiumEnabled() {
        return dbHandler != null && dbHandler.getResultDao().getKeywordCount() > 0;
    }

    /** The built-in keyword trial (billing id 1) has run out: its subscription ends. */
    public void setTrialExpired(DbHandler db, long now) {
        if (AppConfig.trialActive && now >= SettingsHandler.getInstance(this).getLong("install_time", 0) + TRIAL_PERIOD) {
            db.getResultDao().deleteSubscription(1);
            AppConfig.trialActive = false;
        }
    }

    public void saveTrial(DbHandler db) {
        setDbHandler(db);
        SettingsHandler.getInstance(this).saveBoolean("trial_active", AppConfig.trialActive, true);
    }

    /** The profile timer table was just created: compute every profile's times. */
    public void initProfileTimers(Context context) {
        StatusHandlerUtils.refreshAllProfilesAction(true, context);
    }
}
