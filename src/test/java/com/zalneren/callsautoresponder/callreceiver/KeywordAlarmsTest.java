package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.StubServer;
import com.zalneren.callsautoresponder.billing.BillingJobService;
import com.zalneren.callsautoresponder.service.PurchaseHandlerIntentService;
import com.zalneren.callsautoresponder.screen.BuyKeywords;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import app.billing.model.KeywordBillingData;
import app.billing.model.SettingsHandler;
import app.db.DbHandler;

/** The keyword alarms of UpdateReceiver (types 6, 7, 9) and their re-arming after a boot. */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class KeywordAlarmsTest {
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    private void deliver(int updateType) throws Exception {
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).putExtra("update_type", updateType));
        ServerJobs.waitUntil(() -> true);
    }

    private KeywordBillingData trialPlan() {
        for (KeywordBillingData plan : DbHandler.getInstance(app).getResultDao().getAll()) {
            if (plan.getBillingId() == 1) {
                return plan;
            }
        }
        return null;
    }

    @Test
    public void trialAlarmEndsTheBuiltInPlanOnlyAfterSevenDays() throws Exception {
        SettingsHandler settings = SettingsHandler.getInstance(app);
        long installTime = settings.getLong("install_time", 0);
        deliver(6);
        assertNotNull("too early: the trial stays", trialPlan());

        // a week later (the clock of the app is the real one: the install is moved back instead)
        settings.saveLong("install_time", installTime - 7 * DAY, true);
        deliver(6);
        assertNull(trialPlan());
        assertFalse(settings.getBoolean("trial_active", true));
    }

    @Test
    public void purchaseQueryAlarmAsksTheLicenceServerWhichGrantsNothing() throws Exception {
        StubServer.start();
        deliver(7);
        // The query re-arms itself in 4 minutes and runs as a job.
        assertNotNull(alarm(10000));
        assertEquals(1, ServerJobs.pending(BillingJobService.class).size());
        ServerJobs.run();
        // the stand-in's refusal (resultCode -1) is read
        BooleanSupplier refused = () -> ShadowLog.getLogsForTag(BillingJobService.TAG).stream()
                .anyMatch(l -> l.msg.contains("error: -1"));
        ServerJobs.waitUntil(refused);
        assertTrue(refused.getAsBoolean());
        // nothing to hand on to the purchase bookkeeping
        assertTrue(shadowOf(app).getAllStartedServices().stream().noneMatch(
                i -> i.getComponent().getClassName().equals(PurchaseHandlerIntentService.class.getName())));
        assertNotNull(trialPlan());
    }

    @Test
    public void bootReArmsTheQueryAndExpiryAlarmsAndTheExpiryNoticeOpensTheShop() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ServerJobs.waitUntil(() -> true);
        // Android runs the profile refresh the boot started (StatusHandler)
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (StatusHandler.class.getName().equals(started.getComponent().getClassName())) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(StatusHandler.class, started).create().get(), started);
            }
        }
        long trialEnd = trialPlan().getTimestamp();
        // type 7: the trial plan (subscription row 1) is queried when it ends
        assertEquals(trialEnd, alarm(10001).getTriggerAtMs());
        // type 9: the expiry notice two days before
        ShadowAlarmManager.ScheduledAlarm notice = alarm(12000);
        assertEquals(trialEnd - 2 * DAY, notice.getTriggerAtMs());

        notice.operation.send();
        ServerJobs.waitUntil(() -> true);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20);
        assertNotNull(shown);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BuyKeywords.class.getName(), open.getComponent().getClassName());
    }
}
