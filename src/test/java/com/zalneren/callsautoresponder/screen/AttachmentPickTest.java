package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ScreensUser.answer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;

/** Attachments, the picture branch: AttachmentsChooser's gallery chooser, its result, the resized picture in the message. */
@RunWith(AppTestRunner.class)
public class AttachmentPickTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPickedPictureComesBackFromTheChooserIntoTheMessage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        // a picture the gallery hands out through its content provider
        File photo = new File(app.getFilesDir(), "tmp/photo.png");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        Uri picked = FileProvider.getUriForFile(app, "com.zalneren.web.keywordsmsautoreply.keyword.fileprovider", photo);

        ScreensUser.main();
        Activity editor = ListsUser.newStatus(EditResponderStatus.class, "Shop");
        // all-files access given before (StatusEditorTest follows that step and the audio branch)
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap(editor, R.id.add_attachment);
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AttachmentsChooser.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(5, asked.requestCode);
        Activity chooser = Robolectric.buildActivity(AttachmentsChooser.class, asked.intent).setup().get();
        tap(chooser, R.id.image_att);
        Intent gallery = answer(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        assertEquals("image/*", gallery.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(2, result.getIntExtra("ExtraType", -1));
        assertEquals(picked, result.getData());

        shadowOf(editor).callOnActivityResult(asked.requestCode, shadowOf(chooser).getResultCode(), result);
        ScreensUser.idle();
        Spanned message = ((EditText) editor.findViewById(R.id.assign_msg)).getText();
        assertEquals(1, message.getSpans(0, message.length(), AttachmentImageSpan.class).length);
    }

    @Test
    public void aPickedSongThatCannotBeOpenedGivesTheAttachmentError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        // a song the audio picker hands out, gone by the time it is read
        Uri picked = Uri.fromFile(new File(app.getCacheDir(), "song.mp3"));

        ScreensUser.main();
        Activity editor = ListsUser.newStatus(EditResponderStatus.class, "Shop");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap(editor, R.id.add_attachment);
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(AttachmentsChooser.class, asked.intent).setup().get();
        tap(chooser, R.id.audio_att);
        answer(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(3, shadowOf(chooser).getResultIntent().getIntExtra("ExtraType", -1));

        shadowOf(editor).callOnActivityResult(asked.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ScreensUser.idle();
        assertTrue(ScreensUser.shows(editor, R.string.toast_attachment_error));
        Spanned message = ((EditText) editor.findViewById(R.id.assign_msg)).getText();
        assertEquals(0, message.getSpans(0, message.length(), AttachmentImageSpan.class).length);
    }
}
