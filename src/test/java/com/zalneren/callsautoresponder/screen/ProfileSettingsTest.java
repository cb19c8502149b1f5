package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ProfilesUser.latestDialog;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.message;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.next;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.press;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.row;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.rows;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.settle;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.tapPreference;
import static com.zalneren.callsautoresponder.screen.ProfilesUser.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalneren.callsautoresponder.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.billing.model.SettingsHandler;

/** A profile's own settings (ProfileSettings with app.ui.ProfileSettingsFragment). */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ProfileSettingsTest {
    private static final long DAY = 86_400_000L;

    @After
    public void tearDown() throws Exception {
        ProfilesUser.done();
    }

    @Test
    public void settingOfOneProfileIsWhatTheResponderReadsForThatProfileOnly() throws Exception {
        Application app = ProfilesUser.newUser();
        SettingsHandler.getInstance(app).saveBoolean("has_keywords", false, true);
        long tomorrow = System.currentTimeMillis() + DAY;
        int atWork = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        int driving = AndroidRun.addProfile(app, 3, tomorrow, tomorrow + DAY, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();

        ProfileSettings screen = openSettings(home, "At work");
        assertEquals(app.getString(R.string.profile_settings_title) + " At work", screen.getSupportActionBar().getTitle());
        tapPreference(screen, "profile" + atWork + "_respond_once_key");

        assertTrue(new SharedPreferenceData(app, atWork).respondOnce);
        assertFalse(new SharedPreferenceData(app, driving).respondOnce);
    }

    @Test
    public void keywordBuildsShareOneSetOfSettingsForEveryProfile() throws Exception {
        Application app = ProfilesUser.newUser();
        long tomorrow = System.currentTimeMillis() + DAY;
        int atWork = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        int driving = AndroidRun.addProfile(app, 3, tomorrow, tomorrow + DAY, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();

        ProfileSettings screen = openSettings(home, "Driving");
        tapPreference(screen, "respond_after_key");
        AlertDialog minutes = (AlertDialog) latestDialog();
        ((EditText) minutes.findViewById(android.R.id.edit)).setText("5");
        press(minutes, DialogInterface.BUTTON_POSITIVE);

        assertEquals(5, new SharedPreferenceData(app, driving).respondAfter);
        assertEquals(5, new SharedPreferenceData(app, atWork).respondAfter);
    }

    @Test
    public void contactsOnlyGoesBackOffWhenContactsAccessIsDenied() throws Exception {
        Application app = ProfilesUser.newUser();
        long tomorrow = System.currentTimeMillis() + DAY;
        int atWork = AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        SetProfile home = ProfilesUser.profiles(app, 1).get();
        ProfileSettings screen = openSettings(home, "At work");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);

        tapPreference(screen, "respond_to_contacts_only_key");
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();

        assertFalse(new SharedPreferenceData(app, atWork).onlyContacts);
    }

    @Test
    public void readingAloudAsksForAMissingLanguageOnceTheEngineIsReady() throws Exception {
        Application app = ProfilesUser.newUser();
        long tomorrow = System.currentTimeMillis() + DAY;
        AndroidRun.addProfile(app, 2, tomorrow, tomorrow + DAY, null);
        ProfileSettings screen = openSettings(ProfilesUser.profiles(app, 1).get(), "At work");
        tapPreference(screen, "read_out_key");
        ScreensUser.answer(screen, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);

        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(engine.isShutdown());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(app.getString(R.string.missing_tts_lang_text_dlg), message(latestDialog()));
        assertTrue(engine.isShutdown());
    }

    /** Taps the settings icon of the responder row showing this status. */
    private static ProfileSettings openSettings(SetProfile home, String status) throws Exception {
        for (int i = 0; i < rows(home, 1).getAdapter().getCount(); i++) {
            if (status.equals(text(row(home, 1, i), R.id.status_name))) {
                row(home, 1, i).findViewById(R.id.profile_settings).performClick();
                return next(home, ProfileSettings.class).get();
            }
        }
        throw new AssertionError("no row " + status);
    }
}
