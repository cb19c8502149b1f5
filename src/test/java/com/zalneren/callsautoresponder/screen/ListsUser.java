package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.ContactsProviderStandIn;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.web.keywordsmsautoreply.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.billing.model.SettingsHandler;

/**
 * A new user behind the activation gate, with a Google account and the contacts Ann and Bob (Bob in the
 * group Family) on the phone, driving the status editor and the list screens as a person would.
 */
final class ListsUser {
    static final Account ACCOUNT = new Account("user@gmail.com", "com.google");
    static long annRawId;
    static long bobRawId;

    private ListsUser() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Application newUser() throws Exception {
        Application app = AndroidRun.newUser();
        SettingsHandler.getInstance(app).saveBoolean("application_activated", true, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        annRawId = ContactsProviderStandIn.addContact(app.getContentResolver(), ACCOUNT.name, ACCOUNT.type, "Ann Smith", "555-0101");
        bobRawId = ContactsProviderStandIn.addContact(app.getContentResolver(), ACCOUNT.name, ACCOUNT.type, "Bob Jones", "555-0102");
        ContactsProviderStandIn.addGroup(app.getContentResolver(), ACCOUNT.name, ACCOUNT.type, "Family", bobRawId);
        return app;
    }

    /** Opens the status editor of the given type with its add dialog and adds a status of that name. */
    static EditStatus newStatus(Class<? extends EditStatus> editorClass, String name) {
        Intent intent = new Intent(app(), editorClass).putExtra("open_add", true);
        EditStatus editor = Robolectric.buildActivity(editorClass, intent).setup().get();
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.new_status_name)).setText(name);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return editor;
    }

    /** Types the reply text in the status editor and saves the status, which closes the editor. */
    static void save(EditStatus editor, String reply) throws InterruptedException {
        ((EditText) editor.findViewById(R.id.assign_msg)).setText(reply);
        editor.findViewById(R.id.btn_save).performClick();
        waitUntil(editor::isFinishing);
    }

    /** Does what starts a screen for a result and starts that screen as Android would. */
    static <T extends Activity> T open(Activity from, Runnable action, Class<T> expected) {
        action.run();
        idle();
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Picks contacts (rows of the picker, sorted by name) in the contacts picker that the action opens. */
    static void pickContacts(Activity from, Runnable action, int... rows) throws InterruptedException {
        ContactsPickerActivity picker = open(from, action, ContactsPickerActivity.class);
        ListView contacts = picker.findViewById(R.id.contact_list);
        waitUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
        for (int row : rows) {
            contacts.getAdapter().getView(row, null, contacts).<CheckBox>findViewById(R.id.check).setChecked(true);
        }
        picker.findViewById(R.id.adds_btn).performClick();
        returnResult(from, picker);
    }

    /** Picks the group Family in the group chooser that the action opens. */
    static void pickFamily(Activity from, Runnable action) {
        GroupChooser chooser = open(from, action, GroupChooser.class);
        ListView groups = chooser.findViewById(R.id.contact_list);
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        chooser.findViewById(R.id.adds_btn).performClick();
        returnResult(from, chooser);
    }

    static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the latest single-choice dialog and presses OK. */
    static void choose(int row) {
        AlertDialog dialog = latestDialog();
        dialog.getListView().setItemChecked(row, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The child with this id directly under an included layout whose root carries the same id. */
    static View inside(Activity activity, int includeId, int childId) {
        ViewGroup include = activity.findViewById(includeId);
        for (int i = 0; i < include.getChildCount(); i++) {
            if (include.getChildAt(i).getId() == childId) {
                return include.getChildAt(i);
            }
        }
        return include.findViewById(childId);
    }

    /** Lays the list out and gives the shown row with this name. */
    static View row(RecyclerView shown, String name) {
        shown.measure(0, 0);
        shown.layout(0, 0, 1080, 1920);
        for (int i = 0; i < shown.getChildCount(); i++) {
            if (((TextView) shown.getChildAt(i).findViewById(R.id.user_name)).getText().toString().equals(name)) {
                return shown.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Lets background work (query handlers, tasks) finish while the main looper runs. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
