/*
 * Central feature-flag and configuration lookup for the app. `loadAppProperties` reads
 * `app.properties` from the APK assets into a static `Properties` once. Most is/has/can methods
 * then return a `SharedPreferences` boolean through `SettingsHandler`, with the matching property
 * as the fallback, so a stored preference overrides the shipped property. `updateUiConst` writes
 * those preference keys when a billing feature is gained or lost, taking the key list for each
 * feature from the database. `getProperty` needs the properties to have been loaded, while
 * `getBooleanProperty` falls back to its default when they are not.
 */
package app.billing.model;

import android.content.Context;
import android.text.TextUtils;

import app.db.DbHandler;
import logging.Logger;

import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.web.keywordsmsautoreply.R;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class AppConfig {
    /**
     * Stays null until `loadAppProperties` succeeds, and is set back to null on a load failure so
     * that a later call tries again.
     */
    static Properties properties;
    /**
     * Asset path, relative to the APK assets root, opened by `loadAppProperties`.
     */
    static String PROPERTIES_FILE = "app.properties";
    /**
     * Fallback for `isSendServerLog` when no `send_server_log` preference is stored; as a static
     * boolean it is false unless assigned elsewhere.
     */
    public static boolean sendServerLogDefault;
    public static boolean trialActive;
    public static boolean defaultEnabled = true;
    public static final CharSequence NEWLINE = "\n";
    /**
     * Derived from `NEWLINE` so the two always agree: the `'\n'` character.
     */
    public static final char NEWLINE_CHAR = NEWLINE.charAt(0);
    /**
     * U+FFFD, the Unicode replacement character.
     */
    public static final CharSequence REPLACEMENT_CHAR = "\uFFFD";

    public static int countStart = 1;
    public static int countBase = 0;
    private static boolean initialized = false;

    /**
     * A stored `is_sms_key` preference wins; otherwise the `IS_SMS_RESPONDER` property supplies
     * the value, read as described at `getBooleanProperty`.
     */
    public static boolean isSmsResponderEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_sms_key", getBooleanProperty("IS_SMS_RESPONDER", true));
    }

    /**
     * Maps a billing feature name to the string resource shown after a purchase result, picking
     * the success or failure variant by `isSucess`. Null, empty and unrecognised names all return
     * 0, so callers must treat 0 as no message. Every branch but one compares the whole name
     * exactly.
     */
    public static int getBillingMessageId(String iaBillingName, boolean isSucess) {
        Logger.log("UiConst", "getMsgByBillingName iaBillingName=" + iaBillingName + " isSucess=" + isSucess);
        // `TextUtils.isEmpty` is also true for null, so the `equals` and `startsWith` calls below
        // never run on a null name.
        if (TextUtils.isEmpty(iaBillingName)) {
            return 0;
        } else
        if (iaBillingName.equals("mms")) {
            return isSucess ? R.string.billing_mms_sucess : R.string.billing_mms_failed;
        } else
        if (iaBillingName.equals("alarm")) {
            return isSucess ? R.string.billing_alarm_sucess : R.string.billing_alrm_failed;
        } else
        if (iaBillingName.equals("default.status")) {
            return isSucess ? R.string.billing_default_sucess : R.string.billing_defult_failed;
        } else
        if (iaBillingName.equals("tts")) {
            return isSucess ? R.string.billing_readsms_sucess : R.string.billing_readsms_failed;
        } else
        if (iaBillingName.equals("add.group")) {
            return isSucess ? R.string.billing_addgroup_sucess : R.string.billing_addgroup_failed;
        } else
        if (iaBillingName.equals("remove.ads")) {
            return isSucess ? R.string.billing_removeads_sucess : R.string.billing_removeads_failed;
        } else
        if (iaBillingName.equals("has.sender")) {
             return isSucess ? R.string.billing_addsender_sucess : R.string.billing_addender_failed;
        } else
        if (iaBillingName.equals("has.responder")) {
            return isSucess ? R.string.billing_addresponder_sucess : R.string.billing_addresponder_failed;
        } else
        if (iaBillingName.equals("has.whatsapp")) {
            return isSucess ? R.string.billing_addwhatsappresponder_sucess : R.string.billing_addwhatsappresponder_failed;
        } else
        if (iaBillingName.equals("has.whatsapp.business")) {
            return isSucess ? R.string.billing_addwhatsappbusinessresponder_sucess
                    : R.string.billing_addwhatsappbusinessresponder_failed;
        } else
        if (iaBillingName.startsWith("keywordmarketingautoresponder")) {
            return isSucess ? R.string.billing_keyword_subscription_sucess : R.string.billing_keyword_subscription_failed;
        } else
        if (iaBillingName.equals("has.facebook")) {
            return isSucess ? R.string.billing_addfacebookresponder_sucess
                    : R.string.billing_addfacebookresponder_failed;
        } else
        if (iaBillingName.equals("has.google.voice")) {
            return isSucess ? R.string.billing_addgooglevoiceresponder_sucess
                    : R.string.billing_addgooglevoiceresponder_failed;
        } else
        if (iaBillingName.equals("has.hangouts")) {
            return isSucess ? R.string.billing_addhangoutsresponder_sucess
                    : R.string.billing_addhangoutsresponder_failed;
        } else
        if (iaBillingName.equals("has.instagram")) {
            return isSucess ? R.string.billing_addinstagramresponder_sucess
                    : R.string.billing_addinstagramresponder_failed;
        } else
        if (iaBillingName.equals("has.telegram")) {
            return isSucess ? R.string.billing_addtelegramresponder_sucess
                    : R.string.billing_addtelegramresponder_failed;
        } else
        if (iaBillingName.equals("has.linkedin")) {
            return isSucess ? R.string.billing_addlinkedinresponder_sucess
                    : R.string.billing_addlinkedinresponder_failed;
        } else
        if (iaBillingName.equals("has.viber")) {
            return isSucess ? R.string.billing_addviberresponder_sucess
                    : R.string.billing_addviberresponder_failed;
        } else
        if (iaBillingName.equals("has.skype")) {
            return isSucess ? R.string.billing_addskyperesponder_sucess
                    : R.string.billing_addskyperesponder_failed;
        } else
        if (iaBillingName.equals("has.line")) {
            return isSucess ? R.string.billing_addlineresponder_sucess
                    : R.string.billing_addlineresponder_failed;
        } else
        if (iaBillingName.equals("has.kakaotalk")) {
            return isSucess ? R.string.billing_addkakaotalkresponder_sucess
                    : R.string.billing_addkakaotalkresponder_failed;
        } else
        if (iaBillingName.equals("has.signal")) {
            return isSucess ? R.string.billing_addsignalresponder_sucess
                    : R.string.billing_addsignalresponder_failed;
        } else
        if (iaBillingName.equals("has.discord")) {
            return isSucess ? R.string.billing_adddiscordresponder_sucess
                    : R.string.billing_adddiscordresponder_failed;
        } else
        if (iaBillingName.equals("has.ms.teams")) {
            return isSucess ? R.string.billing_addmsteamsresponder_sucess
                    : R.string.billing_addmsteamsresponder_failed;
        }
        // Reached for any non-empty name that none of the branches above recognise.
        return 0;
    }

    /**
     * Loads the file at most once per successful load; while `properties` is non-null, later calls
     * do nothing and keep the values already read.
     */
    public static void loadAppProperties(Context context) {
        if (properties == null) {
            InputStream is = null;
            try {
                is = context.getAssets().open(PROPERTIES_FILE);
                if (is != null) {
                    properties = new Properties();
                    properties.load(is);

                    Enumeration<?> e = properties.propertyNames();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        String val = properties.getProperty(key);
                    }
                }
                Logger.log("UiConst", "load " + PROPERTIES_FILE + " done.");
            } catch (Exception ex) {
                // Discards a table that may be partly filled, so property reads fall back to their
                // defaults and the next call reloads from scratch.
                properties = null;
                Logger.log("UiConst", "load " + PROPERTIES_FILE + " error: " + ex.getMessage());
            }
        }

    }
    /**
     * Unlike the other flags, a recent install overrides the stored preference. While the property
     * is true, this returns true throughout the first 7 days, whatever `is_whatsapp_responder`
     * says.
     */
    public static boolean isWhatsappResponderEnabled(Context context) {
        SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
        boolean defaultWhatsappEnabled = getBooleanProperty("IS_WHATSAPP_RESPONDER", true);

        if (defaultWhatsappEnabled) {
            // Always enabled during the first week after install
            long installTime = settingsHandler.getLong("install_time", 0);
            // 7*24*3600*1000L = 604,800,000 ms, and the L makes the last multiplication long.
            // Example: an install 3 days ago gives 259,200,000 ms, which is within the window, so
            // the result is true.
            if (System.currentTimeMillis() - installTime <= 7*24*3600*1000L) {
                return true;
            }
        }
        // After the first week, or when the property is false, the stored preference decides, with
        // the property as its default.
        return settingsHandler.getBoolean("is_whatsapp_responder", defaultWhatsappEnabled);
    }

    public static boolean isWhatsappBusinessResponderEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_whatsapp_business_responder",
                getBooleanProperty("IS_WHATSAPP_BUSINESS_RESPONDER", true));
    }


    /**
     * Written with `apply=true`, so the value is committed at once rather than waiting for a later
     * `applyChanges`.
     */
    public static void setAdsRemoved(Context context, boolean isAdsRemoved) {
        Logger.log("UiConst", "setIsAdsRemoved value=" + isAdsRemoved);
        SettingsHandler.getInstance(context).saveBoolean("remove_ads", isAdsRemoved, true);
    }

    /**
     * Reacts to a billing state change for one feature. When `val` is false, it first undoes what
     * certain features allowed, then writes `val` to every settings key the database lists for the
     * feature. Null or empty feature names do nothing.
     */
    public static void updateUiConst(Context context, String iaBillingFeature, boolean val) {
        Logger.log("UiConst", "updateUiConst iaBillingFeature=" + iaBillingFeature + " value=" + val);
        if (TextUtils.isEmpty(iaBillingFeature)) {
            return;
        }
        Logger.log("UiConst", "HAS_DEFAULT_STATUS_NAME equals=" +
                        "default.status".equals(iaBillingFeature));
        // Only a lost `default.status` acts here. `hasDefaultStatus` is read before the loop below
        // may overwrite settings keys, so it reflects the state before this change.
        if (!val && "default.status".equals(iaBillingFeature)) {
            boolean defaultStatusWasEnabled = hasDefaultStatus(context);
            Logger.log("UiConst", "defaultStatusWasEnabled=" + defaultStatusWasEnabled);
            if (defaultStatusWasEnabled) {
                int currentWorkingProfileId = StatusHandlerUtils.getCurrentRespProfileId(context);
                Logger.log("UiConst", "currentWorkingProfileId=" + currentWorkingProfileId);
                // -1 means there is no current response profile, so nothing is removed.
                if (currentWorkingProfileId != -1) {
                    Profile canceledCallProfile = DbHandler.getInstance(context).getProfile(
                            currentWorkingProfileId, false);
                    // Only a running profile marked default is removed; a running non-default
                    // profile keeps going.
                    if (canceledCallProfile != null && canceledCallProfile.isDefault()) {
                        Logger.log("UiConst", "Remove current working default profile.");
                        StatusHandlerUtils.removeProfile(false, context, currentWorkingProfileId);
                    }
                }
            }
        }

        // Losing `has.responder` removes the running profile whatever its kind, then calls
        // `disableType(1)` on the profile DAO.
        if (!val && "has.responder".equals(iaBillingFeature)) {
            Logger.log("UiConst", "Disable responder.");
            int currentWorkingProfileId = StatusHandlerUtils.getCurrentRespProfileId(context);
            if (currentWorkingProfileId != -1) {
                StatusHandlerUtils.removeProfile(false, context, currentWorkingProfileId);
            }
            // Runs even when no profile was running, so the DAO update never depends on the check
            // above.
            DbHandler.getInstance(context).getProfileDao().disableType(1);
        }
        // Losing `has.sender` only calls `disableType(2)`; no running profile is removed here.
        if (!val && "has.sender".equals(iaBillingFeature)) {
            Logger.log("UiConst", "Disable sender.");
            DbHandler.getInstance(context).getProfileDao().disableType(2);
        }
        DbHandler dbHandler = DbHandler.getInstance(context);
        String[] consts = dbHandler.getRunDao().getAppConstsByFeature(iaBillingFeature);
        // With no key mapping for the feature no settings are written, although any teardown above
        // has already run.
        if (consts == null) {
            Logger.log("UiConst", "No app consts. Return.");
            return;
        }
        for (String constKey : consts) {
            // Each key is applied immediately, so every key is persisted even if a later iteration
            // throws.
            SettingsHandler.getInstance(context).saveBoolean(constKey, val, true);
            Logger.log("UiConst", "saveInSettings " + constKey + " = " + val);
        }
    }

    /**
     * Splits the `LANGUAGES` property on commas without trimming, so `"en, fr"` yields `"en"` and
     * `" fr"`. A missing or empty property yields an empty array.
     */
    public static String[] getLanguages() {
        String langs = getProperty("LANGUAGES");
        if (TextUtils.isEmpty(langs)) {
            return new String[0];
        }
        String[] result = langs.split(",");
        return result;
    }

    /**
     * Returns the fully qualified class name from `BILLING_MANAGER`, or the `EmptyBillingManager`
     * name when the property is missing or empty.
     */
    public static String getBillingManagerClass(Context context) {
        String billingManager = getProperty("BILLING_MANAGER");
        if (TextUtils.isEmpty(billingManager)) {
            return "com.zalneren.callsautoresponder.billing.EmptyBillingManager";
        } else {
            return billingManager;
        }
    }

    /**
     * `Boolean.parseBoolean` is true only for a case-insensitive `"true"`, and an absent key gives
     * null, which parses as false. `defaultVal` is returned only when something throws, as when
     * `properties` is null because loading has not run or has failed. Example: with the file
     * loaded but no `IS_SMS_RESPONDER` entry, the result is false, not true.
     */
    private static boolean getBooleanProperty(String key, boolean defaultVal) {
        try {
            String val = properties.getProperty(key);
            return Boolean.parseBoolean(val);
        } catch (Exception ex) {
            return defaultVal;
        }
    }

    public static boolean isCallResponderEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_call_key",
                getBooleanProperty("IS_CALL_RESPONDER", true));
    }

    public static boolean isFacebookResponderEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_facebook_responder",
                getBooleanProperty("IS_FACEBOOK_RESPONDER", true));
    }

    public static boolean isGoogleVoiceEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_google_voice",
                getBooleanProperty("IS_GOOGLE_VOICE", true));
    }

    /**
     * Off unless the `IS_HANGOUTS` property or an `is_hangouts` preference turns it on, since both
     * fallback paths give false.
     */
    public static boolean isHangoutsEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_hangouts",
                getBooleanProperty("IS_HANGOUTS", false));
    }

    public static boolean isSenderEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_sender",
                getBooleanProperty("IS_SENDER", true));
    }

    public static boolean isSignalEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_signal",
                getBooleanProperty("IS_SIGNAL", false));
    }

    public static boolean isSkypeEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_skype",
                getBooleanProperty("IS_SKYPE", false));
    }

    public static boolean isAffiliateSupported(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("support_affilate",
                getBooleanProperty("SUPPORT_AFFILATE", true));
    }

    public static boolean isTelegramEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_telegram",
                getBooleanProperty("IS_TELEGRAM", false));
    }

    public static boolean isViberEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_viber",
                getBooleanProperty("IS_VIBER", false));
    }

    /**
     * Returns the raw `KEYWORD_SUBSCRIBE_CLASS` value, or null when the key is absent; calling
     * before properties are loaded throws.
     */
    public static String getBuyCreditsActivityClassName() {
        String customSubscribePage = getProperty("KEYWORD_SUBSCRIBE_CLASS");
        return customSubscribePage;
    }

    /**
     * Returns the raw `PROVIDER_NAME` value, or null when the key is absent.
     */
    public static String getProviderName() {
        String providerName = getProperty("PROVIDER_NAME");
        return providerName;
    }

    /**
     * A stored `read_sms` preference takes precedence over the `READ_SMS` property.
     */
    public static boolean isReadSmsEnabled(Context context) {
        boolean isReadSmsMode = SettingsHandler.getInstance(context).getBoolean("read_sms",
                getBooleanProperty("READ_SMS", true));
        return isReadSmsMode;
    }

    public static boolean isSaveSmsInNative(Context context) {
        boolean isSaveNativeMode = SettingsHandler.getInstance(context).getBoolean("save_sms_in_native",
                getBooleanProperty("SAVE_SMS_IN_NATIVE", true));
        return isSaveNativeMode;
    }

    /**
     * The fallback comes from the static `sendServerLogDefault` rather than from a property, so
     * assigning that field changes the result only while no preference is stored.
     */
    public static boolean isSendServerLog(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("send_server_log", sendServerLogDefault);
    }

    public static boolean isShowLinks(Context context) {
        boolean isShowLinks = SettingsHandler.getInstance(context).getBoolean("show_links",
                getBooleanProperty("SHOW_LINKS", true));
        return isShowLinks;
    }

    /**
     * No null guard: a call before `loadAppProperties` has succeeded throws a
     * `NullPointerException` instead of returning null.
     */
    private static String getProperty(String key) {
        String property = properties.getProperty(key);
        return property;
    }

    public static boolean isExportEnabled(Context context) {
        boolean hasImportExport = SettingsHandler.getInstance(context).getBoolean("has_import_export",
                getBooleanProperty("HAS_IMPORT_EXPORT", true));
        return hasImportExport;
    }

    public static boolean showHelpOnFirstStart(Context context) {
        boolean showHelpOnStart = SettingsHandler.getInstance(context).getBoolean("show_help_scren_on_start",
                getBooleanProperty("SHOW_HELP_SCREEN_ON_START", true));
        return showHelpOnStart;
    }

    /**
     * Reads only the `REQUARE_ACTIVATION` property; no preference is consulted, and the result is
     * false when the key is missing.
     */
    public static boolean isActivationRequired() {
        return getBooleanProperty("REQUARE_ACTIVATION", false);
    }

    public static boolean canAddDeleteStatuses(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("can_add_delete_statuses",
                getBooleanProperty("CAN_ADD_DELETE_STATUSES", true));
    }

    public static boolean canSetAlarm(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("can_set_alarm",
                getBooleanProperty("CAN_SET_ALARM", true));
    }

    public static boolean hasCsvProfileImport(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_csv_profile_import",
                getBooleanProperty("HAS_CSV_PROFILES_IMPORT", true));
    }

    /**
     * Also read by `updateUiConst`, before the settings loop there, to decide whether a lost
     * `default.status` must remove the running default profile.
     */
    public static boolean hasDefaultStatus(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_default_status",
                getBooleanProperty("HAS_DEFAULT_STATUS", true));
    }
    public static boolean hasFacebookLogin(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_facebook_login",
                getBooleanProperty("HAS_FACEBOOK_LOGIN", true));
    }

    public static boolean hasGroupManagement(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_group_management",
                getBooleanProperty("HAS_GROUP_MANAGEMENT",true));
    }

    public static boolean hasKeywords(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_keywords",
                getBooleanProperty("HAS_KEYWORDS", true));
    }

    /**
     * Property only: the stored settings are not consulted, so only the shipped file controls this
     * flag.
     */
    public static boolean hasLogin(Context context) {
        return getBooleanProperty("HAS_LOGIN", true);
    }

    public static boolean hasMms(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_mms",
                getBooleanProperty("HAS_MMS",true));
    }

    public static boolean hasSubscription(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_subscription",
                getBooleanProperty("HAS_SUBSCRIPTION", true));
    }

    public static boolean hasTags(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_tags",
                getBooleanProperty("HAS_TAGS", true));
    }

    /**
     * True when the `IS_WHATSAPP_RESPONDER` property is true and both the responder and keyword
     * features are off. It reads the property directly, so an `is_whatsapp_responder` preference
     * and the first-week rule in `isWhatsappResponderEnabled` do not affect it.
     */
    public static boolean isWhatsappOnlyResponder(Context context) {
        return getBooleanProperty("IS_WHATSAPP_RESPONDER", true) &&
                !isResponderEnabled(context) &&
                !hasKeywords(context);
    }

    public static boolean isDiscordEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_discord",
                getBooleanProperty("IS_DISCORD", false));
    }

    public static boolean isInstagramEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_instagram",
                getBooleanProperty("IS_INSTAGRAM", false));
    }

    public static boolean isKakaoTalkEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_kakao_talk",
                getBooleanProperty("IS_KAKAO_TALK", false));
    }

    public static boolean isLineEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_line",
                getBooleanProperty("IS_LINE", false));
    }

    public static boolean isLinkedinEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_linkedin",
                getBooleanProperty("IS_LINKEDIN", false));
    }

    public static boolean isMsTeamsEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_ms_teams",
                getBooleanProperty("IS_MS_TEAMS", false));
    }


    /**
     * Also read by `isWhatsappOnlyResponder`, where a true result rules out the WhatsApp-only
     * mode.
     */
    public static boolean isResponderEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_responder",
                getBooleanProperty("IS_RESPONDER", true));
    }

    /**
     * Messenger notifications are answered with response type 2 instead of 1.
     */
    public static boolean isExtendedResponseEnabled(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_extended_response",
                getBooleanProperty("IS_EXTENDED_RESPONSE", false));
    }

    /**
     * The downloaded drawer menu is read from menu_file_name, otherwise from menu_alt_file_name.
     */
    public static boolean useMainMenuFile(Context context) {
        // A stored `use_main_menu_file` preference overrides the `USE_MAIN_MENU_FILE` property.
        return SettingsHandler.getInstance(context).getBoolean("use_main_menu_file",
                getBooleanProperty("USE_MAIN_MENU_FILE", true));
    }

}
