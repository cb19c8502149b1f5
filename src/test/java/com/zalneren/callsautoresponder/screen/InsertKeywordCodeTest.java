package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.StubServer;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A keyword licence code is checked by the web licence manager; the current plans are listed. */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class InsertKeywordCodeTest {

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    private static InsertKeywordCode unlock(String email, String code) {
        InsertKeywordCode screen = Robolectric.buildActivity(InsertKeywordCode.class).setup().get();
        ((EditText) screen.findViewById(R.id.user_email)).setText(email);
        ((EditText) screen.findViewById(R.id.unlock_code)).setText(code);
        screen.findViewById(R.id.unlock_button).performClick();
        return screen;
    }

    @Test
    public void codeIsRefusedAndTheBuiltInTrialPlanIsListed() throws Exception {
        StubServer.start();
        InsertKeywordCode screen = unlock("ann@example.com", "LW-1M-ABC-123");

        TableLayout table = screen.findViewById(R.id.subscriptions_table);
        assertEquals(2, table.getChildCount());
        assertEquals("2", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());

        BillingRun.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(screen.getString(R.string.initialize_item_unavailable), BillingRun.message(ShadowDialog.getLatestDialog()));
        assertEquals(View.GONE, screen.findViewById(R.id.activation_progress).getVisibility());
        assertEquals(2, table.getChildCount());
    }

    @Test
    public void emptyCodeIsRefusedWithoutAsking() {
        InsertKeywordCode screen = unlock("ann@example.com", "");
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertEquals(screen.getString(R.string.license_must_be_filled), BillingRun.message(warning));
        assertEquals(View.GONE, screen.findViewById(R.id.activation_progress).getVisibility());
    }
}
