package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ProfilesUser.latestDialog;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.message;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.press;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zalneren.callsautoresponder.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.billing.model.PlaceholderReplacer;
import app.db.DbHandler;

/** The status (reply template) editors, EditStatus and its four screens. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class StatusEditorTest {

    @After
    public void tearDown() throws Exception {
        ProfilesUser.done();
    }

    @Test
    public void statusNamesMustBeGivenAndUnique() throws Exception {
        Application app = ProfilesUser.newUser();
        int statuses = DbHandler.getInstance(app).getStatusDao().getAllStatuses().size();
        EditStatus editor = editor(EditResponderStatus.class, new Intent().putExtra("open_add", true));

        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog refused = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.edit_status_no_empty_name), message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = (AlertDialog) latestDialog();
        ((EditText) again.findViewById(R.id.new_status_name)).setText("Busy");
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.edit_status_duplicate_name), message(latestDialog()));
        assertEquals(statuses, DbHandler.getInstance(app).getStatusDao().getAllStatuses().size());

        editor = editor(EditResponderStatus.class, new Intent().putExtra("status_id", 1));
        ((EditText) editor.findViewById(R.id.set_name)).setText("");
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.edit_status_no_empty_name), message(latestDialog()));
        assertEquals("Busy", DbHandler.getInstance(app).getStatusDao().getStatus(1).getName());
    }

    @Test
    public void statusFromTheDrawerIsRenamedWithItsChannelsAndDeletedOnlyWhenNotRunning() throws Exception {
        Application app = ProfilesUser.newUser();
        Activity main = ScreensUser.main();
        EditStatus editor = (EditStatus) ScreensUser.drawer(main, R.string.menu_edit_responder_status);
        settle();
        assertEquals("Busy", text(editor, R.id.set_name));

        ((EditText) editor.findViewById(R.id.set_name)).setText("Busy now");
        EditText message = editor.findViewById(R.id.assign_msg);
        message.setText("Call me later, ");
        message.setSelection(message.length());
        editor.findViewById(R.id.add_tag).performClick();
        AlertDialog tags = (AlertDialog) latestDialog();
        tags.getListView().performItemClick(null, 0, 0);
        settle();
        ((CompoundButton) editor.findViewById(R.id.call_resp)).setChecked(false);
        ((CompoundButton) editor.findViewById(R.id.whatsapp_resp)).setChecked(true);
        editor.findViewById(R.id.btn_save).performClick();
        settle();
        DbHandler db = DbHandler.getInstance(app);
        Status saved = db.getStatusDao().getStatus(1);
        assertEquals("Busy now", saved.getName());
        assertEquals("Call me later, " + PlaceholderReplacer.getPlaceholder(0), db.getMessageDao().getMessage(saved.getMessageId()).getText());
        assertFalse(saved.isRespondToCalls());
        assertTrue(saved.isRespondToWhatsapp());
        assertEquals(-1, shadowOf(editor).getResultCode());

        long tomorrow = System.currentTimeMillis() + 86_400_000L;
        int running = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + 3_600_000L, null);
        db.getProfileDao().setActive(running, true);
        editor = editor(EditResponderStatus.class, new Intent().putExtra("status_id", 2));
        editor.findViewById(R.id.delete_status).performClick();
        assertEquals(app.getString(R.string.delete_active_status), message(latestDialog()));
        db.getProfileDao().setActive(running, false);
        editor.findViewById(R.id.delete_status).performClick();
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(db.getStatusDao().getStatus(2));
        assertNull(db.getProfileDao().getProfileById(running));
    }

    @Test
    public void keywordStatusIsSavedOnlyWithKeywords() throws Exception {
        Application app = ProfilesUser.newUser();
        EditStatus editor = editor(EditKeywordRespStatus.class, new Intent().putExtra("open_add", true));
        AlertDialog add = (AlertDialog) latestDialog();
        ((EditText) add.findViewById(R.id.new_status_name)).setText("Prices");
        press(add, DialogInterface.BUTTON_POSITIVE);
        ((EditText) editor.findViewById(R.id.assign_msg)).setText("Our prices: see the web site");
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.keywords_empty_message), message(latestDialog()));

        ((EditText) editor.findViewById(R.id.keywords)).setText("price,cost");
        ((CompoundButton) editor.findViewById(R.id.can_be_part)).setChecked(true);
        editor.findViewById(R.id.btn_save).performClick();
        settle();
        Status saved = DbHandler.getInstance(app).getStatusDao().getStatusesByType(3).get(0);
        assertEquals("Prices", saved.getName());
        assertEquals("price,cost", saved.getKeywords());
        assertTrue(saved.isKeywordPartOfSentence());
    }

    @Test
    public void sendTestTextsTheTypedNumberAndWantsOne() throws Exception {
        Application app = ProfilesUser.newUser();
        EditStatus editor = editor(EditResponderStatus.class, new Intent().putExtra("status_id", 1));

        editor.findViewById(R.id.btn_send_test).performClick();
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.enter_test_number_title), message(latestDialog()));

        editor.findViewById(R.id.btn_send_test).performClick();
        AlertDialog number = (AlertDialog) latestDialog();
        editText(number.getWindow().getDecorView()).setText("5551230009");
        press(number, DialogInterface.BUTTON_POSITIVE);
        AndroidRun.run(app);
        assertEquals(1, AndroidRun.sent.size());
        assertEquals("5551230009", AndroidRun.sent.get(0)[0]);
        assertEquals(app.getResources().getStringArray(R.array.status_messages)[0], AndroidRun.sent.get(0)[1]);
    }

    @Test
    public void mmsAttachmentPickedInTheChooserIsStoredWithTheMessage() throws Exception {
        Application app = ProfilesUser.newUser();
        EditStatus editor = editor(EditResponderStatus.class, new Intent().putExtra("status_id", 1));
        ((CompoundButton) editor.findViewById(R.id.whatsapp_business_resp)).setChecked(false);

        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
        editor.findViewById(R.id.add_attachment).performClick();
        Intent allFiles = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, allFiles.getAction());
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        shadowOf(editor).receiveResult(allFiles, Activity.RESULT_OK, null);
        settle();
        Intent chooserIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        AttachmentsChooser chooser = Robolectric.buildActivity(AttachmentsChooser.class, new Intent(chooserIntent)).setup().get();
        chooser.findViewById(R.id.audio_att).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", pick.getType());
        File song = new File(app.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        shadowOf(editor).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        settle();

        editor.findViewById(R.id.btn_save).performClick();
        settle();
        DbHandler db = DbHandler.getInstance(app);
        int messageId = db.getStatusDao().getStatus(1).getMessageId();
        assertEquals(2, db.getMessageDao().getMessage(messageId).getType());
        ArrayList<Attachment> attachments = db.getAttachmentDb().getByMessageId(messageId);
        assertTrue(attachments.stream().anyMatch(a -> a.getType() == 3 && new File(Uri.parse(a.getFilePath()).getPath()).length() == 4));
    }

    @Test
    public void backThenSaveKeepsTheEditAndOpensTheSchedule() throws Exception {
        Application app = ProfilesUser.newUser();
        EditStatus editor = editor(EditResponderStatus.class, new Intent().putExtra("status_id", 1));
        ((EditText) editor.findViewById(R.id.set_name)).setText("Busy now");

        editor.onBackPressed();
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Busy now", DbHandler.getInstance(app).getStatusDao().getStatus(1).getName());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(1, shadowOf(editor).getResultIntent().getIntExtra("status_id", -1));
        Intent schedule = shadowOf(editor).getNextStartedActivity();
        assertEquals(SetStatus.class.getName(), schedule.getComponent().getClassName());
    }

    @Test
    public void listButtonsOpenTheListsOfTheStatusAndShowTheirCounts() throws Exception {
        Application app = ProfilesUser.newUser();
        AndroidRun.addToList(app, 1, 1, "Ann Smith", "555-0101", null);
        AndroidRun.addToList(app, 1, 2, "Bob Jones", "555-0102", "Hi Bob");
        AndroidRun.addToList(app, 1, 2, "Cid Moss", "555-0103", "Hi Cid");
        DbHandler.getInstance(app).getBlockDao().insertPhone(1, "+15550104");
        EditStatus editor = editor(EditResponderStatus.class, new Intent().putExtra("status_id", 1));

        assertEquals("1 2 1", text(editor, R.id.emergency_count) + " " + text(editor, R.id.personilized_count)
                + " " + text(editor, R.id.block_count));
        int[][] buttons = {{R.id.emergency, 2}, {R.id.personalized, 3}, {R.id.block, 4}};
        Class<?>[] lists = {EmergencyList.class, PersonalizedContactList.class, BlockList.class};
        for (int i = 0; i < lists.length; i++) {
            editor.findViewById(buttons[i][0]).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(lists[i].getName(), opened.intent.getComponent().getClassName());
            assertEquals(buttons[i][1], opened.requestCode);
            assertEquals(1, opened.intent.getIntExtra("status_id", -1));
        }
        DbHandler.getInstance(app).getBlockDao().insertPhone(1, "+15550105");
        shadowOf(editor).receiveResult(new Intent(app, BlockList.class), Activity.RESULT_OK, null);
        assertEquals("2", text(editor, R.id.block_count));

        editor.findViewById(R.id.btn_set_time).performClick();
        settle();
        Intent schedule = shadowOf(editor).getNextStartedActivity();
        assertEquals(SetStatus.class.getName(), schedule.getComponent().getClassName());
        assertEquals(1, schedule.getIntExtra("status_id", -1));
        assertEquals(1, schedule.getIntExtra("status_type", -1));
    }

    private static EditStatus editor(Class<? extends EditStatus> screen, Intent intent) throws Exception {
        EditStatus editor = Robolectric.buildActivity(screen, intent.setClass(ProfilesUser.app(), screen)).setup().get();
        settle();
        return editor;
    }

    /** What the user's choice on the "all files access" settings screen sets. */
    private static void allFilesAccess(Application app, int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static EditText editText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
