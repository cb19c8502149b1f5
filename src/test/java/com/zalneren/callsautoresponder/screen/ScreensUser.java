package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalneren.callsautoresponder.AppStartTest;
import com.zalneren.web.keywordsmsautoreply.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.billing.model.MenuData;
import app.dialog.AlertDialogFragment;

/**
 * A new user behind the activation gate (the test's own call), past the first start, on the main
 * screen; screens are opened the way the app opens them (drawer rows, buttons) and started as
 * Android starts them.
 */
final class ScreensUser {
    private ScreensUser() {
    }

    static Activity main() throws Exception {
        AppStartTest.returningUser().saveBoolean("first_check_update", true, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        return start(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Taps the drawer row with this name and starts the screen it opens. */
    static Activity drawer(Activity from, int name) throws Exception {
        row(from, name);
        return started(from);
    }

    /** Taps the drawer row with this name. */
    static void row(Activity from, int name) {
        ExpandableListView drawer = from.findViewById(R.id.left_drawer);
        ExpandableListAdapter rows = drawer.getExpandableListAdapter();
        for (int i = 0; i < rows.getGroupCount(); i++) {
            if (from.getString(name).equals(((MenuData) rows.getGroup(i)).getName())) {
                drawer.performItemClick(null, i, rows.getGroupId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + from.getString(name));
    }

    /** Starts the activity that {@code from} asked Android to start last. */
    static Activity started(Activity from) throws Exception {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return start(next);
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The app's dialog (AlertDialogFragment) with this id, on top of the screen. */
    static AlertDialog dialog(Activity screen, int id) {
        assertEquals(id, dialogId(screen));
        return (AlertDialog) top(screen).requireDialog();
    }

    /** Presses a button of the app's dialog with this id. */
    static void press(Activity screen, int id, int button) {
        dialog(screen, id).getButton(button).performClick();
        idle();
    }

    /** Answers the screen's last request for a result as the started screen (or system) would. */
    static Intent answer(Activity screen, int resultCode, Intent data) {
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("nothing asked for a result", asked);
        shadowOf(screen).receiveResult(asked.intent, resultCode, data);
        idle();
        return asked.intent;
    }

    /** The user allows every permission the screen asked for. */
    static String[] allowAsked(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("no permission asked", asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
        return asked.requestedPermissions;
    }

    /** The id of the app's dialog on top of the screen (AlertDialogFragment), or -1. */
    static int dialogId(Activity screen) {
        idle();
        AlertDialogFragment top = top(screen);
        return top == null ? -1 : top.requireArguments().getInt("id");
    }

    private static AlertDialogFragment top(Activity screen) {
        List<Fragment> shown = ((AppCompatActivity) screen).getSupportFragmentManager().getFragments();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialogFragment) {
                return (AlertDialogFragment) shown.get(i);
            }
        }
        return null;
    }

    /** True when the screen shows this text (a snackbar, a message...). */
    static boolean shows(Activity screen, int text) {
        return shows(screen.getWindow().getDecorView(), screen.getString(text));
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Lets background work (tasks on their threads) finish while the main looper runs. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A phone with Google Play services (Robolectric has none): the availability check answers SUCCESS. */
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight", isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return 0;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
