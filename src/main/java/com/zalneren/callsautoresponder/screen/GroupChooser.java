/*
 * Lists contact groups from ContactsHandler in one of two modes, chosen from the launching intent.
 * In management mode (status_id and list_type both zero or absent), the user can add groups
 * through AddGroupDialog, open a group's contacts and delete checked groups. In picker mode, the
 * add button returns the highlighted group's id and name to the caller. Loading waits on
 * READ_CONTACTS, either directly in onCreateContent or later in onRequestPermissionsResult. Each
 * reload replaces the adapter's items and redraws the list, while selection, delete mode and
 * holders follow the ListSelectedActivity hooks that this class fills in.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.web.keywordsmsautoreply.R;

import java.util.ArrayList;

import app.billing.model.BaseItemData;
import app.billing.model.ContactGroupData;
import app.db.ContactsHandler;
import app.dialog.AddGroupDialog;
import logging.Logger;

public class GroupChooser extends ListSelectedActivity {

	/**
	 * Adds the account title row to the base holder; bindHolder fills and shows it only for items
	 * whose isPending() is true.
	 */
	class GroupViewHolder extends ViewHolder {
	    public View titleLayout;
		public TextView accountLabel;
		public TextView accountName;
	}

	private View topButtons;
	private Button addButton;
	private Button addGroupButton;
	private ListView listView;
	private ContactsHandler contactsHandler;
	/**
	 * Set by onCreateContent so that the first onResume after creation skips a second reload;
	 * every onResume clears it again.
	 */
	private boolean skipResume = false;

	/**
	 * Chooses the toolbar title, item layout, button text, highlighting, and whether a row click
	 * opens the group's contacts.
	 */
	private boolean isGeneral;
	
	/**
	 * Queries the groups for the current mode and passes them with the saved state to loadItems,
	 * then redraws; state is null for every reload after creation.
	 */
	private void reloadGroups(Bundle state) {
		loadItems (state, contactsHandler.getGroupList(isGeneral));
		adapter.notifyDataSetChanged();
	}

	//-------------------------------------------------------
	
	private void pickGroupAndClose() {
		if (Logger.debugEnabled) Logger.debug("GroupChooser", "pickGroupAndClose");
		
		// Returns RESULT_CANCELED when selectedId matches no item held by the adapter.
		ContactGroupData data = (ContactGroupData) adapter.findItemById(selectedId);
		if (data != null) {
			// Reuses the launching intent as the result, so the caller's own extras come back
			// alongside GroupId and GroupName.
			Intent resultIntent = getIntent();
			resultIntent.putExtra("GroupId", selectedId);
			resultIntent.putExtra("GroupName", data.getGroupName());
			setResult(Activity.RESULT_OK, resultIntent);    
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
	
	//-------------------------------------------------------
	// Overridden methods of ListSelectedActivity

	@Override
    protected void onItemChecked(int position, boolean isChecked) {
    	BaseItemData data = null;
        try {
        	data = adapter.getItem(position);
        } catch (Exception e) {
			if (Logger.debugEnabled) Logger.debug("GroupChooser", "checkDeleteItem exception : "+e.getMessage());
        }

        if (data == null) {
			if (Logger.debugEnabled) Logger.debug("GroupChooser", "checkDeleteItem null item");
        	return;
        }
         
		if (Logger.debugEnabled) Logger.debug("GroupChooser", "checkDeleteItem isChecked="+isChecked+" position="+position+" item="+data);

        if (isChecked) {
        	// Checked groups are tracked by timestamp in selectedIds; the contains check keeps a
        	// group from being added twice when its row is checked again.
        	if (!selectedIds.contains(data.getTimestamp())) {
        		selectedIds.add(data.getTimestamp());
        	}
        } else {
        	selectedIds.remove(data.getTimestamp());
        }
    }

	@Override
	protected ArrayList<Long> getSelectedIds() {
		// Answers from ContactsHandler for the current mode, not from the selectedIds list that
		// onItemChecked maintains.
		return contactsHandler.getGroupIds(isGeneral);
	}

	//---------------------------------------------------------------
	
	@Override
	protected boolean onCreateContent(final Bundle state) {
		skipResume = true;
		
		setContentView(R.layout.contact_list);

		contactsHandler = ContactsHandler.getInstance(appContext);
		
		Intent intent = getIntent();
		int statusId = intent.getIntExtra("status_id", 0);
		int listType = intent.getIntExtra("list_type", 0);
		// Example: status_id=0 and list_type=0 gives management mode, while list_type=2 with any
		// status_id gives picker mode.
		isGeneral = statusId == 0 && listType == 0;

	    initToolBarDefault(isGeneral ? R.string.group_management_title : R.string.contact_group_title,
				R.drawable.ic_home_white, isGeneral);

        listView = findViewById(R.id.contact_list);
        addButton = findViewById(R.id.adds_btn);
		addGroupButton = findViewById(R.id.add_group);
        topButtons = findViewById(R.id.top_buttons);
		if (isGeneral) {
			addButton.setText(R.string.btn_add_group);
		} else {
			addButton.setText(R.string.btn_add);
		}
		// The separate add-group button stays hidden in both modes; all adding goes through
		// addButton.
		addGroupButton.setVisibility(View.GONE);

		adapter = new ItemAdapter(this, R.layout.group_item);
        listView.setAdapter(adapter);
		listView.setEnabled(true);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setItemsCanFocus(false);

        final String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        // Groups load here only when requestPermissions returns true; otherwise loading is left to
        // onRequestPermissionsResult under the same code, 15.
        if (requestPermissions(15, permissions, true)) {
    		reloadGroups(state);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Logger.debugEnabled) Logger.debug("GroupChooser", "Click On Add Group button. isGeneral="+isGeneral+" selectedItemId="+selectedId);
				if (isGeneral) {
					new AddGroupDialog().show(getSupportFragmentManager(), "addgroupdialog");
				} else {
					pickGroupAndClose();
				}
			}
		});

		super.onCreateContent(state);

		return true;
	}

	//--------------------------------------------------------

	@Override
	protected ViewHolder createHolder(LayoutInflater inflater, View view, ViewGroup parent) {
		// The cast relies on newHolder supplying a GroupViewHolder; the extra views are looked up
		// before holder.init runs.
		GroupViewHolder holder = (GroupViewHolder) super.createHolder(inflater, view, parent);

	    holder.titleLayout = view.findViewById(R.id.title_layout);
		holder.accountLabel = view.findViewById(R.id.account_label);
		holder.accountName = view.findViewById(R.id.account_name);

		holder.init(view);

		return holder;
	}

	@Override
	protected void onItemSelected(BaseItemData data) {
		// Only management mode opens GroupContactsActivity for the clicked group; picker mode does
		// nothing here.
		if (isGeneral) {
			ContactGroupData group = (ContactGroupData) data;
			Intent intent = new Intent(appContext, GroupContactsActivity.class);
			intent.putExtra("groupId", selectedId);
			intent.putExtra("groupName", group.getGroupName());
			intent.putExtra("accountName", group.getAccountName());
			intent.putExtra("accountType", group.getAccountType());
			startActivity(intent);
		}
	}

	//---------------------------------------------------------------------
	
	@Override
	public void bindHolder(ViewHolder baseHolder, BaseItemData data) {
		if (Logger.debugEnabled) Logger.debug("GroupChooser", "showCustomData isGeneral="+isGeneral+" data="+data.toString());

		GroupViewHolder holder = (GroupViewHolder) baseHolder;

        if (data.isPending()) {
			ContactGroupData item = (ContactGroupData) data;
			holder.accountLabel.setText(item.getAccountLabel());
			holder.accountName.setText(item.getAccountName());
			holder.titleLayout.setVisibility(View.VISIBLE);
        } else {
			holder.titleLayout.setVisibility(View.GONE);
        }
	}

	//----------------------------------------------------------------

	public void addGroup (String groupName, String accountName, String accountType) {
		// Duplicate names are rejected before any insert is tried; 48 and 49 are the dialog ids
		// passed to showCloseDialog for the two failure cases.
		if (contactsHandler.hasGroupWithName(groupName)) {
			showCloseDialog(48,
					R.string.warning_title, R.string.err_same_group_exist);
		} else {
			boolean result = contactsHandler.addNewContactGroup(groupName, accountType, accountName);
			if (Logger.debugEnabled) Logger.debug("GroupChooser", "result="+result);
			if (result) {
				reloadGroups(null);
			} else {
				showCloseDialog(49,
						R.string.warning_title, R.string.err_create_group);
			}
		}
	}

	//--------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
 		if (Logger.debugEnabled) Logger.debug("GroupChooser", "onRequestPermissionsResult requestCode=" + requestCode);
 
 		switch (requestCode) {
 		  case 15: {
			// An empty grantResults, as happens when the request is interrupted, counts as denied
			// and only shows a snackbar.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		        reloadGroups(null);
			} else {
				Snackbar.make(findViewById(android.R.id.content), R.string.read_contacts_denied, Snackbar.LENGTH_SHORT)
						.show();
			}
 			break;
 		  }

          default: super.onRequestPermissionsResult (requestCode, permissions, grantResults);
         }
    }

	//--------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads when the user returns from another screen such as GroupContactsActivity, so
		// changes made there appear; it is skipped right after creation because onCreateContent
		// has already handled loading.
		if (!skipResume) {
			refreshSelection();
		}

		skipResume = false;
	}

	//-------------------------------------------------------

	@Override
	protected void onDeleteModeChanged(boolean inDeleteMode) {
		super.onDeleteModeChanged(inDeleteMode);

		// Hides the add buttons while delete mode is active, so nothing can be added in the middle
		// of a deletion.
		if (inDeleteMode) {
			topButtons.setVisibility(View.GONE);
		} else {
			topButtons.setVisibility(View.VISIBLE);
		}
	}

	//-------------------------------------------------------

	@Override
	protected ViewHolder newHolder() {
		return new GroupViewHolder();
	}

	@Override
	protected int getItemLayoutResId() {
		// Management rows use simple_deleted_list_title_item and picker rows use group_item.
		return isGeneral ? R.layout.simple_deleted_list_title_item : R.layout.group_item;
	}

	@Override
	protected boolean isSetupComplete() {
		return isGeneral;
	}

	@Override
	protected boolean highlightSelected() {
		return !isGeneral;
	}

	@Override
	protected void onCursorLoaded() {
		//Nothing
	}

	@Override
	protected boolean canDeleteSelected() {
		// Deletes every group in selectedIds through ContactsHandler and always returns true,
		// without looking at the handler's outcome.
		ContactsHandler.getInstance(appContext).deleteGroup(selectedIds);
		return true;
	}

	@Override
	protected void refreshSelection() {
		// Refreshing always queries the groups again instead of reusing the loaded items.
		reloadGroups(null);
	}

}
