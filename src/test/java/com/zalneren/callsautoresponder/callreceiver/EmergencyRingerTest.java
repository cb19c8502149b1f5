package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalneren.callsautoresponder.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The default profile silences the phone (ringer off, and vibration off as set); a caller on
 * its emergency list still rings and vibrates, and the phone is silent again when the call ends.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class EmergencyRingerTest {

    @Test
    public void emergencyCallerRingsThroughTheSilencedPhone() throws Exception {
        Application app = AndroidRun.newUser();
        // the phone's default ringtone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        AndroidRun.addToList(app, 1, 1, "Mom", "+15551230020", null);
        AndroidRun.settings(app).edit().putBoolean("turn_off_vibration_key", true).commit();
        AndroidRun.switchOn(app, 1);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        AndroidRun.phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+15551230021");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        AndroidRun.phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, "+15551230021");

        AndroidRun.phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+15551230020");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(MediaPlayerController.getInstance(app).isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        AndroidRun.phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, "+15551230020");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse(MediaPlayerController.getInstance(app).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());

        StatusHandlerUtils.removeProfile(false, app, 1);
        AndroidRun.run(app);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
