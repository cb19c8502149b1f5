package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ScreensUser.dialogId;
import static com.zalneren.callsautoresponder.screen.ScreensUser.drawer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.shows;
import static com.zalneren.callsautoresponder.screen.ScreensUser.started;
import static com.zalneren.callsautoresponder.screen.ScreensUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.billing.model.SettingsHandler;

/** Rate us (SupportUs): good ratings go to the market app, poor ones to the bad-rating form. */
@RunWith(AppTestRunner.class)
public class RateUsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Android resolves every started screen; with {@code market} a market app handles market:// links. */
    private void phone(boolean market) {
        shadowOf(app).checkActivities(true);
        if (market) {
            ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("market");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        }
    }


    private boolean rated() {
        return SettingsHandler.getInstance(app).getBoolean("done_share_us", false);
    }

    @Test
    public void fourStarsOpenTheMarketAndTwoStarsTheBadRatingForm() throws Exception {
        Activity main = ScreensUser.main();
        phone(true);
        // the main screen's rate tile (RateAppHelper)
        tap(main, R.id.reports);
        Activity rate = started(main);
        assertEquals(SupportUs.class, rate.getClass());
        tap(rate, R.id.img_4);
        Intent market = ScreensUser.nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(rate.isFinishing());
        assertTrue(rated());

        // the drawer's "rate us" row; two stars wait for the button, which opens the form
        rate = drawer(main, R.string.menu_rate_us);
        tap(rate, R.id.img_2);
        assertFalse(rate.isFinishing());
        tap(rate, R.id.btn_visit_web);
        assertEquals(SendBadRaiting.class.getName(), ScreensUser.nextStarted().getComponent().getClassName());
        assertTrue(rate.isFinishing());
    }

    @Test
    public void noStarAsksForOneAndWithoutAMarketAppTheScreenSaysSo() throws Exception {
        Activity main = ScreensUser.main();
        phone(false);
        Activity rate = drawer(main, R.string.menu_rate_us);
        tap(rate, R.id.btn_visit_web);
        assertEquals(56, dialogId(rate));
        assertFalse(rate.isFinishing());

        tap(rate, R.id.img_5);
        assertTrue(shows(rate, R.string.no_market));
        assertFalse(rated());
    }
}
