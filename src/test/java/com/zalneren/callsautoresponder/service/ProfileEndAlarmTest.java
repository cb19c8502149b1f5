package com.zalneren.callsautoresponder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AlarmReceiver;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.callreceiver.MediaPlayerController;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import app.db.DbHandler;

/** The alarm at a profile's end (AlarmNotificationService on Android 10+, AlarmDialog below). */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ProfileEndAlarmTest {

    /** The profile's end alarm goes off. */
    private static void end(Application app, int profileId) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.actionStartSendSms.equals(intent.getAction()) && intent.getIntExtra("profile_id", -1) == profileId
                    && !intent.getBooleanExtra("turn_on", true)) {
                alarm.operation.send();
            }
        }
        AndroidRun.run(app);
    }

    @Test
    public void aProfileWithItsAlarmOnRingsAtItsEndUntilClosed() throws Exception {
        Application app = AndroidRun.newUser();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        long minute = 60000L;
        long now = System.currentTimeMillis() / minute * minute;
        int status = AndroidRun.addStatus(app, 3, "Shop", "open", "We are open", new ArrayList<>());
        int quiet = AndroidRun.addProfile(app, status, now - 2 * minute, now + 20 * minute, null);
        int ringing = AndroidRun.addProfile(app, status, now - 2 * minute, now + 30 * minute, null);
        Profile profile = DbHandler.getInstance(app).getProfile(ringing, false);
        profile.setNeedAlarm(true);
        DbHandler.getInstance(app).getProfileDao().updateProfile(app, profile);
        AndroidRun.switchOn(app, quiet);
        AndroidRun.switchOn(app, ringing);

        end(app, quiet);
        assertNull(shadowOf(notifications).getNotification(21));

        end(app, ringing);
        Notification alarm = shadowOf(notifications).getNotification(21);
        assertNotNull(alarm);
        assertEquals(app.getString(R.string.alarm_title).replace("%s", "Shop"), alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("alarm_channel", alarm.getChannelId());
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM), alarm.sound);
        assertNotNull(alarm.fullScreenIntent);
        assertTrue(shadowOf(alarm.fullScreenIntent).isBroadcast());
        assertEquals(TestReceiver.class.getName(), shadowOf(alarm.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        // Close
        Notification.Action close = alarm.actions[0];
        assertEquals("Close", close.title.toString());
        close.actionIntent.send();
        AndroidRun.run(app);
        assertNull(shadowOf(notifications).getNotification(21));
    }

    @Test
    public void belowAndroid10TheAlarmScreenRingsUntilClosedOrAMinutePasses() throws Exception {
        Application app = AndroidRun.newUser();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // the intent StatusHandlerUtils starts below API 29
        Intent show = new Intent(app, AlarmDialog.class).putExtra("alarm_title", "Profile Shop has ended")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class, show).setup().get();
        assertEquals("Profile Shop has ended", ((TextView) dialog.findViewById(R.id.alarm_title)).getText().toString());
        assertTrue(MediaPlayerController.getInstance(app).isPlaying());
        dialog.findViewById(R.id.btn_close).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(MediaPlayerController.getInstance(app).isPlaying());

        AlarmDialog unattended = Robolectric.buildActivity(AlarmDialog.class, show).setup().get();
        assertTrue(MediaPlayerController.getInstance(app).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(unattended.isFinishing());
        assertFalse(MediaPlayerController.getInstance(app).isPlaying());
    }
}
