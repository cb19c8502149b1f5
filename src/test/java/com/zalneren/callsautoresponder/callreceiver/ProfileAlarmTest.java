package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.data.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import app.db.DbHandler;
import app.util.ScheduleUtils;

/**
 * Profile windows (a responder and keyword profiles) start and end on alarms, and
 * BOOT_COMPLETED arms them again.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ProfileAlarmTest {

    /** The profile alarms set, as "profile_id on|off" to the time they fire. */
    private static Map<String, Long> profileAlarms(Application app) {
        Map<String, Long> alarms = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.actionStartSendSms.equals(intent.getAction())) {
                alarms.put(intent.getIntExtra("profile_id", -1) + (intent.getBooleanExtra("turn_on", false) ? " on" : " off"),
                        alarm.getTriggerAtMs());
            }
        }
        return alarms;
    }

    @Test
    public void endAlarmStopsTheProfileAndBootArmsTheAlarmsAgain() throws Exception {
        Application app = AndroidRun.newUser();
        long minute = 60000L;
        long now = System.currentTimeMillis() / minute * minute;
        int status = AndroidRun.addStatus(app, 3, "Shop", "open", "We are open", new ArrayList<>());
        int running = AndroidRun.addProfile(app, status, now - 2 * minute, now + 30 * minute, null);
        int later = AndroidRun.addProfile(app, status, now + 60 * minute, now + 90 * minute, null);
        int busy = AndroidRun.addProfile(app, 1, now - 2 * minute, now + 20 * minute, null);
        AndroidRun.switchOn(app, running);
        AndroidRun.switchOn(app, later);
        AndroidRun.switchOn(app, busy);
        DbHandler db = DbHandler.getInstance(app);
        assertTrue(db.getProfile(running, false).isWorkingNow());
        assertFalse(db.getProfile(later, false).isWorkingNow());
        assertEquals(busy, db.getCurrentWorkingProfileId());
        Map<String, Long> armed = new TreeMap<>();
        armed.put(busy + " off", now + 20 * minute);
        armed.put(running + " off", now + 30 * minute);
        armed.put(later + " on", now + 60 * minute);
        armed.put(later + " off", now + 90 * minute);
        assertEquals(armed, profileAlarms(app));

        // a reboot loses every alarm; BOOT_COMPLETED arms them again
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidRun.run(app);
        assertEquals(armed, profileAlarms(app));

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            int id = intent.getIntExtra("profile_id", -1);
            if (id == running || id == busy) {
                alarm.operation.send();
            }
        }
        AndroidRun.run(app);
        for (int id : new int[]{running, busy}) {
            Profile stopped = db.getProfile(id, false);
            assertFalse(stopped.isWorkingNow());
            assertFalse(stopped.isActive());
            armed.remove(id + " off");
        }
        assertEquals(armed, profileAlarms(app));
        // the responder's window is over: a missed call gets no reply
        assertEquals(-1, db.getCurrentWorkingProfileId());
        AndroidRun.missedCall(app, "+15551230070");
        assertEquals(0, AndroidRun.sent.size());
    }

    /** A weekday profile (Mon-Fri 09:00-17:00) looked at on a Sunday morning next runs on Monday. */
    @Test
    public void weekdayProfileSeenOnASundayNextRunsOnMonday() throws Exception {
        Application app = AndroidRun.newUser();
        Profile profile = new Profile();
        profile.setStatus(DbHandler.getInstance(app).getStatus(1, false));
        profile.setSenderType(2);
        profile.setRepeatWeekly(true);
        profile.setRepeatDays(false, true, true, true, true, true, false);
        profile.setStartTime("09:00");
        profile.setEndTime("17:00");
        profile.setStartDate("1:5:2025");
        long sunday = new GregorianCalendar(2025, Calendar.JUNE, 1, 10, 0).getTimeInMillis();

        long[] next = ScheduleUtils.getProfileNextRunTime(profile, sunday);

        assertEquals(new GregorianCalendar(2025, Calendar.JUNE, 2, 9, 0).getTimeInMillis(), next[0]);
        assertEquals(new GregorianCalendar(2025, Calendar.JUNE, 2, 17, 0).getTimeInMillis(), next[1]);
    }
}
