package com.zalneren.callsautoresponder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's read-only providers of profiles, sending report rows and subscription texts,
 * queried through the ContentResolver at the authorities the manifest declares.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ContentProvidersTest {
    static final Uri PROFILES = Uri.parse("content://com.zalneren.web.keywordsmsautoreply.profilers");
    static final Uri SENDING = Uri.parse("content://com.zalneren.web.keywordsmsautoreply.sending.mms");
    static final Uri SUBSCRIBERS = Uri.parse("content://com.zalneren.web.keywordsmsautoreply.subscribers");

    @Test
    public void providersAnswerWithTheProfilesTheReportRowsAndTheSubscriptionTexts() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);
        AndroidRun.missedCall(app, "+15551230001");
        ContentResolver resolver = app.getContentResolver();

        // the profile list's query (ProfileFragment): the default responder profile, now active
        assertEquals(PROFILES, ProfileContentProvider.getContentUri());
        try (Cursor c = resolver.query(PROFILES, new String[]{"_id", "is_active"}, "status_type=? AND is_temporary=0", new String[]{"1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }

        // the sending rows: the whole table, one row by id (ANDed with the caller's selection)
        try (Cursor c = resolver.query(SENDING, new String[]{"_id", "phone_number", "status"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+15551230001", c.getString(1));
            assertEquals(2, c.getInt(2));
        }
        try (Cursor c = resolver.query(Uri.withAppendedPath(SENDING, "1"), null, "status=?", new String[]{"2"}, null)) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = resolver.query(Uri.withAppendedPath(SENDING, "2"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals("vnd.android.cursor.dir/com.zalneren.uinbox", resolver.getType(SENDING));
        assertEquals("vnd.android.cursor.item/messages", resolver.getType(Uri.withAppendedPath(SENDING, "1")));

        // the subscription texts seeded with the database: opt-out, opt-in, legal, help, privacy...
        try (Cursor c = resolver.query(SUBSCRIBERS, new String[]{"type", "message"}, "status_id=?", new String[]{"-1"}, "type")) {
            assertEquals(7, c.getCount());
        }
    }

    @Test
    public void providersAreReadOnly() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_id", 9);
        for (Uri uri : new Uri[]{PROFILES, SENDING, SUBSCRIBERS}) {
            assertThrows(SQLException.class, () -> resolver.insert(uri, values));
            assertThrows(SQLException.class, () -> resolver.update(uri, values, null, null));
            assertThrows(SQLException.class, () -> resolver.delete(uri, null, null));
        }
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.withAppendedPath(SENDING, "x")));
    }
}
