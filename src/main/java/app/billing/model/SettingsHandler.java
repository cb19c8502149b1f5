/*
 * Process-wide singleton over the `"CallAR"` `SharedPreferences` file, opened in private mode
 * through the application's storage context. The typed getters read the preferences, and the typed
 * save methods put values into one shared editor. They commit at once when `apply` is true;
 * otherwise the values stay pending until a later apply, such as `applyChanges`, which lets
 * callers batch writes as `upgradeDefaultSettings` does.
 */
package app.billing.model;

import android.content.Context;
import android.content.SharedPreferences;

import logging.Logger;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import java.util.HashSet;
import java.util.Set;

public class SettingsHandler {
    /**
     * Created by the first `getInstance` call; that caller's context decides which storage context
     * is used from then on.
     */
    private static SettingsHandler instance;
    private SharedPreferences prefs = null;
    /**
     * One editor reused for every write, so puts made with `apply=false` by any caller are
     * committed together by the next apply.
     */
    private SharedPreferences.Editor editor = null;

    private SettingsHandler(Context context) {
        Logger.log("SettingsHandler", "SettingsHandler CTOR " + this);
        // Preferences are opened on the context returned by
        // `CallsAutoresponderApplication.getStorageContext`, not necessarily on the context passed
        // in.
        Context appContext = CallsAutoresponderApplication.getStorageContext(context);
        prefs = appContext.getSharedPreferences("CallAR", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SettingsHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsHandler(context);
        }
        return instance;
    }

    /**
     * Pass `apply=false` to batch several puts and commit them later with `applyChanges`.
     */
    public void saveString(String key, String val, boolean apply) {
        if (Logger.enabled) Logger.log("SettingsHandler", "saveInSettings String key=" + key + " val=" + val);
        editor.putString(key, val);
        if (apply) {
            editor.apply();
        }
    }

    public void saveStringSet(String key, Set<String> val, boolean apply) {
        Logger.log("SettingsHandler", "saveInSettings Set<String> key=" + key + " val=" + val);
        editor.putStringSet(key, val);
        if (apply) {
            editor.apply();
        }
    }

    public void saveInt(String key, int val, boolean apply) {
        if (Logger.enabled) Logger.log("SettingsHandler", "saveInSettings int key=" + key + " val=" + val);
        editor.putInt(key, val);
        if (apply) {
            editor.apply();
        }
    }

    public void saveLong(String key, long val, boolean apply) {
        if (Logger.enabled) Logger.log("SettingsHandler", "saveInSettings long key=" + key + " val=" + val);
        editor.putLong(key, val);
        if (apply) {
            editor.apply();
        }
    }

    public void saveBoolean(String key, boolean val, boolean apply) {
        if (Logger.enabled) Logger.log("SettingsHandler", "saveInSettings boolean key=" + key + " val=" + val);
        editor.putBoolean(key, val);
        if (apply) {
            editor.apply();
        }
    }

    /**
     * Stores each default explicitly when the key is absent or already holds the default, so the
     * value becomes stored. Example: an absent `shorter_digits` reads as 7 and is saved as 7,
     * while a stored 5 is left alone. The three puts use `apply=false` and are committed once by
     * `applyChanges`.
     */
    public void upgradeDefaultSettings() {
        if (Logger.enabled) Logger.log("SettingsHandler", "upgradeDefaultSettings");
        boolean onlyContacts = getBoolean("only_contacts", true);
        if (onlyContacts) {
            saveBoolean("only_contacts", true, false);
        }
        int shorterDigits = getInt("shorter_digits", 7);
        if (shorterDigits == 7) {
            saveInt("shorter_digits", 7, false);
        }
        int longerDigits = getInt("longer_digits", 10);
        if (longerDigits == 10) {
            saveInt("longer_digits", 10, false);
        }
        applyChanges();
    }

    /**
     * Commits every pending put on the shared editor; `Editor.apply` updates memory at once and
     * writes to disk asynchronously.
     */
    public void applyChanges() {
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * The cast requires the stored set, or `defaultValue` when the key is absent, to be a
     * `HashSet`.
     */
    public HashSet<String> getStringSet(String key, Set<String> defaultValue) {
        return (HashSet<String>) prefs.getStringSet(key, defaultValue);
    }

}
