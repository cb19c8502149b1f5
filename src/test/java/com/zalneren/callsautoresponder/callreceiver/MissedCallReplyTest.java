package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.zalneren.callsautoresponder.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Calls while the default responder profile ("Busy") runs. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class MissedCallReplyTest {

    @Test
    public void missedCallGetsOneSmsAndTheReportRowIsSent() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);

        AndroidRun.missedCall(app, "+15551230001");

        assertEquals(1, AndroidRun.sent.size());
        assertEquals("+15551230001", AndroidRun.sent.get(0)[0]);
        assertEquals("Sorry, I can't talk right now. I will call you back later.", AndroidRun.sent.get(0)[1]);
        assertEquals(1, AndroidRun.rows(app).size());
        assertEquals("2", AndroidRun.rows(app).get(0)[1]);
        assertEquals(1, AndroidRun.counter(app));
    }

    @Test
    public void answeredCallGetsAReplyOnlyWhenTheProfileSaysSo() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);

        answeredCall(app, "+15551230006");
        assertEquals(0, AndroidRun.rows(app).size());

        AndroidRun.settings(app).edit().putBoolean("respond_even_call_answerd_key", true).commit();
        answeredCall(app, "+15551230007");
        assertEquals(1, AndroidRun.sent.size());
        assertEquals("+15551230007", AndroidRun.sent.get(0)[0]);
    }

    private static void answeredCall(Application app, String number) throws Exception {
        AndroidRun.phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, number);
        AndroidRun.phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        AndroidRun.phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, number);
    }
}
