package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ScreensUser.allowAsked;
import static com.zalneren.callsautoresponder.screen.ScreensUser.answer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.dialog;
import static com.zalneren.callsautoresponder.screen.ScreensUser.drawer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.press;
import static com.zalneren.callsautoresponder.screen.ScreensUser.tap;
import static com.zalneren.callsautoresponder.screen.ScreensUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.service.NotificationReceiver;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.db.DbHandler;

/** Statuses and profiles imported from a CSV file the user picks (ImportCSVProfiles, ImportDbService). */
@RunWith(AppTestRunner.class)
public class CsvProfileImportTest {
    /** The columns ImportDbService reads in this build: calls (call responder on), SMS, then the messengers on. */
    private static final String HEADER = "name,message,active,keywords,calls,sms,whatsapp,whatsapp business,facebook,google voice\n";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the import screen from the drawer, ticks the boxes and taps Import. */
    private Activity importScreen(Activity main, boolean create, boolean run) throws Exception {
        Activity screen = drawer(main, R.string.menu_import_csv_profiles);
        assertEquals(ImportCSVProfiles.class, screen.getClass());
        ((CheckBox) screen.findViewById(R.id.create_profile_checkbox)).setChecked(create);
        ((CheckBox) screen.findViewById(R.id.run_profile_checkbox)).setChecked(run);
        tap(screen, R.id.btn_import_csv_profiles);
        return screen;
    }

    /** The file picker (ACTION_GET_CONTENT) hands back a document with this text; the import runs. */
    private void pick(Activity screen, String csv) throws Exception {
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/" + csv.hashCode());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(document,
                () -> new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        Intent picker = answer(screen, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        AndroidRun.run(app);
    }

    private Status status(String name) {
        DbHandler db = DbHandler.getInstance(app);
        return db.getStatus((int) db.getStatusDao().getStatusIdByName(name), false);
    }

    @Test
    public void twoStatusesWithProfilesAreImportedAndListedAndAMalformedLineIsReported() throws Exception {
        Activity main = ScreensUser.main();
        Activity screen = importScreen(main, true, false);
        pick(screen, HEADER
                + "Shop,We are open,false,,true,false,false,false,false,false\n"
                + "Office,\"Back soon, call later\",false,,false,true,false,false,false,false\n"
                + "Broken,only two columns\n");
        assertEquals(screen.getString(R.string.import_db_from_csv_parsing_line_error).replace("%s", "3"),
                text(screen, R.id.import_error_text));
        press(screen, 96, DialogInterface.BUTTON_POSITIVE);

        // the calls column sets the call channel, the SMS column the SMS channel
        assertTrue(status("Shop").isRespondToCalls());
        assertFalse(status("Shop").isRespondToSms());
        assertFalse(status("Office").isRespondToCalls());
        assertTrue(status("Office").isRespondToSms());
        assertEquals("Back soon, call later", status("Office").getMessage().getText());
        assertEquals(-1, DbHandler.getInstance(app).getStatusDao().getStatusIdByName("Broken"));

        // the profiles screen lists the two new (manual, switched off) profiles
        SetProfile profiles = (SetProfile) drawer(main, R.string.menu_set_status);
        ListView rows = ProfilesUser.rows(profiles, 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(ProfilesUser.text(rows.getAdapter().getView(i, null, rows), R.id.status_name));
        }
        assertEquals(List.of("Shop", "Office"), names);
    }

    @Test
    public void runningNeedsPermissionsAndKeywordsAndExistingNamesAskBeforeOverridingOrSkipping() throws Exception {
        Activity main = ScreensUser.main();
        // create and run: the permissions first, then notification access for the messenger responders
        Activity screen = importScreen(main, true, true);
        allowAsked(screen);
        press(screen, 91, DialogInterface.BUTTON_POSITIVE);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReceiver.class).flattenToString());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", answer(screen, Activity.RESULT_CANCELED, null).getAction());

        // three keywords, two in the new user's plan: the profile is created but not run
        pick(screen, HEADER + "Shop,We are open,false,open;hours;menu,false,true,false,false,false,false\n");
        assertEquals(screen.getString(R.string.import_db_from_csv_profile_run_paid_error).replace("%s", "1"),
                text(screen, R.id.import_error_text));
        Profile profile = DbHandler.getInstance(app).getProfileDao().getProfilesByStatusId(status("Shop").getId()).get(0);
        assertFalse(profile.isActive());
        assertEquals("open,hours,menu", status("Shop").getKeywords());

        // the same name again: the conflict dialog; Cancel keeps the status, Override replaces its text
        tap(screen, R.id.btn_import_csv_profiles);
        String again = HEADER + "Shop,Closed today,false,,false,true,false,false,false,false\n";
        pick(screen, again);
        TextView conflict = dialog(screen, 98).findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.import_conflict_message).replaceFirst("%s", "Shop").replaceFirst("%s", "1"),
                conflict.getText().toString());
        press(screen, 98, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("We are open", status("Shop").getMessage().getText());

        tap(screen, R.id.btn_import_csv_profiles);
        pick(screen, again);
        press(screen, 98, DialogInterface.BUTTON_POSITIVE);
        AndroidRun.run(app);
        assertEquals("Closed today", status("Shop").getMessage().getText());
        assertEquals(1, DbHandler.getInstance(app).getProfileDao().getProfilesByStatusId(status("Shop").getId()).size());
        press(screen, 96, DialogInterface.BUTTON_POSITIVE);

        // Skip, for all conflicts of this file: the existing names stay, the new one comes in
        tap(screen, R.id.btn_import_csv_profiles);
        pick(screen, HEADER + "Shop,Open again,false,,false,true,false,false,false,false\n"
                + "Shop,Open late,false,,false,true,false,false,false,false\n"
                + "Cafe,Coffee,false,,false,true,false,false,false,false\n");
        dialog(screen, 98).findViewById(R.id.checkbox).performClick();
        press(screen, 98, DialogInterface.BUTTON_NEUTRAL);
        AndroidRun.run(app);
        assertEquals("Closed today", status("Shop").getMessage().getText());
        assertEquals("Coffee", status("Cafe").getMessage().getText());
        press(screen, 96, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aNewFileAfterACancelledConflictIsImportedFromItsFirstLine() throws Exception {
        Activity main = ScreensUser.main();
        Activity screen = importScreen(main, true, false);
        pick(screen, HEADER + "Shop,We are open,false,,false,true,false,false,false,false\n");
        press(screen, 96, DialogInterface.BUTTON_POSITIVE);
        tap(screen, R.id.btn_import_csv_profiles);
        pick(screen, HEADER + "Cafe,Coffee,false,,false,true,false,false,false,false\n"
                + "Shop,Closed,false,,false,true,false,false,false,false\n");
        press(screen, 98, DialogInterface.BUTTON_NEGATIVE);
        tap(screen, R.id.btn_import_csv_profiles);
        pick(screen, HEADER + "Bar,Drinks,false,,false,true,false,false,false,false\n");
        assertTrue(DbHandler.getInstance(app).getStatusDao().getStatusIdByName("Bar") != -1);
    }

    @Test
    public void aPickedFileThatIsGoneImportsNothingAndTheNextFileStillComesIn() throws Exception {
        Activity screen = importScreen(ScreensUser.main(), true, false);
        answer(screen, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "gone.csv"))));
        AndroidRun.run(app);
        tap(screen, R.id.btn_import_csv_profiles);
        pick(screen, HEADER + "Bar,Drinks,false,,false,true,false,false,false,false\n");
        assertTrue(DbHandler.getInstance(app).getStatusDao().getStatusIdByName("Bar") != -1);
    }
}
