package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.callreceiver.AlarmReceiver;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.service.ExportLogsIntentService;
import com.zalneren.callsautoresponder.AppStartTest;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.billing.model.MenuData;
import app.dialog.AlertDialogFragment;

/**
 * The reports of a new user (behind the activation gate) after two missed calls answered by
 * the default responder profile: the run in the list, its recipients, delete and the CSV exports.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = SendingReportsTest.Jobs.class)
public class SendingReportsTest {

    /** AndroidRun's job scheduler, which also hands the export work to ServerJobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends AndroidRun.Jobs {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            if (job.getService().getClassName().equals(ExportLogsIntentService.class.getName())) {
                synchronized (ServerJobs.PENDING) {
                    ServerJobs.PENDING.add(new Object[]{job, item.getIntent()});
                }
            }
            return super.enqueue(job, item);
        }
    }

    private Application app;
    private ActivityController<? extends Activity> reportsScreen;

    /** Two missed calls answered by the running default profile, then the reports from the drawer. */
    private ReportsList openReports() throws Exception {
        app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);
        AndroidRun.missedCall(app, "+15551230001");
        AndroidRun.missedCall(app, "+15551230002");
        // the second reply waits out the 3 s between SMS: the resend alarm sends it
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (AlarmReceiver.actionStartResendSms.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()) + 100);
                alarm.operation.send();
                AndroidRun.run(app);
            }
        }
        assertEquals(2, AndroidRun.sent.size());
        AppStartTest.returningUser();
        ServerJobs.PENDING.clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        ExpandableListAdapter rows = drawer.getExpandableListAdapter();
        for (int i = 0; i < rows.getGroupCount(); i++) {
            if (app.getString(R.string.menu_sent_list).equals(((MenuData) rows.getGroup(i)).getName())) {
                drawer.performItemClick(null, i, rows.getGroupId(i));
            }
        }
        reportsScreen = open(shadowOf(main).getNextStartedActivity());
        return (ReportsList) reportsScreen.get();
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle();
        return screen;
    }

    /** The view models post one row per 100 ms. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static List<List<String>> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.report_list);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i), new ArrayList<>()));
        }
        return rows;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static View row(Activity screen, int i) {
        return ((RecyclerView) screen.findViewById(R.id.report_list)).getChildAt(i);
    }

    /**
     * Export button, file name, the picker's answer with this Uri (null: cancelled), then the
     * service; returns the result dialog's id and message, and closes it.
     */
    private static String export(FragmentActivity screen, String name, Uri chosen) throws Exception {
        screen.findViewById(R.id.export_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_file_name_et)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        assertEquals(name + ".csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(screen).receiveResult(picker, chosen != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                chosen != null ? new Intent().setData(chosen) : null);
        ServerJobs.runUntil(() -> ServerJobs.dialogId(screen) != 0);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment) {
                Bundle args = f.getArguments();
                ((AlertDialogFragment) f).dismiss();
                shadowOf(Looper.getMainLooper()).idle();
                return args.getInt("id") + ":" + (args.containsKey("message") ? args.getString("message") : screen.getString(args.getInt("message_id")));
            }
        }
        throw new AssertionError("no result dialog");
    }

    private static Uri newFile(String name) throws Exception {
        File file = File.createTempFile(name, ".csv");
        return Uri.fromFile(file);
    }

    @Test
    public void runShowsTwoSentItsDetailsListBothNumbersAndTheExportsHoldThem() throws Exception {
        ReportsList reports = openReports();
        List<List<String>> runs = rows(reports);
        assertEquals(1, runs.size());
        assertTrue(runs.get(0).toString(), runs.get(0).contains("Busy"));
        assertEquals("2", ((TextView) row(reports, 0).findViewById(R.id.sent_count)).getText().toString());
        assertEquals(View.VISIBLE, row(reports, 0).findViewById(R.id.sent_layout).getVisibility());
        assertEquals(View.GONE, row(reports, 0).findViewById(R.id.error_layout).getVisibility());

        // general export: the header and one row for the run, 2 SMS sent, 0 errors
        Uri general = newFile("general");
        assertEquals("30:" + app.getString(R.string.export_sucess_msg), export(reports, "runs", general));
        assertEquals(50, ((ProgressBar) reports.findViewById(R.id.progressBar)).getProgress());
        List<String> lines = Files.readAllLines(new File(general.getPath()).toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).startsWith("\"Busy\";"));
        assertTrue(lines.get(1), lines.get(1).contains(";\"2\";\"0\";"));

        // tap: the run's recipients, both numbers, sent as SMS
        row(reports, 0).performClick();
        ReportsDetailList details = (ReportsDetailList) open(shadowOf(reports).getNextStartedActivity()).get();
        List<List<String>> recipients = rows(details);
        assertEquals(2, recipients.size());
        List<String> numbers = new ArrayList<>();
        for (List<String> recipient : recipients) {
            numbers.add(recipient.get(0));
            assertEquals(app.getString(R.string.type_sms), recipient.get(1));
            assertEquals(app.getString(R.string.sent_general), recipient.get(2));
        }
        assertTrue(numbers.toString(), numbers.contains("+15551230001") && numbers.contains("+15551230002"));

        // detail export: the header and both recipients with their state
        Uri detail = newFile("detail");
        assertEquals("30:" + app.getString(R.string.export_sucess_msg), export(details, "recipients", detail));
        String csv = new String(Files.readAllBytes(new File(detail.getPath()).toPath()));
        String[] csvLines = csv.split("\n");
        assertEquals(csv, 3, csvLines.length);
        assertTrue(csvLines[0], csvLines[0].startsWith("\"Date\";\"Contact\";\"Phone\";"));
        assertTrue(csv, csv.contains("\"+1 555-123-0001\";") && csv.contains("\"+1 555-123-0002\";"));
        assertTrue(csv, csvLines[1].endsWith("\"SMS\";\"Sent\";") && csvLines[2].endsWith("\"SMS\";\"Sent\";"));
    }

    @Test
    public void deletingARecipientThenTheRunEmptiesTheReports() throws Exception {
        ReportsList reports = openReports();
        row(reports, 0).performClick();
        reportsScreen.pause().stop();
        ReportsDetailList details = (ReportsDetailList) open(shadowOf(reports).getNextStartedActivity()).get();

        // details: a long press marks one recipient, delete removes only that one
        row(details, 0).performLongClick();
        details.findViewById(R.id.delete_button).performClick();
        settle();
        assertEquals(1, rows(details).size());
        assertEquals(1, AndroidRun.rows(app).size());
        assertEquals(View.GONE, details.findViewById(R.id.delete_button).getVisibility());

        // back on the list the run has 1 sent; a long press marks it, delete empties the list
        details.onBackPressed();
        assertTrue(details.isFinishing());
        reportsScreen.restart().resume();
        settle();
        assertEquals("1", ((TextView) row(reports, 0).findViewById(R.id.sent_count)).getText().toString());
        row(reports, 0).performLongClick();
        assertEquals(View.VISIBLE, reports.findViewById(R.id.delete_button).getVisibility());
        reports.findViewById(R.id.delete_button).performClick();
        settle();
        assertEquals(0, rows(reports).size());
        assertEquals(0, AndroidRun.rows(app).size());
        assertEquals(View.GONE, reports.findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void cancelledPickerOrUnwritableFileShowTheExportError() throws Exception {
        ReportsList reports = openReports();
        String error = "31:" + app.getString(R.string.export_logs_general_error);
        assertEquals(error, export(reports, "runs", null));
        assertEquals(error, export(reports, "runs", Uri.fromFile(new File("/nonexistent-dir/runs.csv"))));
    }
}
