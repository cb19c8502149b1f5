package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.service.NotificationReceiver;
import com.zalneren.callsautoresponder.AppStartTest;
import com.zalneren.web.keywordsmsautoreply.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.SimpleTimeZone;
import java.util.TimeZone;


/**
 * A new user behind the activation gate, on a Wednesday at noon (the clock's zone is moved there),
 * driving the profile screens as a person would.
 */
final class ProfilesUser {
    private static final TimeZone REAL_ZONE = TimeZone.getDefault();

    private ProfilesUser() {
    }

    static Application newUser() throws Exception {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar wednesdayNoon = (Calendar) now.clone();
        wednesdayNoon.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesdayNoon.set(Calendar.HOUR_OF_DAY, 12);
        TimeZone.setDefault(new SimpleTimeZone((int) (wednesdayNoon.getTimeInMillis() - now.getTimeInMillis()), "Wednesday"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = AndroidRun.newUser();
        AppStartTest.returningUser();
        return app;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void done() throws Exception {
        TimeZone.setDefault(REAL_ZONE);
        // androidx keeps the last notification-listener list in a static cache that a missing setting never refreshes
        Field cached = NotificationManagerCompat.class.getDeclaredField("sEnabledNotificationListeners");
        cached.setAccessible(true);
        cached.set(null, null);
        cached = NotificationManagerCompat.class.getDeclaredField("sEnabledNotificationListenerPackages");
        cached.setAccessible(true);
        cached.set(null, new HashSet<String>());
        ShadowPausedAsyncTask.reset();
    }

    /** The profiles screen as the main screen's "activate" tile opens it for a status type. */
    static ActivityController<SetProfile> profiles(Application app, int statusType) throws Exception {
        Intent intent = new Intent(app, CallsAutoresponderApplication.getResponderActivityClass(app))
                .putExtra("status_type", statusType).putExtra("show_activate_dialog", true);
        ActivityController<SetProfile> home = Robolectric.buildActivity(SetProfile.class, intent).setup();
        settle();
        return home;
    }

    /** Starts, as Android would, the screen the last action asked for (for a result or not). */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) throws Exception {
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
        settle();
        return screen;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity to, Activity finished) throws Exception {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** A finger taps the view (a switch reacts to the touch, then to the click). */
    static void tap(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.performClick();
        settle();
    }

    /** The list of the tab of a status type. */
    static ListView rows(SetProfile home, int statusType) throws Exception {
        settle();
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page instanceof ProfileFragment && ((ProfileFragment) page).getType() == statusType) {
                return page.requireView().findViewById(R.id.profiles_list);
            }
        }
        throw new AssertionError("no tab for type " + statusType);
    }

    /** A row of a tab, as the list draws it. */
    static View row(SetProfile home, int statusType, int position) throws Exception {
        ListView rows = rows(home, statusType);
        return rows.getAdapter().getView(position, null, rows);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Presses a button of a dialog (its click is handled on the next loop). */
    static void press(Dialog dialog, int which) throws Exception {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    static void press(androidx.appcompat.app.AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        settle();
    }

    /** Scrolls the settings list (the preference fragment in settings_container) to the key and taps it. */
    static void tapPreference(AppCompatActivity screen, String key) throws Exception {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** The message a dialog shows. */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The user has allowed the app's notification listener (messenger replies). */
    static void allowNotificationAccess(Application app) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReceiver.class).flattenToString());
    }

    static Dialog latestDialog() throws Exception {
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper (with its delayed posts) while background work finishes. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
    }
}
