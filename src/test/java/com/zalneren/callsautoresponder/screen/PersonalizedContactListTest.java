package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ListsUser.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.db.DbHandler;

@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void givesAPickedContactAMessageEditsItAndDeletesTheRow() throws Exception {
        newUser();
        EditStatus editor = newStatus(EditResponderStatus.class, "Holiday");
        PersonalizedContactList list = open(editor, editor.findViewById(R.id.personalized)::performClick,
                PersonalizedContactList.class);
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

        shown.getChildAt(0).performLongClick();
        list.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(List.of(), rows(statusId));
        assertEquals(0, shown.getAdapter().getItemCount());
    }
}
