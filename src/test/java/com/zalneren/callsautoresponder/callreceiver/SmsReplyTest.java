package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalneren.callsautoresponder.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** An incoming SMS while the default responder profile ("Busy") runs. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class SmsReplyTest {

    @Test
    public void smsGetsOneReplyAndTheSameSmsWithin20SecondsNone() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);

        AndroidRun.sms(app, "+15551230002", "Are you there?");
        AndroidRun.sms(app, "+15551230002", "Are you there?");

        assertEquals(1, AndroidRun.sent.size());
        assertEquals("+15551230002", AndroidRun.sent.get(0)[0]);
        assertEquals("Sorry, I can't talk right now. I will call you back later.", AndroidRun.sent.get(0)[1]);
        assertEquals(1, AndroidRun.rows(app).size());
        assertEquals("2", AndroidRun.rows(app).get(0)[1]);
        assertEquals(1, AndroidRun.counter(app));

        // switching the profile off and on again clears the guard: the same SMS is answered anew
        StatusHandlerUtils.removeProfile(false, app, 1);
        AndroidRun.run(app);
        AndroidRun.switchOn(app, 1);
        AndroidRun.sms(app, "+15551230002", "Are you there?");
        assertEquals(2, AndroidRun.rows(app).size());
    }
}
