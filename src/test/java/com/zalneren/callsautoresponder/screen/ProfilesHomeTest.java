package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ProfilesUser.latestDialog;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.message;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.press;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.row;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.rows;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.settle;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalneren.callsautoresponder.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.db.DbHandler;
import app.db.ProfilesTable;

/** The profiles home (SetProfile and its ProfileFragment tabs). */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ProfilesHomeTest {
    private static final long DAY = 86_400_000L;

    @After
    public void tearDown() throws Exception {
        ProfilesUser.done();
    }

    @Test
    public void eachStatusTypeHasItsTabAndTheAskedTypeIsShownFirst() throws Exception {
        Application app = ProfilesUser.newUser();
        long tomorrow = System.currentTimeMillis() + DAY;
        int sending = AndroidRun.addStatus(app, 2, "Reminder", null, "See you tomorrow", new java.util.ArrayList<>());
        AndroidRun.addProfile(app, sending, tomorrow, tomorrow + DAY, null);
        SetProfile home = ProfilesUser.profiles(app, 2).get();

        TabLayout tabs = home.findViewById(R.id.tab_layout);
        String[] titles = {app.getString(R.string.responder_profile), app.getString(R.string.keyword_responder_profile),
                app.getString(R.string.sender_profile), app.getString(R.string.subscription_message_profile)};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals("Reminder", ProfilesUser.text(row(home, 2, 0), R.id.status_name));
        assertEquals(0, rows(home, 3).getAdapter().getCount());
    }

    @Test
    public void deniedPermissionsOrAPassedWindowLeaveTheProfileOff() throws Exception {
        Application app = ProfilesUser.newUser();
        long now = System.currentTimeMillis();
        int past = AndroidRun.addProfile(app, 2, now - 2 * DAY, now - DAY, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();

        tap(row(home, 1, 0).findViewById(R.id.switchbutton));
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(10, asked.requestedPermissions, denied(asked.requestedPermissions.length));
        assertEquals(app.getString(R.string.no_permissions_for_activate_profile).replace("%s", app.getString(R.string.app_name)),
                message(latestDialog()));
        assertFalse(((CompoundButton) row(home, 1, 0).findViewById(R.id.switchbutton)).isChecked());

        shadowOf(app).grantPermissions(asked.requestedPermissions);
        ProfilesUser.allowNotificationAccess(app);
        tap(row(home, 1, 0).findViewById(R.id.switchbutton));
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog inPast = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.responder_activated_in_past), message(inPast));
        press(inPast, DialogInterface.BUTTON_POSITIVE);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(SetStatus.class.getName(), editor.getComponent().getClassName());
        assertEquals(past, editor.getIntExtra("profile_id", -1));
        assertFalse(DbHandler.getInstance(app).getProfileDao().getProfileById(past).isActive());
    }

    @Test
    public void longPressMenuUsesAsDefaultEditsAndDeletes() throws Exception {
        Application app = ProfilesUser.newUser();
        long tomorrow = System.currentTimeMillis() + DAY;
        int first = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        int second = AndroidRun.addProfile(app, 3, tomorrow, tomorrow + DAY, null);
        ProfilesTable profiles = DbHandler.getInstance(app).getProfileDao();
        SetProfile home = ProfilesUser.profiles(app, 1).get();

        menu(home, 0, R.string.profile_menu_use_as_default);
        assertEquals(2, profiles.getDefaultProfileStatusId());
        menu(home, 1, R.string.profile_menu_edit);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(second, editor.getIntExtra("profile_id", -1));
        assertEquals(3, editor.getIntExtra("status_id", -1));
        menu(home, 0, R.string.profile_menu_delete);
        assertEquals(null, profiles.getProfileById(first));
        assertEquals(1, rows(home, 1).getAdapter().getCount());

        profiles.setActive(second, true);
        home.refreshProfiles();
        rows(home, 1).getChildAt(0).performLongClick();
        assertEquals(app.getString(R.string.cannot_remove_working_profile_msg), message(latestDialog()));
    }

    @Test
    public void deleteModeDeletesOnlyTheCheckedRows() throws Exception {
        Application app = ProfilesUser.newUser();
        long tomorrow = System.currentTimeMillis() + DAY;
        int kept = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        int deleted = AndroidRun.addProfile(app, 3, tomorrow, tomorrow + DAY, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();

        home.findViewById(R.id.turn_delete_on).performClick();
        settle();
        ListView rows = rows(home, 1);
        ((CompoundButton) rows.getChildAt(1).findViewById(R.id.delete_id)).setChecked(true);
        home.findViewById(R.id.delete_btn).performClick();
        settle();

        ProfilesTable profiles = DbHandler.getInstance(app).getProfileDao();
        assertEquals(null, profiles.getProfileById(deleted));
        assertEquals(kept, profiles.getProfileById(kept).getId());
        assertEquals(1, rows(home, 1).getAdapter().getCount());
    }

    @Test
    public void switchAllTurnsEveryProfileOfTheTabOnAndOff() throws Exception {
        Application app = ProfilesUser.newUser();
        shadowOf(app).grantPermissions("android.permission.RECEIVE_WAP_PUSH", "android.permission.RECEIVE_MMS");
        long tomorrow = System.currentTimeMillis() + DAY;
        int first = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        int second = AndroidRun.addProfile(app, 3, tomorrow, tomorrow + DAY, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();
        CompoundButton all = home.findViewById(R.id.viewpager).findViewById(R.id.switch_all_button);

        tap(all);
        // the statuses answer WhatsApp Business: the user is sent to allow the notification listener
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent listenerSettings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", listenerSettings.getAction());
        ProfilesUser.allowNotificationAccess(app);
        shadowOf(home).receiveResult(listenerSettings, Activity.RESULT_CANCELED, null);
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        AndroidRun.run(app);
        settle();
        ProfilesTable profiles = DbHandler.getInstance(app).getProfileDao();
        assertTrue(profiles.getProfileById(first).isActive() && profiles.getProfileById(second).isActive());
        assertTrue(all.isChecked());

        tap(all);
        AndroidRun.run(app);
        assertFalse(profiles.getProfileById(first).isActive() || profiles.getProfileById(second).isActive());
    }

    @Test
    public void switchAllGoesOnAfterTheWriteSettingsScreenWithNoProfilePicked() throws Exception {
        Application app = ProfilesUser.newUser();
        shadowOf(app).grantPermissions("android.permission.RECEIVE_WAP_PUSH", "android.permission.RECEIVE_MMS");
        ProfilesUser.allowNotificationAccess(app);
        long tomorrow = System.currentTimeMillis() + DAY;
        int first = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        int second = AndroidRun.addProfile(app, 3, tomorrow, tomorrow + DAY, null);
        AndroidRun.settings(app).edit().putBoolean("turn_off_vibration_key", true).commit();
        SetProfile home = ProfilesUser.profiles(app, 1).get();

        tap(home.findViewById(R.id.viewpager).findViewById(R.id.switch_all_button));
        // turning vibration off needs the write-settings access: the user is sent to allow it and comes back
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent writeSettings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        shadowOf(home).receiveResult(writeSettings, Activity.RESULT_CANCELED, null);
        AlertDialog missing = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.ignore_buttery_optimization_missing), message(missing));
        press(missing, DialogInterface.BUTTON_POSITIVE);
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        AndroidRun.run(app);
        settle();
        ProfilesTable profiles = DbHandler.getInstance(app).getProfileDao();
        assertTrue(profiles.getProfileById(first).isActive() && profiles.getProfileById(second).isActive());
    }

    /** Long-presses a row of the responder tab and picks an item of its context menu. */
    private static void menu(SetProfile home, int position, int item) throws Exception {
        rows(home, 1).getChildAt(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (home.getString(item).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + home.getString(item));
    }

    private static int[] denied(int count) {
        int[] results = new int[count];
        java.util.Arrays.fill(results, -1);
        return results;
    }
}
