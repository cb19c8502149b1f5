package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.AppStartTest;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The main screen's tiles (MainActivity), reached from the launcher behind the activation gate. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {

    private static Activity openMainScreen() throws Exception {
        // a returning user: activated (the test's own call), past the first start and its update check
        AppStartTest.returningUser().saveBoolean("first_check_update", true, true);
        return AppStartTest.start(AppStartTest.launcher());
    }

    private static Intent click(Activity main, int tile) {
        main.findViewById(tile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Picks the item at {@code index} of the dialog on top and presses its OK button (if any). */
    private static Intent choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(index), index, index);
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        Activity main = openMainScreen();
        Intent code = click(main, R.id.subscr_management);
        assertEquals(InsertKeywordCode.class.getName(), code.getComponent().getClassName());
        assertTrue(code.getBooleanExtra("showSpecialDialog", false));
        assertEquals(BuyKeywords.class.getName(), click(main, R.id.keywords_buy_credits).getComponent().getClassName());
        assertEquals(SupportUs.class.getName(), click(main, R.id.reports).getComponent().getClassName());
        assertNull(click(main, R.id.groups_management));
        // help: the help sub-menu; its "screen" entry opens the tutorial
        assertNull(click(main, R.id.help));
        assertEquals(Help.class.getName(), choose(0).getComponent().getClassName());
    }

    @Test
    public void statusTypeChooserOpensTheChosenTypesScreen() throws Exception {
        Activity main = openMainScreen();
        // status_types_names: responder, keywords, sender, subscription are types 1, 3, 2, 4
        assertNull(click(main, R.id.create_layout));
        assertEquals(EditKeywordRespStatus.class.getName(), choose(1).getComponent().getClassName());
        assertNull(click(main, R.id.create_layout));
        assertEquals(EditSenderStatus.class.getName(), choose(2).getComponent().getClassName());

        assertNull(click(main, R.id.activate_layout));
        Intent activate = choose(3);
        assertEquals(SetProfile.class.getName(), activate.getComponent().getClassName());
        assertEquals(4, activate.getIntExtra("status_type", -1));
        assertTrue(activate.getBooleanExtra("show_activate_dialog", false));
        // the profiles screen answers -10: the main screen closes too
        shadowOf(main).receiveResult(activate, -10, null);
        assertTrue(main.isFinishing());
    }
}
