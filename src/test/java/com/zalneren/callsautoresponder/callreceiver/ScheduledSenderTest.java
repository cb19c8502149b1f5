package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ContactsProviderStandIn;
import com.zalneren.callsautoresponder.data.ContactData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.db.DbHandler;

/** A sender profile whose start time has come sends its text to every recipient of its list. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ScheduledSenderTest {

    @Test
    public void senderProfileSendsToBothRecipients() throws Exception {
        Application app = AndroidRun.newUser();
        ArrayList<ContactData> recipients = new ArrayList<>();
        long ann = ContactsProviderStandIn.addContact(app.getContentResolver(), "me", "local", "Ann", "+15551230050");
        long bob = ContactsProviderStandIn.addContact(app.getContentResolver(), "me", "local", "Bob", "+15551230051");
        recipients.add(new ContactData(-1, "0r" + ann, "Ann"));
        recipients.add(new ContactData(-1, "0r" + bob, "Bob"));
        int status = AndroidRun.addStatus(app, 2, "Sale", null, "Sale today: 20% off", recipients);
        long now = System.currentTimeMillis() / 60000L * 60000L;
        int sender = AndroidRun.addProfile(app, status, now, now, null);

        AndroidRun.switchOn(app, sender);
        // the second SMS waits out the 3 s between two SMS, then the resend alarm sends it
        assertEquals(1, AndroidRun.sent.size());
        Thread.sleep(3100);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (AlarmReceiver.actionStartResendSms.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        AndroidRun.run(app);

        assertEquals(2, AndroidRun.sent.size());
        assertEquals(new HashSet<>(Arrays.asList("+15551230050", "+15551230051")),
                new HashSet<>(Arrays.asList(AndroidRun.sent.get(0)[0], AndroidRun.sent.get(1)[0])));
        assertEquals("Sale today: 20% off", AndroidRun.sent.get(1)[1]);
        for (String[] row : AndroidRun.rows(app)) {
            assertEquals("2", row[1]);
        }
        assertFalse(DbHandler.getInstance(app).getProfile(sender, false).isWorkingNow());
    }
}
