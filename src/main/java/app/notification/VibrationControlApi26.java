/*
 * Restores the system setting for vibrating when ringing by writing it through Settings.System,
 * not AudioManager. getInstance builds one instance holding the first caller's context and
 * SettingsHandler. restoreVibration reads the saved vibrate_for_calls value and, only when it
 * equals AppConfig.countStart, turns the setting on through setVibrationSettings, which writes
 * only when the app may change system settings.
 */
package app.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.Settings;

import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;

import logging.Logger;

public class VibrationControlApi26 implements VibrationControl {

    private static VibrationControlApi26 instance;
    private Context context;
    private SettingsHandler settings;

    private VibrationControlApi26(Context context) {
        this.context = context;
        settings = SettingsHandler.getInstance(context);
    }

    public static synchronized VibrationControlApi26 getInstance(Context context) {
        if (instance == null) {
            instance = new VibrationControlApi26(context);
        }
        return instance;
    }

    @Override
    public void restoreVibration(Context context) {
        // Any value other than countStart leaves the system setting as it is.
        int vibrateForCalls = settings.getInt("vibrate_for_calls", -1);
        Logger.info("VibrationControl26Api", "restoreVibration to vibrateForCalls=" + vibrateForCalls);
        if (vibrateForCalls == AppConfig.countStart){
            setVibrationSettings(context, true);
        }
    }

    /**
     * true writes countStart and false writes countBase; in the code here it is only called with
     * true.
     */
    private void setVibrationSettings(Context context, boolean isVibrateWhenRinging) {
        boolean hasWriteSettingsPermission = hasWriteSettingsPermission(context);
        Logger.info("VibrationControl26Api", "setVibrationSettings hasWriteSettingsPermission=" + hasWriteSettingsPermission + " isVibrateWhenRinging=" + isVibrateWhenRinging);
        // Without write permission only the log line is produced and the restore has no effect.
        if (hasWriteSettingsPermission) {
            try {
                Settings.System.putInt(
                        context.getContentResolver(),
                        "vibrate_when_ringing",
                        isVibrateWhenRinging ? AppConfig.countStart : AppConfig.countBase);
            } catch (Exception e) {
                Logger.error("VibrationControl26Api", "setVibrationSettings exception=" + e.getMessage(), e);
            }
        }
    }

    private boolean hasWriteSettingsPermission(Context context) {
        return canWriteSettings(context);
    }

    /**
     * Settings.System.canWrite exists from API level 23, which the annotation marks.
     */
    @TargetApi(23)
    private boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }
}
