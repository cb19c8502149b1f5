package com.zalneren.callsautoresponder.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.mms.MmsRun;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.db.DbHandler;
import app.util.FileUtils;

/** A reply whose message is an MMS with attachments is built, sent and its result recorded. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class MmsReplyTest {

    private static final String CALLER = "+15551230004";

    /**
     * Status "Busy" saved as the status editor saves an MMS (message type 2, each picture copied to
     * the app's attachments folder with an attachment row), the profile switched on, a missed call
     * from CALLER. Returns what the app handed to SmsManager.
     */
    static ShadowSmsManager.SendMultimediaMessageParams sendMmsReply(Application app, byte[]... images) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's shared storage
        DbHandler db = DbHandler.getInstance(app);
        db.getMessageDao().updateMessage(1, 2, "Busy");
        for (int i = 0; i < images.length; i++) {
            File file = new File(FileUtils.getAppStorageDir("attachments", -1), "attach1_photo" + i + ".jpg");
            Files.write(file.toPath(), images[i]);
            db.getAttachmentDb().addAttachment(1, 2, file.getName(), "file:" + file.getPath());
        }
        AndroidRun.switchOn(app, 1);
        AndroidRun.missedCall(app, CALLER);
        return shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams();
    }

    /** The platform reports the send with the MMSC's M-Send.conf. */
    static void reportSent(Application app, ShadowSmsManager.SendMultimediaMessageParams sent, int responseStatus) throws Exception {
        sent.getSentIntent().send(app, Activity.RESULT_OK, new Intent().putExtra(SmsManager.EXTRA_MMS_DATA, MmsRun.sendConf(responseStatus)));
        AndroidRun.run(app);
    }

    @Test
    public void mmsReplyCarriesBothImagesAndIsMarkedSent() throws Exception {
        Application app = AndroidRun.newUser();
        byte[] first = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        byte[] second = {(byte) 0xFF, (byte) 0xD8, 4, 5, 6, 7};
        ShadowSmsManager.SendMultimediaMessageParams sent = sendMmsReply(app, first, second);

        // the file the phone process reads through the app's provider, parsed back
        SendReq req = (SendReq) new PduParser(MmsRun.read(app, sent.getContentUri()), true).parse();
        assertEquals(CALLER, req.getTo()[0].getString());
        PduBody body = req.getBody();
        assertEquals(3, body.getPartsNum());
        assertEquals("application/smil", new String(body.getPart(0).getContentType()));
        String smil = new String(body.getPart(0).getData());
        byte[][] images = {first, second};
        for (int i = 1; i <= 2; i++) {
            assertEquals("image/jpeg", new String(body.getPart(i).getContentType()));
            assertArrayEquals(images[i - 1], body.getPart(i).getData());
            // the SMIL shows each image by the part's Content-Location
            assertTrue(smil, smil.contains("<img src=\"" + new String(body.getPart(i).getContentLocation()) + "\""));
        }

        reportSent(app, sent, 128);
        assertEquals("one reply", 1, AndroidRun.rows(app).size());
        assertArrayEquals(new String[]{CALLER, "2"}, AndroidRun.rows(app).get(0));

        // the reports list counts the run's reply in its MMS cell
        ReportsList reports = Robolectric.buildActivity(ReportsList.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View run = ((RecyclerView) reports.findViewById(R.id.report_list)).getChildAt(0);
        assertEquals("1", ((TextView) run.findViewById(R.id.mms_count)).getText().toString());
        assertEquals(View.VISIBLE, run.findViewById(R.id.mms_layout).getVisibility());
        assertEquals(View.GONE, run.findViewById(R.id.sent_layout).getVisibility());
    }

    @Test
    public void mmsRefusedByTheMmscIsMarkedFailed() throws Exception {
        Application app = AndroidRun.newUser();
        reportSent(app, sendMmsReply(app, new byte[]{1, 2}), 0xE0); // Error-permanent-failure
        assertArrayEquals(new String[]{CALLER, "3"}, AndroidRun.rows(app).get(0));
    }
}
