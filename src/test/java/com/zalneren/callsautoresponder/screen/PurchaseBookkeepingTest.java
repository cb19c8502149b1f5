package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TableLayout;

import androidx.fragment.app.DialogFragment;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.service.PurchaseHandlerIntentService;
import com.zalneren.marketlib.Purchase;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.billing.model.AppConfig;
import app.billing.model.KeywordBillingData;
import app.billing.model.MenuData;
import app.db.DbHandler;

/**
 * Purchases reported through BaseActivity's billing listener (here: by the test's own call)
 * unlock features, hide their drawer rows and record keyword plans; PurchaseHandlerIntentService
 * applies a purchase query's result.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class PurchaseBookkeepingTest {
    private static final String VIBER_SKU = "smsautoreply.viber";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the downloaded menu's in-app row for Viber replies (a feature this build ships locked)
        DbHandler.getInstance(app).getKeywordDao().saveMenuItems(new ArrayList<>(Arrays.asList(new MenuData(0,
                "Viber replies", "Answer Viber messages", null, 0, null, null, null, 3, null, true, false, 2,
                VIBER_SKU, "has.viber", true))), false);
    }

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    private static List<String> drawerRows(BaseActivity screen) {
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            rows.add(((MenuData) adapter.getGroup(i)).getName());
        }
        return rows;
    }

    private List<String> plans() {
        List<String> skus = new ArrayList<>();
        for (KeywordBillingData plan : DbHandler.getInstance(app).getResultDao().getAll()) {
            skus.add(plan.getSku());
        }
        return skus;
    }

    @Test
    public void reportedPurchaseUnlocksItsFeatureHidesItsRowAndRecordsThePlan() throws Exception {
        KeywordDashboard screen = Robolectric.buildActivity(KeywordDashboard.class).setup().get();
        assertTrue(drawerRows(screen).contains("Viber replies"));
        assertFalse(AppConfig.isViberEnabled(app));

        screen.billingListener.onPurchaseFinishedSucessfully(VIBER_SKU);
        screen.billingListener.onPurchaseFinishedSucessfully("3m");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppConfig.isViberEnabled(app));
        assertFalse(drawerRows(screen).contains("Viber replies"));
        assertEquals(Arrays.asList("3m", ""), plans());
        TableLayout table = screen.findViewById(R.id.subscriptions_table);
        BillingRun.await(() -> table.getChildCount() == 3);
    }

    @Test
    public void queriedPurchasesAreAppliedAndTheSubscriptionsTableRefreshes() throws Exception {
        DbHandler.getInstance(app).getResultDao().markPurchased(
                DbHandler.getInstance(app).getSendingQueueDao().getBySku("12m").getBillingId());
        AppConfig.updateUiConst(app, "has.viber", true);
        InsertKeywordCode codes = Robolectric.buildActivity(InsertKeywordCode.class).setup().get();
        TableLayout table = codes.findViewById(R.id.subscriptions_table);
        assertEquals(3, table.getChildCount());

        // the query now reports the 1- and 3-month plans: Viber and the 12-month plan are no longer owned
        KeywordDashboard screen = Robolectric.buildActivity(KeywordDashboard.class).setup().get();
        screen.launchPurchase(DbHandler.getInstance(app).getSendingQueueDao().getBySku("3m"), "inapp");
        long now = System.currentTimeMillis();
        screen.billingListener.onPurchasesUpdated(Arrays.asList(new Purchase("1m", 1, true, now), new Purchase("3m", 1, true, now)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PurchaseHandlerIntentService.class.getName(), started.getComponent().getClassName());
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(PurchaseHandlerIntentService.class, started).create().get(), started);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppConfig.isViberEnabled(app));
        assertEquals(new HashSet<>(Arrays.asList("3m", "1m", "")), new HashSet<>(plans()));
        assertEquals(4, table.getChildCount());
        assertTrue(drawerRows(screen).contains("Viber replies"));
        // the plan bought on this screen is confirmed (dialog 33)
        assertEquals(app.getString(R.string.billing_keyword_subscription_sucess),
                BillingRun.message(((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alertdialog")).getDialog()));
    }
}
