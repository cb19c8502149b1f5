/*
 * Shows the visible members of one contact group, taken from the contacts provider, and lets the
 * user open, add, import, export and delete them. The group comes from the launching intent's
 * extras. A contacts query fills a cursor adapter, and every change re-runs that query through
 * refreshSelection. Long jobs run either in AddContactGroupIntentService, which reports back
 * through ExportProgressListener or ImportResultListener, or in DeleteContactsTask. onPause
 * detaches the service listener and onResume attaches a new one based on the service's current
 * work type, so progress is shown again after the screen returns.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.web.keywordsmsautoreply.R;

import listener.ImportListener;
import listeners.ProgressListener;
import app.util.ScheduleUtils;
import logging.Logger;
import app.billing.model.BaseItemData;
import app.db.ContactsHandler;
import app.dialog.AlertDialogFragment;
import app.dialog.ChooseAddContactTypeDialog;
import app.dialog.ProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupContactsActivity extends ListSelectedActivity {
    private long groupId = -1;
    private String groupName;
    private String groupSourceId;
    private String accountName;
    private String accountType;
    private ListView contactListView;
    private GroupContactCursorAdapter contactAdapter;
    private QueryHandler queryHandler;
    private ContactsHandler contactGroupDao;
    private Button addContactsButton;
    private Button exportContactsButton;
    private View topButtons;
    private View bottomButtons;
    private String[] deleteTypes;
    private String deleteFromOneGroupType;
    private String deleteFromAllGroupsType;
    private String deleteFromContactListType;
    private String exportFilePath;

    /**
     * Lists the three delete choices from the delete_contacts_types array. The tapped label is
     * matched against the three label strings loaded in onCreateContent to pick a task code: 1
     * removes the selected contacts from this group only, 2 removes them from every group, and 3
     * deletes the contacts themselves.
     */
    private void showChooseDeleteTypeDialog() {
        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "showChooseDeleteTypeDialog");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(deleteTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The progress started here is dismissed in onFinishDeleting after a successful
                // delete, or in onPostExecute when it fails.
                showProgress(0, -1);
                String deleteType = deleteTypes[which];
                if (deleteType.equals(deleteFromOneGroupType)) {
                    new GroupContactsActivity.DeleteContactsTask((GroupContactsActivity) activity).execute(1);
                } else if (deleteType.equals(deleteFromAllGroupsType)) {
                    new GroupContactsActivity.DeleteContactsTask((GroupContactsActivity) activity).execute(2);
                } else if (deleteType.equals(deleteFromContactListType)) {
                    new GroupContactsActivity.DeleteContactsTask((GroupContactsActivity) activity).execute(3);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Last import result, copied here by ImportResultListener so that buildImportResultMessage can
     * read it later on the UI thread. onDestroy clears the three id lists.
     */
    int importedCount = 0;
    ArrayList<Integer> badDataIds;
    ArrayList<Integer> duplicateIds;
    ArrayList<Integer> errorIds;

    /**
     * Shows the import summary in a dialog with a single close button that cancels the dialog.
     */
    private void showImportResultDialog() {
        StringBuilder sb = buildImportResultMessage();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.import_file_result_title);
        builder.setMessage(sb.toString());
        builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Joins up to four localized parts: the imported count, then the row numbers that had bad
     * data, were duplicates, or failed. Each part is added only when its count is positive or its
     * list is non-empty, so with no results at all the message is empty. Every "%s" in a template
     * is replaced, for example a badDataIds list of [3, 7, 12] becomes "3,7,12". The shared
     * indexes buffer is emptied after each part so the lists do not run together.
     */
    private StringBuilder buildImportResultMessage() {
        StringBuilder sb = new StringBuilder();
        StringBuilder indexes = new StringBuilder();

        if (importedCount > 0) {
            String message = getString(R.string.import_file_result_msg_ok).replace("%s",
                    String.valueOf(importedCount));
            sb.append(message);
        }

        if (badDataIds != null && badDataIds.size() > 0) {
            String message = getString(R.string.import_file_result_msg_bad_data);

            for (int i = 0; i < badDataIds.size(); i++) {
                indexes.append(badDataIds.get(i));
                if (i < (badDataIds.size() - 1)) {
                    indexes.append(",");
                }
            }

            message = message.replace("%s", indexes.toString());
            sb.append(message);
            indexes.delete(0, indexes.length());
        }

        if (duplicateIds != null && duplicateIds.size() > 0) {
            String message = getString(R.string.import_file_result_msg_duplicate);

            for (int i = 0; i < duplicateIds.size(); i++) {
                indexes.append(duplicateIds.get(i));
                if (i < (duplicateIds.size() - 1)) {
                    indexes.append(",");
                }
            }

            message = message.replace("%s", indexes.toString());
            sb.append(message);
            indexes.delete(0, indexes.length());
        }

        if (errorIds != null && errorIds.size() > 0) {
            String message = getString(R.string.import_file_result_msg_error);

            for (int i = 0; i < errorIds.size(); i++) {
                indexes.append(errorIds.get(i));
                if (i < (errorIds.size() - 1)) {
                    indexes.append(",");
                }
            }

            message = message.replace("%s", indexes.toString());
            sb.append(message);
            indexes.delete(0, indexes.length());
        }

        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "import result message : " + sb);
        }

        return sb;
    }

    /**
     * Exports the contacts of this group to a file.
     */
    private void exportContacts() {
        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "exportContacts groupId=" + groupId + " groupName=" + groupName);
        }

        // The service runs the export in the background and later calls the listener's onFinish
        // with a status and the written file path.
        AddContactGroupIntentService.exportGroupContacts(appContext, groupId, groupName, accountName,
                accountType);

        // Type 20 marks this listener as an export, so its onFinish shows the file-path or error
        // dialog.
        AddContactGroupIntentService.addProgressListener(new ExportProgressListener(20));

        showProgress(1,
                R.string.adding_contacts_to_group_process);
    }

    private void queryGroupContacts() {
        // visible group membership rows of this group
        String selection = "data1=" + groupId + " AND mimetype='vnd.android.cursor.item/group_membership'"
                + " AND in_visible_group=1";

        // Column order matters: bindView reads the display name at index 1, and bindView and
        // getItemId read contact_id at index 2.
        String[] projection = new String[] {
                "_id", "display_name", "contact_id"
        };
        // Runs asynchronously with token 1. The rows reach the list through onCursorLoaded and are
        // sorted by display name without regard to case, using the localized collation.
        queryHandler.startQuery(1, null, ContactsContract.Data.CONTENT_URI,
                projection, selection, null,
                "Upper(display_name) COLLATE LOCALIZED ASC");
    }

    /**
     * Holds the name view, added to the base class's delete checkbox and delimiter, so bindView
     * avoids repeated findViewById calls.
     */
    protected class ContactViewHolder
            extends BaseActivity.DeleteViewHolder {
        TextView nameView;
    }

    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "checkDeleteItem position=" + position + " isChecked=" + isChecked);
        }
        long rowId = contactAdapter.getItemId(position);

        // getItemId returns -1 when the cursor cannot be read at that position, so nothing is
        // selected in that case.
        if (rowId < 0) {
            if (Logger.enabled) {
                Logger.debug("GroupContactsActivity", "checkDeleteItem null item");
            }
            return;
        }

        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity",
                    "checkDeleteItem isChecked=" + isChecked + " position=" + position + " itemId="
                            + rowId);
        }

        if (isChecked) {
            // The containment check stops a second check of the same row from adding a duplicate
            // id.
            if (!selectedIds.contains(rowId)) {
                selectedIds.add(rowId);
            }
        } else {
            // Removal matches the boxed id by value. Unchecking an id that is not in the list
            // leaves the list unchanged.
            selectedIds.remove(Long.valueOf(rowId));
        }
    }

    protected class ContactItemClickListener
            implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            if (Logger.enabled) {
                Logger.debug("GroupContactsActivity", "onItemClick position=" + position);
            }

            // The adapter's item id is the contact_id column, so it can be appended straight to
            // the Contacts URI to open that contact.
            long contactId = contactAdapter.getItemId(position);

            try {
                Intent viewContactIntent = new Intent(Intent.ACTION_VIEW);
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactId));
                viewContactIntent.setData(contactUri);
                appContext.startActivity(viewContactIntent);
            } catch (ActivityNotFoundException e) {
                if (Logger.enabled) {
                    Logger.exception("GroupContactsActivity", "onItemClick ActivityNotFoundException=" + e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Binds rows of the group-membership cursor. It starts with no cursor and no auto-requery, and
     * onCursorLoaded supplies each new cursor.
     */
    private class GroupContactCursorAdapter
            extends CursorAdapter {
        LayoutInflater inflater;

        GroupContactCursorAdapter(Context context) {
            super(context, null, false);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int position = cursor.getPosition();
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            String name = cursor.getString(1);

            holder.nameView.setText(name);
            // The checkbox state is restored from selectedIds only when setupDeleteCheckbox
            // reports that the checkbox is in use, so recycled rows show the right selection.
            if (setupDeleteCheckbox(position, holder)) {
                long rowId = cursor.getLong(2);
                boolean isChecked = selectedIds.contains(rowId);
                holder.deleteCheckBox.setChecked(isChecked);
            }
        }

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor to the position and returns its contact_id. Any failure,
            // such as a missing cursor, is logged and turns into -1.
            try {
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                return cursor.getLong(2);
            } catch (Exception e) {
                if (Logger.enabled) {
                    Logger.error("GroupContactsActivity", e.getMessage());
                }
            }

            return -1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.simple_deleted_list_item, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = view.findViewById(R.id.text);
            holder.deleteCheckBox = view.findViewById(R.id.delete_id);
            holder.delimiter = view.findViewById(R.id.checkbox_delim);

            view.setTag(holder);

            return view;
        }
    }

    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        // The base-class activity field is what the listeners and the delete dialog check to tell
        // whether this screen is still alive.
        activity = this;

        setContentView(R.layout.contact_list);

        Intent intent = getIntent();
        // A missing groupId extra leaves -1, which then appears in the membership selection as
        // data1=-1.
        groupId = intent.getLongExtra("groupId", -1);
        groupName = intent.getStringExtra("groupName");
        accountName = intent.getStringExtra("accountName");
        accountType = intent.getStringExtra("accountType");

        initToolBarWithTitle(groupName, R.drawable.ic_home_white, true);

        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "initialization groupId=" + groupId + " groupName=" + groupName
                    + " groupSourceId=" + groupSourceId);
        }

        // buttonsBottom and bottomButtons point to the same view. It starts hidden until delete
        // mode shows it.
        View buttonsBottom = findViewById(R.id.bottom_buttons);
        addContactsButton = findViewById(R.id.adds_btn);
        exportContactsButton = findViewById(R.id.add_group);
        topButtons = findViewById(R.id.top_buttons);
        bottomButtons = findViewById(R.id.bottom_buttons);

        buttonsBottom.setVisibility(View.GONE);

        addContactsButton.setText(R.string.btn_add_contacts);
        exportContactsButton.setText(R.string.btn_export_contacts);

        addContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddContactDialog();
            }
        });

        exportContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportContacts();
            }
        });

        deleteTypes = getResources().getStringArray(R.array.delete_contacts_types);
        deleteFromOneGroupType = getResources().getString(R.string.delete_type_from_one_group);
        deleteFromAllGroupsType = getResources().getString(R.string.delete_types_from_all_groups);
        deleteFromContactListType = getResources().getString(R.string.delete_types_from_contact_list);

        // The query handler, adapter and DAO are created before super.onCreateContent and the
        // first query, so onCursorLoaded and the delete task find them ready.
        queryHandler = new QueryHandler(appContext, this);

        contactListView = findViewById(R.id.contact_list);
        contactAdapter = new GroupContactCursorAdapter(appContext);
        contactListView.setAdapter(contactAdapter);

        contactGroupDao = ContactsHandler.getInstance(appContext);

        contactListView.setOnItemClickListener(new ContactItemClickListener());
        contactListView.setItemsCanFocus(false);

        super.onCreateContent(savedInstanceState);

        queryGroupContacts();

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        }
        // Request code 1 only logs that a contact was added. Code 2 carries picked contact ids in
        // "contactsIds" to add to the group. Code 3 carries an import file URI. Results that are
        // not OK go to the base class.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (Logger.enabled) {
                    Logger.debug("GroupContactsActivity", "Contact added sucessfully");
                }
            } else if (requestCode == 2) {
                String[] contactIds = intent.getStringArrayExtra("contactsIds");

                AddContactGroupIntentService.loadContactsToGroup(appContext, groupId, groupName,
                        accountName, accountType, contactIds);

                // Type 10 marks a load into the group: onFinish just dismisses the progress and
                // refreshes. The early return skips the refresh at the end, because the listener
                // refreshes when the service finishes.
                AddContactGroupIntentService.addProgressListener(new ExportProgressListener(10));
                showLoadingProgress(1, R.string.adding_contacts_to_group_process);
                return;
            } else if (requestCode == 3) {
                Uri fileUri = intent.getData();
                if (Logger.enabled) {
                    Logger.debug("GroupContactsActivity", "REQUEST_CODE_IMPORT_CONTACT fileUri=" + fileUri.toString());
                }

                String fileName = ScheduleUtils.getFileName(appContext, fileUri);

                if ("csv".equals(fileName)) {
                    if (Logger.enabled) {
                        Logger.debug("GroupContactsActivity", "fileUri=" + fileUri);
                    }

                    AddContactGroupIntentService.importContactsToGroup(appContext,
                            accountName, accountType, groupId, groupName, fileUri);
                    AddContactGroupIntentService.addImportListener(new ImportResultListener());

                    showLoadingProgress(0,
                            R.string.adding_contacts_to_group_process);
                } else {
                    // Dialog id 26 reports that the picked file was rejected, and no import
                    // starts.
                    showCloseDialog(26,
                            R.string.error, R.string.err_wrong_file_type);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Re-runs the group query for all paths except request code 2.
        refreshSelection();
    }

    /**
     * Carries service progress and completion to the progress dialog. processType 10 means
     * contacts were added to the group and 20 means an export. Only an export shows a result
     * dialog.
     */
    protected class ExportProgressListener
            implements ProgressListener {
        private int processType;

        ExportProgressListener(int processType) {
            this.processType = processType;
        }

        @Override
        public void onProgress(int persent) {
            if (Logger.enabled) {
                Logger.debug("CustomProgressListener", "onProgress persent=" + persent);
            }
            Activity a = activity;
            // onDestroy sets activity to null, so callbacks that arrive after the screen is gone
            // do nothing.
            if (a != null
                    && !a.isFinishing()) {

                ProgressDialogFragment logProgressAlert = progressDialog;
                if (logProgressAlert != null) {
                    logProgressAlert.setProgress(persent);
                }
            }
        }

        @Override
        public void onFinish(final int status, final String filePath) {
            if (Logger.enabled) {
                Logger.debug("CustomProgressListener", "onFinish");
            }
            Activity a = activity;
            if (a != null
                    && !a.isFinishing()) {
                dismissProgress();
                refreshSelection();
                if (processType == 20) {
                    // The path is stored in a field so the Runnable below can substitute it into
                    // the success message.
                    exportFilePath = filePath;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Status 1 shows the success dialog (id 30) with the export path.
                            // Status 2 shows the export error dialog (id 31). Any other status
                            // shows nothing beyond the dismissed progress.
                            if (status == 1) {
                                String message =
                                        appContext.getResources().getString(
                                                R.string.export_contacts_sucessfully).
                                                replace("%s", exportFilePath);
                                AlertDialogFragment.Companion.newInstanceWithMessageNegative(
                                        30,
                                        R.string.info_title,
                                        message,
                                        R.string.btn_close, 0).setListener(GroupContactsActivity.this).show(getSupportFragmentManager(), "alertdialog");
                            } else if (status == 2) {
                                showCloseDialog(31,
                                        R.string.error, R.string.export_contacts_error);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the outcome of a file import started in onActivityResult or reattached in onResume.
     */
    protected class ImportResultListener
            implements ImportListener {

        @Override
        public void onImportResult(int importedCount, ArrayList<Integer> badDataIds,
                ArrayList<Integer> duplicateIds, ArrayList<Integer> errorIds) {
            if (Logger.enabled) {
                Logger.debug("CustomProcessListener", "onFinish");
            }
            if (activity != null
                    && !activity.isFinishing()) {
                // The fields are set before posting the Runnable, so buildImportResultMessage
                // reads this result when the Runnable runs.
                GroupContactsActivity.this.importedCount = importedCount;
                GroupContactsActivity.this.badDataIds = badDataIds;
                GroupContactsActivity.this.duplicateIds = duplicateIds;
                GroupContactsActivity.this.errorIds = errorIds;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        showImportResultDialog();
                        refreshSelection();
                    }
                });
            }
        }

        @Override
        public void onImportError(final int errorCode) {
            if (Logger.enabled) {
                Logger.debug("CustomProcessListener", "onError errorCode=" + errorCode);
            }
            if (activity != null
                    && !activity.isFinishing()) {
                // Only error code 1 is reported, with dialog id 25. Other codes are logged and
                // leave the progress dialog open.
                if (errorCode == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();

                            showCloseDialog(25,
                                    R.string.error, R.string.err_file_import_exception);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing activity makes the alive checks in the service listeners and the delete dialog
        // fail from now on.
        activity = null;

        badDataIds = null;
        duplicateIds = null;
        errorIds = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "onPause");
        }

        // The UI listener is detached from the service only while a progress dialog exists, and
        // the dialog is dropped. onResume attaches a fresh listener if work is still running.
        if (progressDialog != null) {
            AddContactGroupIntentService.removeUiProgressListener();

            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Work type 1 means nothing is running, so only the leftover notification is cleared. Type
        // 4 is a load into the group (listener 10), type 6 an export (listener 20), and type 5 an
        // import.
        int processType = AddContactGroupIntentService.getWorkType();
        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "onResume processType=" + processType);
        }
        if (processType == 1) {
            AddContactGroupIntentService.cancelNotification(appContext);

            if (Logger.enabled) {
                Logger.debug("GroupContactsActivity", "No background process. Remove notification.");
            }
        } else if (processType == 4) {
            AddContactGroupIntentService.addProgressListener(new ExportProgressListener(10));
            showProgress(1,
                    R.string.adding_contacts_to_group_process);
        } else if (processType == 6) {
            AddContactGroupIntentService.addProgressListener(new ExportProgressListener(20));
            showProgress(1,
                    R.string.adding_contacts_to_group_process);
        } else if (processType == 5) {
            AddContactGroupIntentService.addImportListener(new ImportResultListener());
            showProgress(0, R.string.please_wait_title);
        }
    }

    @Override
    protected void onDeleteModeChanged(boolean isDeleteMode) {
        super.onDeleteModeChanged(isDeleteMode);

        // In delete mode the add/export bar at the top is swapped for the bottom bar, and leaving
        // delete mode swaps them back.
        if (isDeleteMode) {
            topButtons.setVisibility(View.GONE);
            bottomButtons.setVisibility(View.VISIBLE);
        } else {
            topButtons.setVisibility(View.VISIBLE);
            bottomButtons.setVisibility(View.GONE);
        }
    }

    private void showAddContactDialog() {
        new ChooseAddContactTypeDialog(this, accountName, accountType,
                groupId).show(getSupportFragmentManager(), "chooseaddcontacttypedialog");
    }

    /**
     * Runs the chosen delete off the UI thread, using the task code from
     * showChooseDeleteTypeDialog and the ids in the activity's selectedIds. The weak reference
     * means a pending task does not keep a finished activity in memory.
     */
    class DeleteContactsTask extends AsyncTask<Integer, Void, Boolean> {
        private final WeakReference<GroupContactsActivity> activityRef;

        public DeleteContactsTask(GroupContactsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            if (Logger.enabled) {
                Logger.debug("DeleteContactsAsyncTask", "doInBackground");
            }

            GroupContactsActivity activity = activityRef.get();
            // A gone or finishing activity, a parameter count other than one, or an unknown code
            // all give false. onPostExecute then only dismisses the progress.
            if (activity == null
                    || activity.isFinishing()) {
                return false;
            }

            boolean result = false;

            if (params != null && params.length == 1) {

                int deleteType = params[0];

                switch (deleteType) {
                    case 1:
                        result = activity.contactGroupDao.deleteContactsFromGroup(activity.groupId,
                                activity.selectedIds);
                        break;
                    case 2:
                        result = activity.contactGroupDao.deleteContactsFromAllGroups(
                                activity.selectedIds);
                        break;
                    case 3:
                        result = activity.contactGroupDao.deleteContacts(activity.selectedIds);
                        break;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (Logger.enabled) {
                Logger.debug("DeleteContactsAsyncTask", "onPostExecute result=" + result);
            }

            // Success goes to onFinishDeleting. Failure or cancellation only closes the progress
            // dialog that was opened when the delete type was chosen, and keeps the selection.
            if (!isCancelled() && result) {
                GroupContactsActivity activity = activityRef.get();
                if (activity == null
                        || activity.isFinishing()) {
                    return;
                }

                activity.onFinishDeleting();
            } else {
                GroupContactsActivity activity = activityRef.get();
                if (activity != null
                        && !activity.isFinishing()) {
                    activity.dismissProgress();
                }
            }
        }
    }

    /**
     * Clears the selection, leaves delete mode and re-queries the list so the deleted contacts
     * disappear. The progress dialog is dismissed last.
     */
    protected void onFinishDeleting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Logger.enabled) {
                    Logger.debug("GroupContactsActivity", "onFinishDeleting");
                }
                selectedIds.clear();

                turnDeleteMode(false);

                refreshSelection();

                dismissProgress();
            }
        });
    }

    @Override
    protected ArrayList<Long> getSelectedIds() {
        return contactGroupDao.getGroupContactIds(groupId);
    }

    @Override
    protected void onItemSelected(BaseItemData item) {
        if (Logger.enabled) {
            Logger.debug("GroupContactsActivity", "onListItemClick selectedItemId=" + this.selectedId);
        }
    }

    @Override
    protected void onCursorLoaded() {
        contactAdapter.changeCursor(cursor);
    }

    @Override
    protected boolean canDeleteSelected() {
        showChooseDeleteTypeDialog();
        return false;
    }

    @Override
    protected void refreshSelection() {
        queryGroupContacts();
    }
}
