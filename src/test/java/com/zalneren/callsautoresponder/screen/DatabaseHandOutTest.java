package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import app.db.DbHandler;

/** An outside app picks the database file (FileSelectActivity) and reads it through the FileProvider. */
@RunWith(AppTestRunner.class)
public class DatabaseHandOutTest {

    @Test
    public void anOutsideAppGetsAReadableCopyOfTheDatabase() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.addStatus(app, 1, "Shop", "", "We are open", new ArrayList<>());
        DbHandler.closeDatabase();

        // the outside app asks Android for a database file
        Intent pick = new Intent(Intent.ACTION_PICK).setType("application/x-sqlite3");
        ResolveInfo info = app.getPackageManager().resolveActivity(pick, 0);
        assertEquals(FileSelectActivity.class.getName(), info.activityInfo.name);
        Activity screen = Robolectric.buildActivity(FileSelectActivity.class, pick).setup().get();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("com.zalneren.callsautoresponder.ACTION_RETURN_DBFILE", result.getAction());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = result.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalneren.web.keywordsmsautoreply.keyword.fileprovider", uri.getAuthority());

        byte[] database = Files.readAllBytes(CallsAutoresponderApplication.getStorageContext(app)
                .getDatabasePath("autoresponses.db").toPath());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertNotNull(in);
            assertArrayEquals(database, in.readAllBytes());
        }
        assertTrue(new String(database, 0, 15, "US-ASCII").startsWith("SQLite format 3"));
    }

    @Test
    public void withoutADatabaseFileTheOutsideAppGetsNoFile() throws Exception {
        Application app = AndroidRun.newUser();
        DbHandler.closeDatabase();
        Files.delete(CallsAutoresponderApplication.getStorageContext(app).getDatabasePath("autoresponses.db").toPath());

        Intent pick = new Intent(Intent.ACTION_PICK).setType("application/x-sqlite3");
        Activity screen = Robolectric.buildActivity(FileSelectActivity.class, pick).setup().get();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
