package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.StubServer;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.service.UpdateService;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;


import app.billing.model.SettingsHandler;

/** A new user's licence key is checked against the licence server (its stand-in refuses it). */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class LicenceActivationTest {

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    private static String gateTarget(Application app) {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void refusedKeyShowsTheErrorAndTheAppStaysGated() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ActivationScreen.class.getName(), gateTarget(app));

        ActivationScreen screen = Robolectric.buildActivity(ActivationScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.user_name)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.license_key)).setText("ABC-123");
        screen.findViewById(R.id.activate_button).performClick();

        TextView error = screen.findViewById(R.id.activation_error_description);
        BillingRun.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.activation_error_description), error.getText().toString());
        assertTrue(screen.findViewById(R.id.activate_button).isShown());
        assertFalse(screen.isFinishing());
        assertFalse(SettingsHandler.getInstance(app).getBoolean("application_activated", false));
        assertEquals(ActivationScreen.class.getName(), gateTarget(app));
    }

    @Test
    public void reCheckAlarmDeactivatesALicenceTheServerNoLongerKnows() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveString("activation_user", "ann@example.com", false);
        settings.saveString("serial_key", "ABC-123", false);
        settings.saveBoolean("application_activated", true, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // armed as a successful activation arms it: UpdateReceiver type 8 in 3 days
        UpdateReceiver.setUpdateAlarm(app, 259200000L, 8);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == 11000).findFirst().get().operation.send();
        ServerJobs.waitUntil(() -> !ServerJobs.pending(UpdateService.class).isEmpty());
        ServerJobs.run();
        BillingRun.await(() -> !settings.getBoolean("application_activated", true));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19));
        assertEquals(ActivationScreen.class.getName(), gateTarget(app));
    }
}
