package com.zalneren.callsautoresponder.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.billing.model.SettingsHandler;
import app.db.DbHandler;

@RunWith(RobolectricTestRunner.class)
public class ExploreIssue4Test {
    static void settle() throws Exception {
        for (int i = 0; i < 15; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        shadowOf(Looper.getMainLooper()).idle();
    }
    static Activity start(Intent i) throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        settle();
        return a;
    }
    static void p(Object o) { System.out.println("EXPLORE " + o); }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler s = SettingsHandler.getInstance(app);
        s.saveBoolean("application_activated", true, true);
        s.saveInt("run_status", 4, true);
        Intent i = new Intent(app, SetProfile.class).putExtra("status_type", 1).putExtra("show_activate_dialog", true);
        Activity sp = start(i);
        p("setprofile ok " + sp.isFinishing() + " dialog " + ShadowDialog.getLatestDialog());
        sp.findViewById(R.id.floatingActionButton).performClick();
        Intent next = shadowOf(sp).getNextStartedActivity();
        p("fab -> " + next + " " + next.getExtras());
        Activity ss = start(next);
        p("setstatus ok; dialog=" + ShadowDialog.getLatestDialog());
        ss.findViewById(R.id.add_status).performClick();
        settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult ifr = shadowOf(ss).getNextStartedActivityForResult();
        Intent ed = ifr.intent;
        p("add -> " + ed + " " + ed.getExtras());
        Activity es = start(ed);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.new_status_name)).setText("In a meeting");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ((EditText) es.findViewById(R.id.assign_msg)).setText("Busy, will call back");
        es.findViewById(R.id.btn_save).performClick();
        settle();
        p("saved finishing=" + es.isFinishing() + " result=" + shadowOf(es).getResultCode() + " " + shadowOf(es).getResultIntent());
        shadowOf(ss).receiveResult(ed, shadowOf(es).getResultCode(), shadowOf(es).getResultIntent());
        // back to SetStatus
        org.robolectric.android.controller.ActivityController<?> c = null;
        settle();
        ss.findViewById(R.id.choose_run_by_weekdays).performClick();
        settle();
        ss.findViewById(R.id.from_wd_time).performClick();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(9, 0); t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ss.findViewById(R.id.to_wd_time).performClick();
        t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(17, 0); t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int id : new int[]{R.id.w1_monday, R.id.w2_tuesday, R.id.w3_wednesday, R.id.w4_thursday, R.id.w5_friday}) ss.findViewById(id).performClick();
        p("desc=" + ((TextView) ss.findViewById(R.id.start_time_description)).getText() + " spinner=" + ((android.widget.Spinner) ss.findViewById(R.id.statuses)).getSelectedItem());
        ss.findViewById(R.id.save_button).performClick();
        settle();
        Intent main = shadowOf(ss).getNextStartedActivity();
        p("saved -> " + main + " " + (main == null ? "" : main.getExtras()) + " finishing=" + ss.isFinishing() + " dialog=" + ShadowDialog.getLatestDialog());
        p("profiles=" + DbHandler.getInstance(app).getProfileDao().getProfilesByType(1));
        Activity sp2 = start(new Intent(app, SetProfile.class).putExtra("status_type", 1));
        ListView lv = sp2.findViewById(R.id.profiles_list);
        p("rows=" + lv.getAdapter().getCount());
        for (int k = 0; k < lv.getAdapter().getCount(); k++) {
            View row = lv.getAdapter().getView(k, null, lv);
            p("row " + ((TextView) row.findViewById(R.id.status_name)).getText() + " | " + ((TextView) row.findViewById(R.id.time)).getText());
        }
    }
}
