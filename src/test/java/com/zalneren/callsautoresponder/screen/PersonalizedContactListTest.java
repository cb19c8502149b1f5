package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ListsUser.*;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.db.DbHandler;

@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class PersonalizedContactListTest {

    private static List<String> rows(int statusId) {
        List<String> rows = new ArrayList<>();
        for (ContactData contact : DbHandler.getInstance(app()).getContacts(statusId, 2)) {
            rows.add(contact.getDisplayName() + ": " + contact.getMessageText());
        }
        return rows;
    }

    private static void submit(PersonalizedContactList list, String message) {
        ((EditText) list.findViewById(R.id.personalized_message)).setText(message);
        list.findViewById(R.id.assign_message_number).performClick();
        idle();
    }

    /** The default profile's status, opened in the status editor as the profile row's edit icon does, then its list. */
    private static PersonalizedContactList openBusyList(Application app) {
        int busy = DbHandler.getInstance(app).getProfile(1, false).getStatusId();
        EditStatus editor = Robolectric.buildActivity(EditResponderStatus.class,
                new Intent(app, EditResponderStatus.class).putExtra("status_id", busy)).setup().get();
        return open(editor, editor.findViewById(R.id.personalized)::performClick, PersonalizedContactList.class);
    }

    @Test
    public void aPickedContactsMessageIsEditedAnsweredWithAndDeleted() throws Exception {
        Application app = newUser();
        PersonalizedContactList list = openBusyList(app);
        int statusId = list.getIntent().getIntExtra("status_id", -1);

        list.findViewById(R.id.add_btn).performClick();
        pickContacts(list, () -> choose(0), 0);
        submit(list, "");
        assertEquals(View.VISIBLE, list.findViewById(R.id.error_message).getVisibility());
        submit(list, "Ann, back on Monday");
        assertEquals(List.of("Ann Smith: Ann, back on Monday"), rows(statusId));

        RecyclerView shown = list.findViewById(R.id.personalized_list);
        shown.measure(0, 0);
        shown.layout(0, 0, 1080, 1920);
        shown.getChildAt(0).performClick();
        submit(list, "Ann, back on Tuesday");
        assertEquals(List.of("Ann Smith: Ann, back on Tuesday"), rows(statusId));
        shown.layout(0, 0, 1080, 1920);
        assertEquals("Ann, back on Tuesday", ((TextView) shown.getChildAt(0).findViewById(R.id.personalized_message)).getText().toString());

        AndroidRun.switchOn(app, 1);
        AndroidRun.sms(app, "+15550101", "Are you free?");
        assertEquals("Ann, back on Tuesday", AndroidRun.sent.get(0)[1]);

        shown.getChildAt(0).performLongClick();
        list.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(List.of(), rows(statusId));
        assertEquals(0, shown.getAdapter().getItemCount());
    }

    @Test
    public void aCancelledPickDoesNotCatchTheNextEdit() throws Exception {
        Application app = newUser();
        PersonalizedContactList list = openBusyList(app);
        int statusId = list.getIntent().getIntExtra("status_id", -1);
        list.findViewById(R.id.add_btn).performClick();
        pickContacts(list, () -> choose(0), 0);
        submit(list, "Ann, back on Monday");
        list.findViewById(R.id.add_btn).performClick();
        pickContacts(list, () -> choose(0), 1);
        list.findViewById(R.id.cancel_add_btn).performClick();
        RecyclerView shown = list.findViewById(R.id.personalized_list);
        shown.measure(0, 0);
        shown.layout(0, 0, 1080, 1920);
        shown.getChildAt(0).performClick();
        submit(list, "Ann, back on Tuesday");
        assertEquals(List.of("Ann Smith: Ann, back on Tuesday"), rows(statusId));
    }
}
