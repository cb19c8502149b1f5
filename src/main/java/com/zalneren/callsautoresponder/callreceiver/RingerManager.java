package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;
import app.notification.LegacyVibrationControl;
import app.notification.VibrationControl;
import app.notification.VibrationControlApi26;

import logging.Logger;

/**
 * Silences the phone while a profile with "turn off ringer" works and puts the user's ringer mode
 * and vibration settings back afterwards. The saved values live in the settings under
 * "vibrate_mode" (ringer mode, -1 when nothing is saved), "vibrate_for_calls" (API 26+) and
 * "ringer_vibrate"/"sms_vibrate" (older APIs), the keys the VibrationControl classes read.
 */
public class RingerManager {

    private static RingerManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private final SettingsHandler settings;

    private RingerManager(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        settings = SettingsHandler.getInstance(this.context);
    }

    public static synchronized RingerManager getInstance(Context context) {
        if (instance == null) {
            instance = new RingerManager(context);
        }
        return instance;
    }

    /**
     * Saves the current settings (only when none are saved yet, so a switch between two silencing
     * profiles keeps the user's own values) and turns ringer and vibration off.
     */
    public synchronized void setRinger() {
        boolean newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        boolean canWrite = newApi && Settings.System.canWrite(context);
        if (settings.getInt("vibrate_mode", -1) == -1) {
            settings.saveInt("vibrate_mode", audioManager.getRingerMode(), false);
            if (newApi) {
                settings.saveInt("vibrate_for_calls", Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", AppConfig.countBase), false);
            } else {
                settings.saveInt("ringer_vibrate", audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER), false);
                settings.saveInt("sms_vibrate", audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION), false);
            }
            settings.applyChanges();
        }
        Logger.debug("RingerManager", "setRinger saved ringerMode=" + settings.getInt("vibrate_mode", -1));
        try {
            if (canWrite) {
                Settings.System.putInt(context.getContentResolver(), "vibrate_when_ringing", AppConfig.countBase);
            } else if (!newApi) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
            }
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception e) {
            // Without notification-policy access a ringer change in Do Not Disturb is refused.
            Logger.error("RingerManager", "setRinger exception " + e.getMessage(), e);
        }
    }

    /**
     * Puts back the saved vibration settings and ringer mode, then forgets the saved ringer mode.
     */
    public synchronized void restoreRinger() {
        VibrationControl vibrationControl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? VibrationControlApi26.getInstance(context) : LegacyVibrationControl.getInstance(context);
        vibrationControl.restoreVibration(context);
        int ringerMode = settings.getInt("vibrate_mode", -1);
        Logger.debug("RingerManager", "restoreRinger ringerMode=" + ringerMode);
        if (ringerMode != -1) {
            try {
                audioManager.setRingerMode(ringerMode);
            } catch (Exception e) {
                Logger.error("RingerManager", "restoreRinger exception " + e.getMessage(), e);
            }
            settings.saveInt("vibrate_mode", -1, true);
        }
    }

    /**
     * True while the app itself plays a ringtone (an emergency caller during a silencing profile).
     */
    public boolean isRinging() {
        return MediaPlayerController.getInstance(context).isPlaying();
    }
}
