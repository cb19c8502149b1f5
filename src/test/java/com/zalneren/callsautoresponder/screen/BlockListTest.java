package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ListsUser.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.callreceiver.AndroidRun;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.db.DbHandler;

@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class BlockListTest {

    private static List<String> rows(int statusId) {
        List<String> rows = new ArrayList<>();
        for (BlockData data : DbHandler.getInstance(app()).getBlockData(statusId)) {
            rows.add(data.getPhoneNumber() != null ? data.getPhoneNumber() : data.getStartRange() + ".." + data.getEndRange());
        }
        return rows;
    }

    @Test
    public void blocksANumberARangeAContactAndAGroupDeletesOneAndTheRestGetNoReply() throws Exception {
        Application app = newUser();
        EditStatus editor = newStatus(EditResponderStatus.class, "Meeting");
        BlockList list = open(editor, editor.findViewById(R.id.block)::performClick, BlockList.class);
        int statusId = list.getIntent().getIntExtra("status_id", -1);

        list.findViewById(R.id.add_btn).performClick();
        choose(0);
        ((EditText) list.findViewById(R.id.block_number)).setText("555-0100");
        list.findViewById(R.id.add_block_number).performClick();
        idle();

        list.findViewById(R.id.add_btn).performClick();
        choose(1);
        ((EditText) list.findViewById(R.id.start_block_range)).setText("555-0200");
        ((EditText) list.findViewById(R.id.end_block_range)).setText("555-0299");
        inside(list, R.id.add_range_of_numbers, R.id.add_range_of_numbers).performClick();
        idle();

        list.findViewById(R.id.add_btn).performClick();
        pickContacts(list, () -> choose(2), 0);
        list.findViewById(R.id.add_btn).performClick();
        pickFamily(list, () -> choose(3));

        // stored in international format (libphonenumber's for these short US numbers)
        assertEquals(List.of("+1 5550100", "+1 5550200..+1 5550299", "+1 5550101", "+1 5550102"), rows(statusId));
        RecyclerView shown = list.findViewById(R.id.block_list);
        assertEquals(4, shown.getAdapter().getItemCount());

        row(shown, "Bob Jones").performLongClick();
        list.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(List.of("+1 5550100", "+1 5550200..+1 5550299", "+1 5550101"), rows(statusId));
        assertEquals(3, shown.getAdapter().getItemCount());

        list.finish();
        returnResult(editor, list);
        save(editor, "In a meeting");
        // the status runs (a manual profile, as the schedule editor saves it): blocked numbers get no reply
        AndroidRun.switchOn(app, AndroidRun.addProfile(app, statusId, -1, -1, null));
        AndroidRun.sms(app, "5550100", "Hi");
        AndroidRun.sms(app, "5550250", "Hi");
        AndroidRun.sms(app, "5550102", "Hi");
        assertEquals(List.of("5550102"), AndroidRun.replied(app));
    }

    /** A new status's block list with Ann and Bob added from the contacts. */
    private static BlockList annAndBobBlocked() throws Exception {
        newUser();
        EditStatus editor = newStatus(EditResponderStatus.class, "Meeting");
        BlockList list = open(editor, editor.findViewById(R.id.block)::performClick, BlockList.class);
        list.findViewById(R.id.add_btn).performClick();
        pickContacts(list, () -> choose(2), 0, 1);
        return list;
    }

    @Test
    public void markAllTwiceThenUnmarkingBobKeepsBob() throws Exception {
        BlockList list = annAndBobBlocked();
        int statusId = list.getIntent().getIntExtra("status_id", -1);
        RecyclerView shown = list.findViewById(R.id.block_list);
        row(shown, "Ann Smith").performLongClick();
        list.findViewById(R.id.mark_all_button).performClick();
        list.findViewById(R.id.mark_all_button).performClick();
        row(shown, "Bob Jones").performClick();
        list.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(List.of("+1 5550102"), rows(statusId));
    }

    @Test
    public void aRowLeftMarkedOffScreenIsNotDeletedLater() throws Exception {
        BlockList list = annAndBobBlocked();
        int statusId = list.getIntent().getIntExtra("status_id", -1);
        RecyclerView shown = list.findViewById(R.id.block_list);
        android.view.View ann = row(shown, "Ann Smith");
        row(shown, "Bob Jones").performLongClick();
        list.onBackPressed();            // leaves delete mode; Bob is not rebound yet (as if scrolled off)
        ann.performLongClick();          // delete mode again, Ann marked
        row(shown, "Bob Jones");         // Bob comes back into view
        list.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(List.of("+1 5550102"), rows(statusId));
    }
}
