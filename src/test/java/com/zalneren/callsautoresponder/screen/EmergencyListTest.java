package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ListsUser.*;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import app.db.DbHandler;

@RunWith(AppTestRunner.class)
public class EmergencyListTest {

    private static List<String> names(int statusId) {
        List<String> names = new ArrayList<>();
        for (ContactData contact : DbHandler.getInstance(app()).getContacts(statusId, 1)) {
            names.add(contact.getDisplayName());
        }
        return names;
    }

    @Test
    public void addsAPickedContactAndAGroupThenDeletesAMarkedRow() throws Exception {
        newUser();
        EditStatus editor = newStatus(EditResponderStatus.class, "Driving");
        EmergencyList list = open(editor, editor.findViewById(R.id.emergency)::performClick, EmergencyList.class);
        int statusId = list.getIntent().getIntExtra("status_id", -1);

        list.findViewById(R.id.add_btn).performClick();
        pickContacts(list, () -> choose(0), 0);
        list.findViewById(R.id.add_btn).performClick();
        pickFamily(list, () -> choose(1));

        assertEquals(List.of("Ann Smith", "Bob Jones"), names(statusId));
        RecyclerView shown = list.findViewById(R.id.emergency_list);
        assertEquals(2, shown.getAdapter().getItemCount());

        shown.measure(0, 0);
        shown.layout(0, 0, 1080, 1920);
        shown.getChildAt(0).performLongClick();
        list.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(List.of("Bob Jones"), names(statusId));
        assertEquals(1, shown.getAdapter().getItemCount());
    }

    @Test
    public void markAllTwiceThenUnmarkingBobKeepsBob() throws Exception {
        newUser();
        EditStatus editor = newStatus(EditResponderStatus.class, "Driving");
        EmergencyList list = open(editor, editor.findViewById(R.id.emergency)::performClick, EmergencyList.class);
        int statusId = list.getIntent().getIntExtra("status_id", -1);
        list.findViewById(R.id.add_btn).performClick();
        pickContacts(list, () -> choose(0), 0, 1);
        RecyclerView shown = list.findViewById(R.id.emergency_list);
        row(shown, "Ann Smith").performLongClick();
        list.findViewById(R.id.mark_all_button).performClick();
        list.findViewById(R.id.mark_all_button).performClick();
        row(shown, "Bob Jones").performClick();
        list.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(List.of("Bob Jones"), names(statusId));
    }
}
