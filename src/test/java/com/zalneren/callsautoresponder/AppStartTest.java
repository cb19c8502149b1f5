package com.zalneren.callsautoresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.zalneren.callsautoresponder.screen.BackupRestore;
import com.zalneren.callsautoresponder.screen.Help;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.Settings;
import com.zalneren.web.keywordsmsautoreply.R;

import org.robolectric.RuntimeEnvironment;

import app.billing.model.SettingsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as Android does it: the launcher intent resolved through the package manager,
 * its activity started and every screen it hands on to followed until one stays. Writes
 * target/screens/start.png and prints the texts shown (this is the README's start command).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** Starts the intent's activity and follows each screen it starts; returns the one on top. */
    public static Activity start(Intent intent) throws Exception {
        return start(intent, new ArrayList<>());
    }

    /** As start(intent), and collects every activity started on the way into {@code chain}. */
    public static Activity start(Intent intent, List<Activity> chain) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 5 && intent != null; i++) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no activity for " + intent, info);
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            chain.add(controller.get());
            intent = shadowOf(app).getNextStartedActivity();
        }
        return chain.get(chain.size() - 1);
    }

    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launcherStartsBehindTheActivationGate() throws Exception {
        Activity shown = start(launcher());
        screenshot(shown, "start");
        System.out.println("Screen: " + shown.getClass().getName());
        for (String text : texts(shown.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + text);
        }
        // REQUARE_ACTIVATION is on and no licence was activated: the start gate shows the activation screen.
        assertEquals("com.zalneren.callsautoresponder.screen.ActivationScreen", shown.getClass().getName());
    }

    /** What a test's own call saves to start behind the activation gate (the gate stays in force). */
    public static SettingsHandler activated() {
        SettingsHandler settings = SettingsHandler.getInstance(RuntimeEnvironment.getApplication());
        settings.saveBoolean("application_activated", true, true);
        return settings;
    }

    /** A returning user: behind the activation gate, past the first start, where the app's language was chosen. */
    public static SettingsHandler returningUser() {
        SettingsHandler settings = activated();
        settings.saveInt("run_status", 4, true);
        CallsAutoresponderApplication.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putString("language_key", "en").commit();
        return settings;
    }

    @Test
    public void firstStartBehindTheGateOffersARestoreThenTheTutorialThenTheLanguageChoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler settings = activated();
        List<Activity> chain = new ArrayList<>();
        Activity restore = start(launcher(), chain);
        Activity main = chain.get(0);
        // run_status 1: the main screen first offers to restore a backup (request 65511)
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(BackupRestore.class, restore.getClass());

        restore.findViewById(R.id.btn_skip).performClick();
        assertTrue(restore.isFinishing());
        shadowOf(main).receiveResult(restore.getIntent(), shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // skipped: the tutorial opens as the first start's help, once, and the main screen closes for it
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("first_start", false));
        assertTrue(main.isFinishing());
        assertEquals(4, settings.getInt("run_status", 1));

        // paging past the last slide ends the tutorial and leads back to the main screen
        Activity tutorial = start(help);
        for (int i = 0; i < 20 && !tutorial.isFinishing(); i++) {
            tutorial.findViewById(R.id.next_text_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // no language chosen yet: the main screen hands on to the language choice
        Activity choice = start(shadowOf(app).getNextStartedActivity());
        assertEquals(Settings.class, choice.getClass());
        ListPreference language = ((PreferenceFragmentCompat) ((Settings) choice).getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).findPreference("language_key");
        assertTrue(language.callChangeListener("fr"));
        language.setValue("fr");
        assertEquals("fr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Home leads to the main screen, which now stays
        shadowOf(choice).clickMenuItem(android.R.id.home);
        Activity home = start(shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class, home.getClass());
        assertFalse(home.isFinishing());
    }

    @Test
    public void returningUserSeesTheMainScreenWithTilesAndDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        returningUser();
        Activity shown = start(launcher());
        assertEquals(MainActivity.class, shown.getClass());
        screenshot(shown, "main");
        List<String> tiles = texts((View) shown.findViewById(R.id.create_layout).getParent(), new ArrayList<>());
        for (int tile : new int[]{R.string.main_create_status, R.string.main_set_time, R.string.main_activate,
                R.string.menu_subscription_management, R.string.main_buy_keywords, R.string.menu_group_management,
                R.string.menu_rate_us, R.string.menu_help}) {
            assertTrue(app.getString(tile), tiles.contains(app.getString(tile)));
        }

        // the drawer lists the menu rows seeded from MenuFactory, without the always-hidden ones
        DrawerLayout drawer = shown.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        screenshot(shown, "main-drawer");
        List<String> rows = texts(shown.findViewById(R.id.left_drawer), new ArrayList<>());
        System.out.println("Drawer: " + rows);
        for (int row : new int[]{R.string.menu_set_status, R.string.menu_settings, R.string.menu_backup,
                R.string.menu_help, R.string.menu_check_update, R.string.menu_about}) {
            assertTrue(app.getString(row), rows.contains(app.getString(row)));
        }
        assertFalse(rows.contains(app.getString(R.string.menu_copy_db)));
        assertFalse(rows.contains(app.getString(R.string.menu_diagnostic)));
    }
}
