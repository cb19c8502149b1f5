package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ScreensUser.allowAsked;
import static com.zalneren.callsautoresponder.screen.ScreensUser.answer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.drawer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.tap;
import static com.zalneren.callsautoresponder.screen.ScreensUser.text;
import static com.zalneren.callsautoresponder.screen.ScreensUser.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;

import com.zalneren.callsautoresponder.AppStartTest;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.db.DbHandler;
import app.util.FileUtils;

/**
 * Backup to Google Drive (BackupStore) and restore (BackupRestore's DbHandler.deSerializeDataBase).
 * Google's token and the Drive server can't be had here: the token service refuses the account, the upload
 * ends in its error message, and the restore step is fed the file the backup wrote, as Drive would hand it back.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ScreensUser.PlayServices.class)
public class DriveBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Play services' token service as it answers when Google's service is disabled for the app: no token. */
    private static class NoToken extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            Bundle answer = new Bundle();
            answer.putString("Error", "ServiceDisabled");
            reply.writeNoException();
            reply.writeInt(1);
            answer.writeToParcel(reply, 0);
            return true;
        }
    }

    private Status status(String name) {
        DbHandler db = DbHandler.getInstance(app);
        return db.getStatus((int) db.getStatusDao().getStatusIdByName(name), false);
    }

    @Test
    public void backupPicksTheAccountAndSerializesTheDatabaseWhichAFreshInstallRestores() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@gmail.com", "com.google"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken"), new NoToken());
        Activity main = ScreensUser.main();
        AndroidRun.addStatus(app, 1, "Shop", "", "We are open", new ArrayList<>());
        int office = AndroidRun.addStatus(app, 3, "Office", "hours", "Back at 9", new ArrayList<>());
        AndroidRun.addProfile(app, office, -1, -1, null);

        Activity backup = drawer(main, R.string.menu_backup);
        assertEquals(BackupStore.class, backup.getClass());
        tap(backup, R.id.btn_backup);
        // the Google account: the permission first, then Google's account picker
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, allowAsked(backup));
        Intent picker = answer(backup, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // then storage, and the upload starts
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, allowAsked(backup));
        waitUntil(() -> text(backup, R.id.backup_description).equals(app.getString(R.string.backup_upload_error)));
        assertEquals(app.getString(R.string.btn_close), text(backup, R.id.btn_backup));
        byte[] uploaded = Files.readAllBytes(new File(FileUtils.getAppStorageDir("attachments", -1), "serialized_autoresponses.db").toPath());

        // a fresh install; the restore step deserializes the downloaded file into the new database
        DbHandler.closeDatabase();
        assertTrue(CallsAutoresponderApplication.getStorageContext(app).getDatabasePath("autoresponses.db").delete());
        AndroidRun.newUser();
        assertEquals(-1, DbHandler.getInstance(app).getStatusDao().getStatusIdByName("Shop"));
        File download = DbHandler.getInstance(app).getTemporaryDbFile();
        Files.write(download.toPath(), uploaded);
        assertTrue(DbHandler.getInstance(app).deSerializeDataBase(download));

        assertEquals("We are open", status("Shop").getMessage().getText());
        assertEquals("Back at 9", status("Office").getMessage().getText());
        assertEquals("hours", status("Office").getKeywords());
        ArrayList<Profile> profiles = DbHandler.getInstance(app).getProfileDao().getProfilesByStatusId(status("Office").getId());
        assertEquals(1, profiles.size());
        assertEquals(3, profiles.get(0).getSenderType());
    }

    @Test
    public void firstStartRestoreSearchRefusedByGoogleShowsTheGeneralError() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@gmail.com", "com.google"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken"), new NoToken());
        AppStartTest.activated();
        Activity restore = AppStartTest.start(AppStartTest.launcher());
        assertEquals(BackupRestore.class, restore.getClass());

        tap(restore, R.id.btn_restore);
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, allowAsked(restore));
        answer(restore, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
        waitUntil(() -> restore.findViewById(R.id.backup_info).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.backup_general_error), text(restore, R.id.backup_message));
    }
}
