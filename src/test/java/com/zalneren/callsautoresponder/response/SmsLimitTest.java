package com.zalneren.callsautoresponder.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.text.format.DateUtils;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AlarmReceiver;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMS limit of the Settings screen ("Limit the number of replies": count and unit) reaches
 * SendSmsService: a reply over the limit is not sent but stays queued for the resend alarm.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class SmsLimitTest {

    @Test
    public void withOneReplyPerHourTheNextReplyWaitsForTheResendAlarm() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);
        // one second between replies (instead of the phone's own 3 s)
        AndroidRun.settings(app).edit().putBoolean("has_sms_wait_time_key", true).putString("sms_min_wait_time_key", "1").commit();
        AndroidRun.sms(app, "+15551230041", "hi");
        Thread.sleep(1100);
        AndroidRun.sms(app, "+15551230042", "hi");
        assertEquals(2, AndroidRun.sent.size());

        // as the Settings screen stores them: the switch, the count as text, the unit's entry value
        AndroidRun.settings(app).edit().putBoolean("has_sms_limit_key", true)
                .putString("sms_limit_count_key", "1").putString("sms_limit_unit_key", "hour").commit();
        Thread.sleep(1100);
        long before = System.currentTimeMillis();
        AndroidRun.sms(app, "+15551230043", "hi");
        long after = System.currentTimeMillis();
        Thread.sleep(1100);
        AndroidRun.sms(app, "+15551230044", "hi");

        assertEquals(3, AndroidRun.sent.size());
        assertEquals("1", AndroidRun.rows(app).get(3)[1]);
        List<Long> resend = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (AlarmReceiver.actionStartResendSms.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                resend.add(alarm.getTriggerAtMs() - DateUtils.HOUR_IN_MILLIS - 10);
            }
        }
        assertEquals(1, resend.size());
        assertTrue(resend.get(0) >= before && resend.get(0) <= after);
    }
}
