package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.telephony.SmsManager;

import com.android.mms.util.MmsUtils;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.mms.MmsRun;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.Collections;

/** An incoming MMS is downloaded, parsed and answered like an SMS. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class IncomingMmsReplyTest {

    private static final String SENDER = "+15551230003";

    /** The M-Retrieve.conf the MMSC answers the download with: To the first recipient, Cc the others. */
    static byte[] retrieveConf(Application app, String from, String... recipients) throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue(from));
        conf.addTo(new EncodedStringValue(recipients[0]));
        for (int i = 1; i < recipients.length; i++) {
            conf.addCc(new EncodedStringValue(recipients[i]));
        }
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        conf.setMessageId("M1".getBytes());
        conf.setTransactionId("T0001".getBytes());
        conf.setDate(System.currentTimeMillis() / 1000);
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("text.txt".getBytes());
        part.setData("hello".getBytes());
        PduBody body = new PduBody();
        body.addPart(part);
        conf.setBody(body);
        return new PduComposer(app, conf).make();
    }

    /**
     * The MMSC's push arrives; if the app asks for the download, the phone process writes
     * {@code downloaded} through the app's provider and reports it. Returns whether a download was asked for.
     */
    static boolean receiveMms(Application app, String from, byte[] downloaded) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastDownloadedMultimediaMessageParams();
        MmsRun.deliver(app, MmsRun.wapPush(MmsRun.notificationInd(from, "http://mmsc.example/m1")));
        AndroidRun.run(app);
        ShadowSmsManager.DownloadMultimediaMessageParams download = sms.getLastDownloadedMultimediaMessageParams();
        if (download == null) {
            return false;
        }
        assertEquals("http://mmsc.example/m1", download.getLocationUrl());
        MmsRun.write(app, download.getContentUri(), downloaded);
        download.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
        AndroidRun.run(app);
        return true;
    }

    @Test
    public void incomingMmsIsDownloadedAndAnswered() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);

        assertTrue("download requested", receiveMms(app, SENDER, retrieveConf(app, SENDER, "+15550000001")));

        assertEquals(1, AndroidRun.sent.size());
        // the reply of status "Busy", the default profile's
        assertArrayEquals(new String[]{SENDER, app.getResources().getStringArray(R.array.status_messages)[0]}, AndroidRun.sent.get(0));
        assertEquals("the downloaded file is deleted", 0, MmsUtils.getMmsDirectory().list().length);
    }

    @Test
    public void groupMmsIsAnsweredOnlyWhenTheProfileAnswersGroups() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);

        // To + Cc: two recipients make a group, which a profile doesn't answer by default
        receiveMms(app, SENDER, retrieveConf(app, SENDER, "+15550000001", "+15550000002"));
        assertEquals(0, AndroidRun.sent.size());

        AndroidRun.settings(app).edit().putBoolean("respond_to_sms_group_key", true).commit();
        receiveMms(app, "+15551230005", retrieveConf(app, "+15551230005", "+15550000001", "+15550000002"));
        assertEquals(1, AndroidRun.sent.size());
        assertEquals("+15551230005", AndroidRun.sent.get(0)[0]);
    }

    @Test
    public void noDownloadWithoutARunningProfileAndNoReplyToABrokenDownload() throws Exception {
        Application app = AndroidRun.newUser();
        assertFalse("no profile on: no download", receiveMms(app, SENDER, new byte[0]));

        AndroidRun.switchOn(app, 1);
        assertTrue(receiveMms(app, SENDER, MmsRun.sendConf(128)));
        assertEquals("not an M-Retrieve.conf: no reply", 0, AndroidRun.sent.size());
        assertEquals("the file is deleted all the same", 0, MmsUtils.getMmsDirectory().list().length);
    }

    @Test
    public void twoMmsDownloadingAtOnceAreEachAnsweredToTheirOwnSender() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        MmsRun.deliver(app, MmsRun.wapPush(MmsRun.notificationInd(SENDER, "http://mmsc.example/m1")));
        AndroidRun.run(app);
        ShadowSmsManager.DownloadMultimediaMessageParams first = sms.getLastDownloadedMultimediaMessageParams();
        MmsRun.deliver(app, MmsRun.wapPush(MmsRun.notificationInd("+15551230005", "http://mmsc.example/m2")));
        AndroidRun.run(app);
        ShadowSmsManager.DownloadMultimediaMessageParams second = sms.getLastDownloadedMultimediaMessageParams();
        assertEquals("http://mmsc.example/m2", second.getLocationUrl());

        // the first download completes while the second is still under way
        MmsRun.write(app, first.getContentUri(), retrieveConf(app, SENDER, "+15550000001"));
        first.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
        AndroidRun.run(app);
        assertEquals(Collections.singletonList(SENDER), AndroidRun.replied(app));

        MmsRun.write(app, second.getContentUri(), retrieveConf(app, "+15551230005", "+15550000001"));
        second.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
        AndroidRun.run(app);
        assertEquals(Arrays.asList(SENDER, "+15551230005"), AndroidRun.replied(app));
    }
}
