/*
 * Lists, for one status, how many contacts are in its emergency, personalized and block lists, and
 * opens the editor for each list. The status comes from the "status_id" extra (-1 when absent).
 * Counts are read from DbHandler: list types 1 and 2 from the contact DAO and the block list from
 * its own DAO. Whenever any child editor returns, onActivityResult re-reads all three counts so
 * the numbers match what was edited.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

import app.db.DbHandler;
import logging.Logger;

public class ReplayStatusListsEditor extends BaseActivity {
    private View emergencyLayout;
    private View personalizedLayout;
    private View blockLayout;

    private ImageView emergencyTooltip;
    private ImageView personalizedTooltip;
    private ImageView blockTooltip;

    private TextView emergencyCount;
    private TextView personalizedCount;
    private TextView blockCount;

    /**
     * Shared DbHandler instance, set in onCreateContent before the first refresh.
     */
    private DbHandler listManager;
    private int statusId;
    private Button cancelButton6;

    /**
     * The block list is counted through the block DAO, not the contact DAO that the other two
     * lists use. A missing counter view is skipped.
     */
    private void refreshBlockCounter() {
        if (blockCount != null) {

            int count = listManager.getBlockDao().getCount(statusId);

            if (Logger.enabled) {
                Logger.e("ReplayStatusListsEditor", "initBlockCounter");
            }
            blockCount.setText(String.valueOf(count));
        }
    }

    private void bindButtons() {
        cancelButton6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.enabled) {
                    Logger.e("ReplayStatusListsEditor", "Click on Cancel");
                }
                finish();
            }
        });

        emergencyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmergencyList();
            }
        });

        personalizedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPersonalizedList();
            }
        });

        blockLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBlockList();
            }
        });
    }

    /**
     * Emergency uses list type 1 and personalized list type 2; the same 2 is also sent to the
     * personalized editor as "list_type".
     */
    private void refreshCounters() {
        if (Logger.enabled) {
            Logger.e("ReplayStatusListsEditor", "initData ");
        }
        refreshListCounter(1, emergencyCount);
        refreshListCounter(2, personalizedCount);
        refreshBlockCounter();
    }

    /**
     * A null counter (a layout without that view) is skipped, so no query runs for it.
     */
    private void refreshListCounter(int listType, TextView counter) {
        if (Logger.enabled) {
            Logger.e("ReplayStatusListsEditor", "initListCounters " + listType);
        }
        if (counter != null) {
            counter.setText(String.valueOf(listManager.getContactDao().getContactsCount(statusId, listType)));
        }
    }

    /**
     * Each tooltip is shown against the same rlc container, looked up on every tap.
     */
    private void bindTooltips() {

        emergencyTooltip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTooltip(emergencyTooltip, R.string.emergency_desc, findViewById(R.id.rlc));
            }
        });

        personalizedTooltip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTooltip(personalizedTooltip, R.string.personalized_desc, findViewById(R.id.rlc));
            }
        });

        blockTooltip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTooltip(blockTooltip, R.string.blocklist_desc, findViewById(R.id.rlc));
            }
        });
    }

    /**
     * Request codes 2, 3 and 4 are distinct, but onActivityResult ignores the code and refreshes
     * every counter.
     */
    private void openBlockList() {
        Intent intent = new Intent(appContext, BlockList.class);
        intent.putExtra("status_id", statusId);
        startActivityForResult(intent, 4);
    }

    private void openEmergencyList() {
        Intent intent = new Intent(appContext, EmergencyList.class);
        intent.putExtra("status_id", statusId);
        startActivityForResult(intent, 2);
    }

    private void openPersonalizedList() {
        Intent intent = new Intent(appContext, PersonalizedContactList.class);
        intent.putExtra("status_id", statusId);
        intent.putExtra("list_type", 2);
        startActivityForResult(intent, 3);
    }

    /**
     * listManager and statusId must be set, and the views looked up, before refreshCounters and
     * the bind calls, because those use them directly.
     */
    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        if (Logger.enabled) {
            Logger.e("ReplayStatusListsEditor", "initialization");
        }

        listManager = DbHandler.getInstance(appContext);
        statusId = getIntent().getIntExtra("status_id", -1);

        setContentView(R.layout.replay_status_lists_editor);
        initToolBarDefault(R.string.choose_contacts, R.drawable.ic_home_white, false);

        emergencyLayout = findViewById(R.id.emergency);
        personalizedLayout = findViewById(R.id.personalized);
        blockLayout = findViewById(R.id.block);

        emergencyTooltip = findViewById(R.id.emergency_tooltip);
        personalizedTooltip = findViewById(R.id.personalized_tooltip);
        blockTooltip = findViewById(R.id.block_tooltip);

        emergencyCount = findViewById(R.id.emergency_count);
        personalizedCount = findViewById(R.id.personilized_count);
        blockCount = findViewById(R.id.block_count);

        cancelButton6 = findViewById(R.id.btn_cancel);

        refreshCounters();
        bindTooltips();
        bindButtons();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Logger.enabled) {
            Logger.e("ReplayStatusListsEditor", "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        }

        // Counts are re-read whatever the result code, so a cancelled edit also refreshes.
        refreshCounters();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returning false keeps the options menu from being shown on this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
