package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ProfilesUser.latestDialog;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.press;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.settle;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.tapPreference;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;

import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalneren.callsautoresponder.AppTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collection;

import app.db.DbHandler;

/** The app settings screen (screen.Settings with app.ui.SettingsFragment), opened from the drawer. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class SettingsTest {

    /** Screens left open by earlier tests of this process would be recreated with the new theme too. */
    @Before
    public void forgetEarlierScreens() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        ProfilesUser.done();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void drawerSettingsSwitchToDarkModeAndChooseTheDefaultStatus() throws Exception {
        Application app = ProfilesUser.newUser();
        Settings settings = (Settings) ScreensUser.drawer(ScreensUser.main(), R.string.menu_settings);

        choose(settings, "default_status_key", 2);
        assertEquals(3, DbHandler.getInstance(app).getProfileDao().getDefaultProfileStatusId());

        // the screens are recreated in the new theme
        choose(settings, "dark_mode_key", 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        settings = (Settings) ScreensUser.start(new Intent(app, Settings.class));
        assertEquals(app.getString(R.string.display_theme_dark_summary), fragment(settings).findPreference("dark_mode_key").getSummary());
    }

    @Test
    public void replyLimitTakesOnlyNumbersUpToItsMaximum() throws Exception {
        Application app = ProfilesUser.newUser();
        Settings settings = (Settings) ScreensUser.drawer(ScreensUser.main(), R.string.menu_settings);
        tapPreference(settings, "has_sms_limit_key");

        for (String typed : new String[]{"5000", "50"}) {
            tapPreference(settings, "sms_limit_count_key");
            AlertDialog count = (AlertDialog) latestDialog();
            ((EditText) count.findViewById(android.R.id.edit)).setText(typed);
            press(count, DialogInterface.BUTTON_POSITIVE);
            assertEquals("50".equals(typed) ? "50" : "0", new SharedPreferenceData(app, -1).smsLimitCount);
        }
        choose(settings, "sms_limit_unit_key", 1);
        SharedPreferenceData limit = new SharedPreferenceData(app, -1);
        assertEquals(true, limit.hasSmsLimit);
        assertEquals("day", limit.smsLimitUnit);
    }

    @Test
    public void replyLimitTypedOverTheSelectedNumberReplacesIt() throws Exception {
        Application app = ProfilesUser.newUser();
        Settings settings = (Settings) ScreensUser.drawer(ScreensUser.main(), R.string.menu_settings);
        tapPreference(settings, "has_sms_limit_key");
        tapPreference(settings, "sms_limit_count_key");
        AlertDialog count = (AlertDialog) latestDialog();
        EditText field = count.findViewById(android.R.id.edit);
        field.setText("500");
        field.selectAll();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        assertEquals("7", field.getText().toString());
        press(count, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7", new SharedPreferenceData(app, -1).smsLimitCount);
    }

    /** Taps a list preference and picks a row of its dialog. */
    private static void choose(Settings settings, String key, int row) throws Exception {
        tapPreference(settings, key);
        AlertDialog list = (AlertDialog) latestDialog();
        list.getListView().performItemClick(null, row, row);
        settle();
    }

    private static PreferenceFragmentCompat fragment(Settings settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }
}
