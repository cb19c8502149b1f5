package com.zalneren.callsautoresponder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zalneren.callsautoresponder.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.billing.model.SettingsHandler;
import app.db.DbHandler;
import app.db.ProfilesTable;

/** The two home-screen widgets and the running-status summary (ShortStatus) the first one opens. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class RunningStatusWidgetsTest {

    @Test
    public void counterWidgetOpensTheRunningStatusWhoseOffStopsTheProfile() throws Exception {
        Application app = AndroidRun.newUser();
        SettingsHandler.getInstance(app).saveBoolean("application_activated", true, true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidgets(CallsAutoresponderWidget.class, R.layout.widget_layout, 1)[0];
        assertEquals("x", badge(widgets, widget));

        long minute = 60_000L;
        long now = System.currentTimeMillis() / minute * minute;
        int profile = AndroidRun.addProfile(app, 1, now - 2 * minute, now + 90 * minute, null);
        AndroidRun.switchOn(app, profile);
        AndroidRun.missedCall(app, "+15551230001");
        assertEquals("1", badge(widgets, widget));

        widgets.getViewFor(widget).findViewById(R.id.imageButton).performClick();
        Intent summary = shadowOf(app).getNextStartedActivity();
        assertEquals(ShortStatus.class.getName(), summary.getComponent().getClassName());
        ShortStatus screen = Robolectric.buildActivity(ShortStatus.class, summary).setup().get();
        assertEquals(app.getString(R.string.widget_status).replace("%s", "Busy"), text(screen, R.id.status_name));
        assertEquals(app.getString(R.string.sent_messages_count_txt).replace("%s", "1"), text(screen, R.id.messages_count));
        // time left until the profile's end, rounded up to the minute
        assertTrue(text(screen, R.id.time_duration), text(screen, R.id.time_duration).matches("1:(29|30|31)"));

        screen.findViewById(R.id.btn_off).performClick();
        AndroidRun.run(app);
        assertTrue(screen.isFinishing());
        assertFalse(DbHandler.getInstance(app).getProfileDao().getProfileById(profile).isActive());
        assertEquals(-1, StatusHandlerUtils.getCurrentRespProfileId(app));
        assertEquals("x", badge(widgets, widget));
    }

    @Test
    public void onOffWidgetTurnsTheDefaultProfileOnAndOffAndRecreatesAMissingOne() throws Exception {
        Application app = AndroidRun.newUser();
        ProfilesTable profiles = DbHandler.getInstance(app).getProfileDao();
        profiles.deleteProfile(app, profiles.getDefaultProfileId());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidgets(OneStatusWidget.class, R.layout.on_off_widget_layout, 1)[0];
        int defaultProfile = profiles.getDefaultProfileId();
        assertTrue(defaultProfile > 0);

        tap(app, widgets, widget);
        assertTrue(profiles.getProfileById(defaultProfile).isActive());
        assertEquals(defaultProfile, StatusHandlerUtils.getCurrentRespProfileId(app));

        tap(app, widgets, widget);
        assertFalse(profiles.getProfileById(defaultProfile).isActive());
        assertEquals(-1, StatusHandlerUtils.getCurrentRespProfileId(app));
    }

    private static void tap(Application app, ShadowAppWidgetManager widgets, int widget) throws Exception {
        widgets.getViewFor(widget).findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AndroidRun.run(app);
    }

    private static String badge(ShadowAppWidgetManager widgets, int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.textView)).getText().toString();
    }

    private static String text(ShortStatus screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
