package com.zalneren.callsautoresponder.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import com.android.mms.util.MmsUtils;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.mms.MmsRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** The MMS files the phone process reads and writes through the app's provider. */
@RunWith(AppTestRunner.class)
public class MmsContentProviderTest {

    static Uri uri(String path) {
        return Uri.parse("content://" + MmsContentProvider.getAuthority() + "/" + path);
    }

    @Test
    public void phoneProcessWritesReadsAndDeletesFilesOfTheMmsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = uri("download.1.dat");
        MmsRun.write(app, uri, "a longer first content".getBytes());
        MmsRun.write(app, uri, "pdu".getBytes());
        assertArrayEquals("writing replaces the content", "pdu".getBytes(), MmsRun.read(app, uri));
        File file = new File(MmsUtils.getMmsDirectory(), "download.1.dat");
        assertArrayEquals("pdu".getBytes(), Files.readAllBytes(file.toPath()));

        assertEquals(1, app.getContentResolver().delete(uri, null, null));
        assertFalse(file.exists());
        assertEquals(0, app.getContentResolver().delete(uri, null, null));
    }

    @Test
    public void pathsLeadingOutOfTheMmsFolderAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File outside = new File(MmsUtils.getMmsDirectory().getParentFile(), "secret.dat");
        Files.write(outside.toPath(), "secret".getBytes());
        Uri uri = uri("..%2Fsecret.dat");
        ContentResolver resolver = app.getContentResolver();

        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
        assertEquals(0, resolver.delete(uri, null, null));
        assertArrayEquals("secret".getBytes(), Files.readAllBytes(outside.toPath()));
    }
}
