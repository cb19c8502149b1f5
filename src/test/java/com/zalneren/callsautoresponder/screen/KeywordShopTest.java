package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The keyword dashboard and the keyword shop (BuyKeywords). */
@RunWith(AppTestRunner.class)
public class KeywordShopTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dashboardListsThePlansSharesTheAppAndLeadsToTheShop() throws Exception {
        KeywordDashboard dashboard = Robolectric.buildActivity(KeywordDashboard.class).setup().get();
        TableLayout table = dashboard.findViewById(R.id.subscriptions_table);
        BillingRun.await(() -> table.getChildCount() == 2);
        TableRow trial = (TableRow) table.getChildAt(1);
        assertEquals("2", ((TextView) trial.getChildAt(0)).getText().toString());
        assertEquals(dashboard.getString(R.string.one_month), ((TextView) trial.getChildAt(1)).getText().toString());
        // no intro plan on sale: its offer and countdown stay hidden
        assertEquals(View.GONE, dashboard.findViewById(R.id.familiar_subscription_layout).getVisibility());

        dashboard.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));

        dashboard.findViewById(R.id.btn_buy_additional_keywords).performClick();
        assertEquals(BuyKeywords.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shopListsTheActivePlansWithPricesAndContinueOpensThePlansPage() {
        BuyKeywords shop = Robolectric.buildActivity(BuyKeywords.class).setup().get();
        RecyclerView list = shop.findViewById(R.id.keywords_billing_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertEquals(3, list.getChildCount());
        String[][] plans = {{"1 MONTH", "43 Cents/day", "( $12.90 )"}, {"3 MONTHS", "39 Cents/day", "( $35.50 )"},
                {"1 YEAR", "35 Cents/day", "( $128.50 )"}};
        for (int i = 0; i < plans.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(plans[i][0], ((TextView) row.findViewById(R.id.period)).getText().toString());
            assertEquals(plans[i][1], ((TextView) row.findViewById(R.id.price_text)).getText().toString());
            assertEquals(plans[i][2], ((TextView) row.findViewById(R.id.month_price_text)).getText().toString());
        }

        View threeMonths = list.getChildAt(1);
        threeMonths.findViewById(R.id.parent_layout).performClick();
        assertEquals(View.VISIBLE, threeMonths.findViewById(R.id.expand_info).getVisibility());
        threeMonths.findViewById(R.id.btn_continue).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://collector.example/buy.php?sku=3m", page.getDataString());
    }
}
