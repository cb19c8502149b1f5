package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ProfilesUser.latestDialog;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.next;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.press;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.returnResult;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.row;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.settle;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.tap;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalneren.callsautoresponder.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.billing.model.SettingsHandler;
import app.db.DbHandler;

/** The schedule editor (SetStatus) a new user reaches from the profiles screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ScheduleEditorTest {

    @After
    public void tearDown() throws Exception {
        ProfilesUser.done();
    }

    @Test
    public void newWeekdayProfileWithANewStatusIsListedAndAnswersCallsWhenSwitchedOn() throws Exception {
        Application app = ProfilesUser.newUser();
        SetProfile home = ProfilesUser.profiles(app, 1).get();

        home.findViewById(R.id.floatingActionButton).performClick();
        ActivityController<SetStatus> editorScreen = next(home, SetStatus.class);
        SetStatus editor = editorScreen.get();
        editor.findViewById(R.id.add_status).performClick();
        EditStatus statusEditor = next(editor, EditResponderStatus.class).get();
        editorScreen.pause().stop();
        AlertDialog add = (AlertDialog) latestDialog();
        ((EditText) add.findViewById(R.id.new_status_name)).setText("In a meeting");
        press(add, DialogInterface.BUTTON_POSITIVE);
        ((EditText) statusEditor.findViewById(R.id.assign_msg)).setText("Busy, will call back");
        statusEditor.findViewById(R.id.btn_save).performClick();
        settle();
        assertTrue(statusEditor.isFinishing());
        returnResult(editor, statusEditor);
        editorScreen.start().resume();
        settle();

        editor.findViewById(R.id.choose_run_by_weekdays).performClick();
        setTime(editor, R.id.from_wd_time, 9);
        setTime(editor, R.id.to_wd_time, 17);
        for (int day : new int[]{R.id.w1_monday, R.id.w2_tuesday, R.id.w3_wednesday, R.id.w4_thursday, R.id.w5_friday}) {
            editor.findViewById(day).performClick();
        }
        editor.findViewById(R.id.save_button).performClick();
        settle();

        Intent main = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        List<Profile> saved = DbHandler.getInstance(app).getProfileDao().getProfilesByType(1);
        Profile profile = saved.get(saved.size() - 1);
        assertEquals("In a meeting", profile.getStatus().getName());
        assertEquals("09:00-17:00", profile.getStartTime() + "-" + profile.getEndTime());
        for (int day = 0; day < 7; day++) {
            assertEquals("day " + day, day >= 1 && day <= 5, profile.isRepeatDay(day));
        }

        SetProfile profiles = ProfilesUser.profiles(app, 1).get();
        View row = row(profiles, 1, 0);
        assertEquals("In a meeting", text(row, R.id.status_name));
        assertEquals("09:00 AM - 05:00 PM", text(row, R.id.time));

        tap(row.findViewById(R.id.switchbutton));
        // Android asks the user for the missing SMS/MMS permissions; the user allows them.
        String[] asked = shadowOf(profiles).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        profiles.onRequestPermissionsResult(10, asked, new int[asked.length]);
        // Android 11+: the app may not be exempt from auto-reset; the user skips that advice.
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        AndroidRun.run(app);

        assertTrue(DbHandler.getInstance(app).getProfileDao().getProfileById(profile.getId()).isActive());
        assertTrue(((CompoundButton) row(profiles, 1, 0).findViewById(R.id.switchbutton)).isChecked());
        AndroidRun.missedCall(app, "+15551230001");
        assertEquals(1, AndroidRun.sent.size());
        assertEquals("Busy, will call back", AndroidRun.sent.get(0)[1]);
    }

    @Test
    public void saveIsRefusedForAStatusWithoutTextOrADateRangeEndingBeforeItStarts() throws Exception {
        Application app = ProfilesUser.newUser();
        DbHandler db = DbHandler.getInstance(app);
        int empty = (int) db.getStatusDao().createNamedStatus("Empty", 1);
        int profiles = db.getProfileDao().getProfilesByType(1).size();
        SetProfile home = ProfilesUser.profiles(app, 1).get();
        home.findViewById(R.id.floatingActionButton).performClick();
        SetStatus editor = next(home, SetStatus.class).get();

        Spinner statuses = editor.findViewById(R.id.statuses);
        statuses.setSelection(statuses.getCount() - 1);
        settle();
        editor.findViewById(R.id.save_button).performClick();
        AlertDialog refused = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.set_status_empty_message), message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        Intent statusEditor = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditResponderStatus.class.getName(), statusEditor.getComponent().getClassName());
        assertEquals(empty, statusEditor.getIntExtra("status_id", -1));

        statuses.setSelection(0);
        editor.findViewById(R.id.choose_run_by_date).performClick();
        editor.findViewById(R.id.start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(picker.getDatePicker().getYear() + 1, 0, 1);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.dialog_end_time_after_start), message((AlertDialog) latestDialog()));
        assertFalse(editor.isFinishing());
        assertEquals(profiles, db.getProfileDao().getProfilesByType(1).size());
    }

    @Test
    public void rowsScheduleIsEditedInPlaceWithAlarmAndReadAloud() throws Exception {
        Application app = ProfilesUser.newUser();
        long start = System.currentTimeMillis() + 86_400_000L;
        int id = AndroidRun.addProfile(app, 1, start, start + 3_600_000L, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();
        row(home, 1, 0).findViewById(R.id.edit_time).performClick();
        SetStatus editor = next(home, SetStatus.class).get();
        assertTrue(((RadioButton) editor.findViewById(R.id.choose_run_by_date)).isChecked());

        editor.findViewById(R.id.choose_run_by_time).performClick();
        setTime(editor, R.id.from_time_by_time, 8);
        setTime(editor, R.id.to_time_by_time, 10);
        ((CompoundButton) editor.findViewById(R.id.set_alarm)).setChecked(true);
        ((CompoundButton) editor.findViewById(R.id.read_tts_settings)).setChecked(true);
        editor.findViewById(R.id.save_button).performClick();
        settle();

        Profile profile = DbHandler.getInstance(app).getProfileDao().getProfileById(id);
        assertEquals(2, DbHandler.getInstance(app).getProfileDao().getProfilesByType(1).size());
        assertEquals("08:00-10:00", profile.getStartTime() + "-" + profile.getEndTime());
        assertEquals(2, profile.getSenderType());
        assertTrue(profile.isNeedAlarm());
        assertTrue(new SharedPreferenceData(app, id).readOutIncoming);

        // reopened, it shows the time mode; switched to manual (the mode of keyword builds)
        row(home, 1, 0).findViewById(R.id.edit_time).performClick();
        editor = next(home, SetStatus.class).get();
        assertEquals(id, editor.getIntent().getIntExtra("profile_id", -1));
        assertTrue(((RadioButton) editor.findViewById(R.id.choose_run_by_time)).isChecked());
        editor.findViewById(R.id.choose_run_manually).performClick();
        editor.findViewById(R.id.save_button).performClick();
        settle();
        assertEquals(3, DbHandler.getInstance(app).getProfileDao().getProfileById(id).getSenderType());
    }

    @Test
    public void dateProfileStartingTomorrowReadsThatItWillRun() throws Exception {
        Application app = ProfilesUser.newUser();
        long start = System.currentTimeMillis() + 86_400_000L;
        AndroidRun.addProfile(app, 1, start, start + 3_600_000L, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();
        row(home, 1, 0).findViewById(R.id.edit_time).performClick();
        SetStatus editor = next(home, SetStatus.class).get();

        assertTrue(((RadioButton) editor.findViewById(R.id.choose_run_by_date)).isChecked());
        String description = ((TextView) editor.findViewById(R.id.start_time_description)).getText().toString();
        assertTrue(description, description.startsWith(app.getString(R.string.status_will_run_in).replace("%s", "")));
    }

    @Test
    public void bluetoothProfileIsSavedOnlyWithAPairedDeviceChosen() throws Exception {
        Application app = ProfilesUser.newUser();
        SettingsHandler.getInstance(app).saveBoolean("has_keywords", false, true);
        BluetoothDevice carKit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(carKit).setName("Car kit");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(carKit)));
        SetProfile home = ProfilesUser.profiles(app, 1).get();
        home.findViewById(R.id.floatingActionButton).performClick();
        SetStatus editor = next(home, SetStatus.class).get();

        editor.findViewById(R.id.choose_run_on_bluetooth).performClick();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.dialog_empty_bluetooth_devices), message((AlertDialog) latestDialog()));

        editor.findViewById(R.id.bluetooth_devices).performClick();
        AlertDialog devices = (AlertDialog) latestDialog();
        devices.getListView().performItemClick(null, 0, 0);
        press(devices, DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.save_button).performClick();
        settle();
        List<Profile> saved = DbHandler.getInstance(app).getProfileDao().getProfilesByType(1);
        assertEquals("Car kit", saved.get(saved.size() - 1).getBluetoothDevices());
        assertTrue(saved.get(saved.size() - 1).isBluetooth());
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void setTime(SetStatus editor, int button, int hour) throws Exception {
        editor.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, 0);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }
}
