/*
 * Restores the phone's ringer mode and per-type vibrate settings from values saved in
 * SettingsHandler, using the AudioManager vibrate-setting calls. getInstance builds a single
 * instance, and its first call fills static fields with the context, AudioManager and
 * SettingsHandler that every later call uses. restoreVibration first reapplies the saved ringer
 * mode, then runs restoreVibrationType for the ringer and the notification types. Each of those
 * reads a saved value through getSavedVibrate, applies it only if it is ON or ONLY_SILENT, then
 * writes -1 back through saveVibration so the saved value is used up.
 */
package app.notification;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import app.billing.model.SettingsHandler;

import logging.Logger;

public class LegacyVibrationControl implements VibrationControl{

    /**
     * Created once by getInstance; later calls return it whatever context they pass.
     */
    private static LegacyVibrationControl instance;
    private static AudioManager audioManager;
    private static Context context;
    private static SettingsHandler settings;

    /**
     * Fills the static fields shared by all methods, with the AudioManager taken from the first
     * caller's context.
     */
    private LegacyVibrationControl(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        settings = SettingsHandler.getInstance(context);
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance; only the first
     * call's context is kept.
     */
    public static synchronized LegacyVibrationControl getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyVibrationControl(context);
        }
        return instance;
    }

    /**
     * Restore real vibration mode of smartphone
     */
    @Override
    public synchronized void restoreVibration(Context context) {
        // -1 means no ringer mode was saved, so the ringer mode stays as it is, but the two
        // vibrate types are still restored below.
        int vibrateMode = settings.getInt("vibrate_mode", -1);
        if (Logger.enabled){
            Logger.debug("VibrationControl", "---- restoreVibration to ringerMode=" + vibrateMode);
        }
        if (vibrateMode != -1) {
            // A failure in setRingerMode is only logged and does not stop the per-type restores
            // that follow.
            try {
                audioManager.setRingerMode(vibrateMode);
                if (Logger.enabled){
                    Logger.debug("VibrationControl", "---- setRingerMode ringerMode=" + vibrateMode);
                }
            } catch (Exception e) {
                Logger.error("VibrationControl", "---- exception setRingerMode ringerMode=" + vibrateMode + " " + e.getMessage(), e);
            }
        }
        restoreVibrationType(context, AudioManager.VIBRATE_TYPE_RINGER);
        restoreVibrationType(context, AudioManager.VIBRATE_TYPE_NOTIFICATION);
    }

    private synchronized void restoreVibrationType(Context context, int type) {
        int vibSetting = getSavedVibrate(LegacyVibrationControl.context, type);
        if (Logger.enabled) {
            Logger.debug("VibrationControl", "---- restoreVibration saved vibrate=" + vibSetting + " for type " + type);
        }
        // Only ON or ONLY_SILENT are applied; OFF, -1 for nothing saved, or any other value leaves
        // the setting alone and also keeps the saved value.
        if (vibSetting == AudioManager.VIBRATE_SETTING_ON || vibSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
            try {
                audioManager.setVibrateSetting(type, vibSetting);
            } catch (Exception e) {
                if (Logger.enabled) {
                    Logger.error("VibrationControl", "setVibrationOffMode exception : " + e.getMessage(), e);
                }
            }
            // Resetting to -1 after applying makes a second restore a no-op for this type, and it
            // runs even when setVibrateSetting threw.
            saveVibration(LegacyVibrationControl.context, type, -1);
            if (Logger.enabled) {
                Logger.debug("VibrationControl", "restoreVibration " + vibSetting + " for type " + type);
            }
        }
    }

    /**
     * Returns -1 both when nothing is stored under the key and when the type has no key at all.
     */
    int getSavedVibrate(Context context, int type) {
        String settingId = getVibrationKey(type);
        if (!TextUtils.isEmpty(settingId)) {
            int savedValue = settings.getInt(settingId, -1);
            if (Logger.enabled) {
                Logger.debug("VibrationControl", "getSavedVibrate : " + savedValue + " for type " + type);
            }
            return savedValue;
        }
        return -1;
    }

    void saveVibration(Context context, int type, int vibrateSettings) {
        if (Logger.enabled) {
            Logger.debug("VibrationControl", "saveVibration : " + vibrateSettings + " for type " + type);
        }
        String settingId = getVibrationKey(type);
        // Types without a key are ignored, so nothing is written for them.
        if (!TextUtils.isEmpty(settingId)) {
            settings.saveInt(settingId, vibrateSettings, true);
        }
    }

    /**
     * Only the ringer and notification types have keys; any other type gives null, which both
     * callers treat as no setting.
     */
    private String getVibrationKey(int type) {
        switch (type) {
            case AudioManager.VIBRATE_TYPE_RINGER:
                return "ringer_vibrate";
            case AudioManager.VIBRATE_TYPE_NOTIFICATION:
                return "sms_vibrate";
            default:
                return null;
        }
    }
}
