package com.zalneren.callsautoresponder;

import static org.junit.Assert.assertEquals;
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

import org.robolectric.RuntimeEnvironment;

import app.billing.model.SettingsHandler;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void firstStartBehindTheGateOffersARestoreThenTheTutorial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler.getInstance(app).saveBoolean("application_activated", true, true);
        List<Activity> chain = new ArrayList<>();
        Activity shown = start(launcher(), chain);
        System.out.println("FIRST chain=" + chain + " texts=" + texts(shown.getWindow().getDecorView(), new ArrayList<>()));
        Activity main = chain.get(0);
        shown.findViewById(R.id.btn_skip).performClick();
        System.out.println("FIRST skip finishing=" + shown.isFinishing() + " result=" + shadowOf(shown).getResultCode());
        shadowOf(main).receiveResult(shown.getIntent(), shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("FIRST next=" + next + " extras=" + (next == null ? null : next.getExtras()) + " mainFinishing=" + main.isFinishing()
                + " run_status=" + SettingsHandler.getInstance(app).getInt("run_status", -1));
        Activity help = start(next);
        screenshot(help, "first-start");
        System.out.println("FIRST help=" + help + " texts=" + texts(help.getWindow().getDecorView(), new ArrayList<>()));
    }

    @Test
    public void mainScreenBehindTheGate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHandler.getInstance(app).saveBoolean("application_activated", true, true);
        SettingsHandler.getInstance(app).saveInt("run_status", 4, true);
        List<Activity> chain = new ArrayList<>();
        Activity shown = start(launcher(), chain);
        System.out.println("MAIN chain=" + chain + " texts=" + texts(shown.getWindow().getDecorView(), new ArrayList<>()));
        screenshot(shown, "main");
        androidx.drawerlayout.widget.DrawerLayout drawer = shown.findViewById(R.id.drawer_layout);
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(shown, "main-drawer");
        System.out.println("MAIN drawer texts=" + texts(shown.findViewById(R.id.left_drawer), new ArrayList<>()));
        System.out.println("MAIN fragments=" + ((androidx.fragment.app.FragmentActivity) shown).getSupportFragmentManager().getFragments());
    }
}
