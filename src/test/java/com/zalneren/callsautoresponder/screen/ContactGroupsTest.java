package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ListsUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;

import com.zalneren.callsautoresponder.ContactsProviderStandIn;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Contact groups, their members, and a group's CSV export and import. */
@RunWith(AppTestRunner.class)
@Config(shadows = ContactGroupsTest.WorkQueue.class)
public class ContactGroupsTest {

    /** Android's job scheduler, keeping the work enqueued for AddContactGroupIntentService. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            if (job.getService().getClassName().equals(AddContactGroupIntentService.class.getName())) {
                work.add(item.getIntent());
            }
            return super.enqueue(job, item);
        }
    }

    /** Runs the enqueued work in the service, as the job scheduler would. */
    private static void runWork() throws Exception {
        AddContactGroupIntentService service = Robolectric.buildService(AddContactGroupIntentService.class).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (!WorkQueue.work.isEmpty()) {
            onHandleWork.invoke(service, WorkQueue.work.remove(0));
        }
        idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> members(GroupContactsActivity group) throws InterruptedException {
        ListView list = group.findViewById(R.id.contact_list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /** Group management, opened from the main screen's drawer. */
    private static GroupChooser groupManagement() throws Exception {
        return (GroupChooser) ScreensUser.drawer(ScreensUser.main(), R.string.menu_group_management);
    }

    private static GroupChooser addGroup(String name) throws Exception {
        GroupChooser chooser = groupManagement();
        chooser.findViewById(R.id.adds_btn).performClick();
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.new_account_name)).setText(name);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return chooser;
    }

    private static GroupContactsActivity openGroup(GroupChooser chooser, int row) {
        ListView groups = chooser.findViewById(R.id.contact_list);
        groups.performItemClick(groups.getAdapter().getView(row, null, groups), row, 0);
        Intent next = shadowOf(chooser).getNextStartedActivity();
        return Robolectric.buildActivity(GroupContactsActivity.class, next).setup().get();
    }

    /** Taps "Add contacts" in a group and picks a way of adding: 0 pick, 1 by hand, 2 import a file. */
    private static void addContacts(GroupContactsActivity group, int way) {
        group.findViewById(R.id.adds_btn).performClick();
        ListView ways = latestDialog().getListView();
        ways.performItemClick(ways.getAdapter().getView(way, null, ways), way, way);
    }

    @Before
    public void noWorkYet() {
        WorkQueue.work.clear();
    }

    @Test
    public void teamGetsAContactByHandAndItsCsvExportImportsIntoAnotherGroup() throws Exception {
        newUser();
        GroupChooser chooser = addGroup("Team");
        ListView groups = chooser.findViewById(R.id.contact_list);
        assertEquals(2, groups.getAdapter().getCount());
        GroupContactsActivity team = openGroup(chooser, 1);
        assertEquals("Team", team.getIntent().getStringExtra("groupName"));

        AddContactActivity add = open(team, () -> addContacts(team, 1), AddContactActivity.class);
        ((EditText) add.findViewById(R.id.first_name)).setText("Carol");
        ((EditText) add.findViewById(R.id.last_name)).setText("White");
        ((EditText) add.findViewById(R.id.mobile_phone)).setText("555-0103");
        add.findViewById(R.id.btn_save).performClick();
        waitUntil(add::isFinishing);
        returnResult(team, add);
        assertEquals(List.of("Carol White"), members(team));

        team.findViewById(R.id.add_group).performClick();
        runWork();
        String exported = message(latestDialog());
        File csv = new File(exported.substring(exported.indexOf('/')));
        assertEquals(List.of("Carol,White,5550103"), Files.readAllLines(csv.toPath()));

        GroupContactsActivity family = openGroup(groupManagement(), 0);
        addContacts(family, 2);
        Intent pick = shadowOf(family).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(family).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        runWork();
        assertTrue(message(latestDialog()), message(latestDialog()).startsWith("Contacts imported: 1"));
        assertEquals(List.of("Bob Jones", "Carol White"), members(family));
    }

    @Test
    public void pickedContactsJoinTeamAndLeaveItThenTeamIsDeleted() throws Exception {
        newUser();
        GroupChooser chooser = addGroup("Team");
        GroupContactsActivity team = openGroup(chooser, 1);
        pickContacts(team, () -> addContacts(team, 0), 0);
        runWork();
        assertEquals(List.of("Ann Smith"), members(team));

        team.findViewById(R.id.turn_delete_on).performClick();
        ListView list = team.findViewById(R.id.contact_list);
        list.getAdapter().getView(0, null, list).<CheckBox>findViewById(R.id.delete_id).setChecked(true);
        team.findViewById(R.id.delete_btn).performClick();
        ListView deleteTypes = latestDialog().getListView();
        deleteTypes.performItemClick(deleteTypes.getAdapter().getView(0, null, deleteTypes), 0, 0);
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(List.of("Ann Smith", "Bob Jones"), ContactsProviderStandIn.names(app().getContentResolver()));

        chooser.findViewById(R.id.turn_delete_on).performClick();
        ListView groups = chooser.findViewById(R.id.contact_list);
        groups.getAdapter().getView(1, null, groups).<CheckBox>findViewById(R.id.delete_id).setChecked(true);
        chooser.findViewById(R.id.delete_btn).performClick();
        idle();
        assertEquals(1, groups.getAdapter().getCount());
    }

    @Test
    public void aLocalGroupWithoutAccountIsListedBesideFamily() throws Exception {
        newUser();
        ContactsProviderStandIn.addGroup(app().getContentResolver(), null, null, "Neighbours", annRawId);
        ListView groups = groupManagement().findViewById(R.id.contact_list);
        assertEquals(2, groups.getAdapter().getCount());
    }

    @Test
    public void backOnTheAddContactScreenGoesBackToTheGroup() throws Exception {
        newUser();
        GroupContactsActivity family = openGroup(groupManagement(), 0);
        AddContactActivity add = open(family, () -> addContacts(family, 1), AddContactActivity.class);
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }

    @Test
    public void emptyPhoneSameGroupNameAndNonCsvFileAreRefusedWithTheirMessages() throws Exception {
        newUser();
        GroupChooser chooser = addGroup("Family");
        assertEquals(app().getString(R.string.err_same_group_exist), message(latestDialog()));
        assertEquals(1, ((ListView) chooser.findViewById(R.id.contact_list)).getAdapter().getCount());

        GroupContactsActivity family = openGroup(chooser, 0);
        AddContactActivity add = open(family, () -> addContacts(family, 1), AddContactActivity.class);
        ((EditText) add.findViewById(R.id.first_name)).setText("Dan");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals(app().getString(R.string.please_input_name), message(latestDialog()));
        assertFalse(add.isFinishing());

        addContacts(family, 2);
        shadowOf(family).receiveResult(shadowOf(family).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/contacts.txt")));
        assertEquals(app().getString(R.string.err_wrong_file_type), message(latestDialog()));
        assertTrue(WorkQueue.work.isEmpty());
    }
}
