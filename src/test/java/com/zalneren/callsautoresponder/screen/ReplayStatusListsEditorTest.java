package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ListsUser.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import app.db.DbHandler;

@RunWith(AppTestRunner.class)
public class ReplayStatusListsEditorTest {

    private static List<String> counters(ReplayStatusListsEditor hub) {
        return List.of(((TextView) hub.findViewById(R.id.emergency_count)).getText().toString(),
                ((TextView) hub.findViewById(R.id.personilized_count)).getText().toString(),
                ((TextView) hub.findViewById(R.id.block_count)).getText().toString());
    }

    @Test
    public void senderStatusOpensTheHubWhoseCountersFollowItsLists() throws Exception {
        newUser();
        EditStatus editor = newStatus(EditSenderStatus.class, "Promo");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sender_list_data).getVisibility());
        Status promo = DbHandler.getInstance(app()).getStatusDao().getStatusesByType(2).stream()
                .filter(s -> s.getName().equals("Promo")).findFirst().get();
        DbHandler.getInstance(app()).getContactDao().insertContact(promo.getId(), 1, "0r" + annRawId, "Ann Smith", null);
        ReplayStatusListsEditor hub = open(editor, editor.findViewById(R.id.sender_edit)::performClick,
                ReplayStatusListsEditor.class);
        assertEquals(promo.getId(), hub.getIntent().getIntExtra("status_id", -1));
        assertEquals(List.of("1", "0", "0"), counters(hub));

        BlockList list = open(hub, hub.findViewById(R.id.block)::performClick, BlockList.class);
        list.findViewById(R.id.add_btn).performClick();
        choose(0);
        ((EditText) list.findViewById(R.id.block_number)).setText("555-0100");
        list.findViewById(R.id.add_block_number).performClick();
        idle();
        list.finish();
        returnResult(hub, list);
        assertEquals(List.of("1", "0", "1"), counters(hub));
    }
}
