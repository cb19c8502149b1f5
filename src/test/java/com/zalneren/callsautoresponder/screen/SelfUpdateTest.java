package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;


import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.StubServer;
import com.zalneren.callsautoresponder.service.UpdateService;
import com.zalneren.callsautoresponder.AppStartTest;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app.billing.model.MenuData;
import app.billing.model.SettingsHandler;

/** The update check against the stand-in's update.json (versionCode 121), download and install (update type 2). */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class SelfUpdateTest {
    private static final String APP_URL = "http://collector.example/app/callsautoresponder-121.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsHandler settings = SettingsHandler.getInstance(app);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // behind the activation gate, past the first-start tutorial
        AppStartTest.returningUser();
    }

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    /** UpdateReceiver's update-check alarm (type 2, request code 4000). */
    private ShadowAlarmManager.ScheduledAlarm weeklyAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 4000) {
                return alarm;
            }
        }
        throw new AssertionError("no update-check alarm");
    }

    @Test
    public void newUserIsOfferedTheNewerVersionWhichDownloadsAndInstalls() throws Exception {
        // the main screen's first start checks for an update (installed: versionCode 120)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerJobs.runUntil(() -> ServerJobs.dialogId(main) != 0);
        assertEquals(41, ServerJobs.dialogId(main));

        // "Update": the storage permission is asked for and granted, then DownloadManager fetches appUrl
        main.doPositiveClick(41, false);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(25, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(APP_URL, shadowOf(request).getUri().toString());

        // the download itself, as DownloadManager does it, then its completion broadcast
        Uri destination = shadowOf(request).getDestination();
        try (InputStream in = new URL(APP_URL).openStream()) {
            Files.copy(in, Paths.get(destination.getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zalneren.web.keywordsmsautoreply.provider/downloads/callsautoresponder-121.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void checkUpdateWithTheLatestVersionInstalledSaysThereIsNone() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 121;
        settings.saveBoolean("first_check_update", true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // drawer: "Check for update"
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        ExpandableListAdapter rows = drawer.getExpandableListAdapter();
        for (int i = 0; i < rows.getGroupCount(); i++) {
            if (main.getString(R.string.menu_check_update).equals(((MenuData) rows.getGroup(i)).getName())) {
                drawer.performItemClick(null, i, rows.getGroupId(i));
            }
        }
        ServerJobs.runUntil(() -> ServerJobs.dialogId(main) != 0);
        assertEquals(102, ServerJobs.dialogId(main));
        assertFalse(settings.getBoolean("need_update", false));
    }

    @Test
    public void weeklyAlarmFindsTheUpdateInTheBackgroundAndTheNextStartOffersIt() throws Exception {
        // granting exact alarms arms the weekly check; when it fires, the check runs without a screen
        settings.saveBoolean("first_check_update", true, true);
        app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        weeklyAlarm().operation.send();
        ServerJobs.runUntil(() -> settings.getBoolean("need_update", false));
        assertEquals(APP_URL, settings.getString("update_url", null));
        // re-armed for the next week
        assertTrue(weeklyAlarm().getTriggerAtMs() > System.currentTimeMillis() + 6 * 86400000L);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41, ServerJobs.dialogId(main));
        assertEquals(0, ServerJobs.pending(UpdateService.class).size());
    }
}
