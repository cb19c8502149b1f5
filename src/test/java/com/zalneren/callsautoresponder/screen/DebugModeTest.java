package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.StubServer;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.web.keywordsmsautoreply.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;
import app.db.DbHandler;

/** About's seven taps, the debug-mode message to the collector, and the log flushed to a file. */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class DebugModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated/0");
        allFilesAccess(AppOpsManager.MODE_DEFAULT);
        SettingsHandler.getInstance(app).saveBoolean("application_activated", true, true);
    }

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    /** The all-files access switch in Settings; a new install has none. */
    private void allFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Opens About, taps the version seven times and fills in the debug dialog. */
    private About sevenTapsAndDialog(String name, String email, String bug) {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView version = about.findViewById(R.id.about_version_number);
        assertEquals("12.0", version.getText().toString());
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.debug_user_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.debug_user_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.bug_description)).setText(bug);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    @Test
    public void sevenTapsTurnDebugModeOnTellTheCollectorAndTheFlushWritesTheLogFile() throws Exception {
        String bug = "replies stop at night " + System.nanoTime();
        About about = sevenTapsAndDialog("Ann Lee", "ann@example.com", bug);
        assertTrue(AppConfig.isSendServerLog(app));
        assertEquals(View.VISIBLE, about.findViewById(R.id.debug_layout).getVisibility());

        ServerJobs.runUntil(() -> ServerJobs.posted("/report.php", bug) != null);
        JSONObject form = ServerJobs.posted("/report.php", bug);
        assertNotNull(form);
        assertEquals("bug", form.getString("type"));
        assertTrue(form.getString("text"), form.getString("text").matches(
                "appVersion=12\\.0 userName=Ann_Lee\\d{5} userEmail=ann@example\\.com bugDescription=" + bug + " "));

        // debug mode stores each log line through WriteLogService, which Android starts
        int lines = 0;
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (WriteLogService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(WriteLogService.class, started).create().startCommand(0, ++lines);
            }
        }
        int expected = lines;
        ServerJobs.waitUntil(() -> {
            try (Cursor stored = DbHandler.getInstance(app).getLogsDao().queryAllLogs()) {
                return stored.getCount() >= expected;
            }
        });

        // "flush log to file": storage permission, then all-files access from the settings screen
        about.findViewById(R.id.btn_flash_log_to_file).performClick();
        assertEquals(111, shadowOf(about).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        about.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent settings = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(about).receiveResult(settings, android.app.Activity.RESULT_OK, null);

        File log = new File(Environment.getExternalStorageDirectory(), "KeywordSmsAutoreply/logs/LemiLogs.txt");
        ServerJobs.runUntil(log::exists);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Start Debug Mode: appVersion=12.0 userName=Ann_Lee"));
        // the flush ends debug mode
        assertFalse(AppConfig.isSendServerLog(app));
        assertEquals(View.GONE, about.findViewById(R.id.debug_layout).getVisibility());
    }

    @Test
    public void missingEmailIsRefusedAndNothingIsSent() throws Exception {
        About about = sevenTapsAndDialog("Ann Lee", "", "replies stop at night");
        assertEquals(43, ServerJobs.dialogId(about));
        assertFalse(AppConfig.isSendServerLog(app));
        assertEquals(0, ServerJobs.pending(ServerRequestService.class).size());
    }
}
