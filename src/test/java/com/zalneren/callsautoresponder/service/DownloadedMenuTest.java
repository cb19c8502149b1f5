package com.zalneren.callsautoresponder.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.StubServer;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import app.billing.model.MenuData;
import app.billing.model.SettingsHandler;

/** The drawer rows downloaded from the stand-in's menu file (update type 1). */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class DownloadedMenuTest {
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SettingsHandler.getInstance(app).saveBoolean("application_activated", true, true);
    }

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    private Map<String, MenuData> drawerRows() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) about.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        Map<String, MenuData> rows = new HashMap<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            MenuData row = (MenuData) adapter.getGroup(i);
            rows.put(row.getName(), row);
        }
        return rows;
    }

    private ShadowAlarmManager.ScheduledAlarm menuAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 3000) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void newUsersDrawerGetsTheStandInsRowsAndTheMenuAlarmRefreshesThem() throws Exception {
        // The first start created the database, which asked for the menu; there is no menu_en.json,
        // so the default menu.json follows.
        assertEquals(1, ServerJobs.pending(DynamicMenuService.class).size());
        ServerJobs.runUntil(() -> menuAlarm() != null);

        Map<String, MenuData> rows = drawerRows();
        assertNotNull(rows.keySet().toString(), rows.get("What's new"));
        assertNotNull(rows.get("Questions and answers"));
        assertNotNull(rows.get("Remove ads"));
        // An in-app item for a feature this version lacks is left out.
        assertNull(rows.get("Voice replies"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/menu/icons/news.png")), rows.get("What's new").getLeftIconBytes());
        assertEquals("http://collector.example/news.html", rows.get("What's new").getLink());

        // The next refresh is in 28 days; its alarm (UpdateReceiver type 1) downloads the menu again.
        ShadowAlarmManager.ScheduledAlarm alarm = menuAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 27 * DAY);
        alarm.operation.send();
        ServerJobs.waitUntil(() -> !ServerJobs.pending(DynamicMenuService.class).isEmpty());
        assertEquals(1, ServerJobs.pending(DynamicMenuService.class).get(0).getIntExtra("type", 0));
    }

    @Test
    public void missingMenuFilesLeaveTheDrawerAsItWasAndRetryNextDay() throws Exception {
        // The alternative menu file (menu_alt) is not on the server, neither localized nor default.
        SettingsHandler.getInstance(app).saveBoolean("use_main_menu_file", false, true);
        ServerJobs.runUntil(() -> menuAlarm() != null);

        ShadowAlarmManager.ScheduledAlarm alarm = menuAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() < System.currentTimeMillis() + 2 * DAY);
        assertFalse(drawerRows().containsKey("What's new"));
    }
}
