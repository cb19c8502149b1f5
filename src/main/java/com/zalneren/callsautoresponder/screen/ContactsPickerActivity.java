/*
 * Lets the user pick from the device's contacts. With no account extra it lists aggregated
 * contacts that have a phone number; otherwise it lists the non-deleted raw contacts of the given
 * account. Both lists are narrowed by the search box. Queries go through QueryHandler with token
 * 1, and the base class's loaded cursor is handed to ContactAdapter in onCursorLoaded. In
 * pickContactNumber mode a tap on a name looks up that contact's phone numbers and returns one.
 * Otherwise checkboxes fill two parallel lists of ids and names, which the add button returns. No
 * query runs until READ_CONTACTS (request code 15) is held.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.web.keywordsmsautoreply.R;

import java.util.ArrayList;

import logging.Logger;
import app.billing.model.BaseItemData;

public class ContactsPickerActivity extends ListSelectedActivity {
    private ContactAdapter contactAdapter;
    private ListView contactListView;
    private QueryHandler queryHandler;
    private String accountName;
    private String accountType;
    private boolean pickContactNumber;
    private EditText searchEdit;
    private String searchString;
    private ImageButton cancelSearchButton;
    private Button addButton;
    private Button addGroupButton;
    private View bottomButtons;
    /**
     * Parallel to selectedNames: entry i of each describes the same checked row. Ids are lookup
     * keys in native mode and raw contact ids in account mode.
     */
    private ArrayList<String> selectedContactIds = new ArrayList<>();
    private ArrayList<String> selectedNames = new ArrayList<>();

    /**
     * Gates every query. It is set in onCreateContent and set again when the permission result
     * with code 15 grants access.
     */
    private boolean hasContactsPermission = false;

    /**
     * Cached per row view through setTag, so bindView does not search the view tree on each bind.
     */
    protected class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
    }

    /**
     * Called on search edits, on resume and on permission grant. Without permission it returns
     * without querying.
     */
    private void queryContacts() {
        if(!hasContactsPermission)
            return;
        // An empty or absent account name selects the native contacts listing.
        if(TextUtils.isEmpty(accountName)){
            queryNativeContacts();
        } else {
            queryRawContactsByAccount();
        }
    }

    private void queryNativeContacts() {
        if(Logger.enabled) Logger.info("ContactsPickerActivity", "query native Contacts _searchStr="+searchString);
        Uri uri;
        // With search text the filter URI does the matching, so no LIKE clause is added in this
        // mode; the text is URI-encoded first.
        if (!TextUtils.isEmpty(searchString)) {
            uri = Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchString));
        } else {
            uri = android.provider.ContactsContract.Contacts.CONTENT_URI;
        }
        if(Logger.enabled) Logger.info("ContactsPickerActivity", "query native uri=" + uri.toString());

        StringBuilder selection = new StringBuilder();
        // Only contacts with at least one phone number are listed.
        selection.append(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        selection.append("=1");

        final String[] projection;

        // Column order matters: bindView reads the id at 0, the name at 1 and the lookup key at 2.
        projection = new String[3];
        projection[0] = ContactsContract.Contacts._ID;
        projection[1] = ContactsContract.Contacts.DISPLAY_NAME;
        projection[2] = ContactsContract.Contacts.LOOKUP_KEY;

        queryHandler.startQuery(1, null, uri, projection, selection.toString(), null,
                "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC");
    }

    private void queryRawContactsByAccount() {
        if(Logger.enabled) Logger.info("ContactsPickerActivity", "queryRawContactsByAccount accountName=" + accountName + " accountType=" + accountType);
        // The account name and type are passed as URI query parameters, restricting rows to that
        // account.
        final Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType).build();
        final StringBuilder selection = new StringBuilder();
        selection.append(ContactsContract.RawContacts.DELETED);
        // Excludes raw contacts marked as deleted.
        selection.append("<>1");
        appendNameFilter(selection);
        // Must agree with appendNameFilter: one argument when search text is present, none
        // otherwise. Example: the search text Ann becomes %ann%.
        final String[] selectionArgs = TextUtils.isEmpty(searchString) ? null
                : new String[]{"%" + searchString.toLowerCase() + "%"};
        final String[] projection;

        // Only two columns here, so in account mode bindView never reads column 2.
        projection = new String[2];
        projection[0] = ContactsContract.RawContacts._ID;
        projection[1] = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY;

        queryHandler.startQuery(1, null, uri, projection, selection.toString(), selectionArgs,
                "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC");
    }

    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        if(Logger.enabled) Logger.info("ContactsPickerActivity", "initialization");

        // Request code 15 is matched in onRequestPermissionsResult. Until the permission is held,
        // queryContacts does nothing.
        hasContactsPermission = requestPermissions(15, new String[]{Manifest.permission.READ_CONTACTS}, true);

        setContentView(R.layout.contact_list);

        initToolBarDefault(R.string.choose_contacts, R.drawable.ic_home_white, false);

        // prepare to read contacts
        Intent intent = getIntent();
        // Caller extras choose the mode: account name and type select account listing, and
        // pickContactNumber selects single-number picking.
        accountName = intent.getStringExtra("accountName");
        accountType = intent.getStringExtra("accountType");
        pickContactNumber = intent.getBooleanExtra("pickContactNumber", false);

        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        searchEdit = findViewById(R.id.searchEdit);
        cancelSearchButton = findViewById(R.id.cancelSearchButton);

        addButton = findViewById(R.id.adds_btn);
        addGroupButton = findViewById(R.id.add_group);
        bottomButtons = findViewById(R.id.bottom_buttons);
        bottomButtons.setVisibility(View.GONE);
        addGroupButton.setVisibility(View.GONE);

        addButton.setText(R.string.btn_add);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Each keystroke re-runs the query with the new text.
                searchString = s.toString();
                queryContacts();
            }
        });

        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchString = "";
                searchEdit.setText("");
                queryContacts();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (Logger.enabled)
                    Logger.info("ContactsPickerActivity", "onClick Add button.");
                String[] selectedContactIdsArr = getSelectedContactIds();
                String[] selectedNamesArr = getSelectedNames();
                // Null arrays signal an empty selection, so dialog 47 warns instead of returning
                // nothing.
                if (selectedContactIdsArr == null || selectedNamesArr == null) {
                    showCloseDialog(47, R.string.warning_title, R.string.dlg_msg_no_selected_contacts);
                } else {
                    finishWithContacts(selectedContactIdsArr, selectedNamesArr);
                }
            }
        });
        // Created before the first query; onResume and the search listeners rely on it existing.
        queryHandler = new QueryHandler(appContext, this);

        contactListView = findViewById(R.id.contact_list);
        contactAdapter = new ContactAdapter(appContext);
        contactListView.setAdapter(contactAdapter);

        // Base setup runs last, after the list, adapter and handler exist.
        super.onCreateContent(savedInstanceState);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Logger.enabled) Logger.info("ContactsPickerActivity", "onRequestPermissionsResult requestCode=" + requestCode);
        if (requestCode == 15) {
            // Received permission result for read contacts permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasContactsPermission = true;
                queryContacts();
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.read_contacts_denied,
                        Snackbar.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every resume, so the list reflects contacts changed while the screen was
        // away.
        queryContacts();
    }

    /**
     * Gets the string resource for a phone type.
     */
    private int phoneTypeLabel(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return R.string.work_phone_type;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return R.string.mobile_phone_type;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return R.string.home_phone_type;
            default:
                // Any type other than work, mobile or home maps to the generic label.
                return R.string.other_phone_type;
        }
    }

    /**
     * The argument is the contact id from column 0 of the list cursor, matched against
     * Phone.CONTACT_ID. A null cursor cancels, exactly one row is returned directly, and any other
     * count shows a chooser.
     */
    private void chooseNumberForContact(String lookup) {
        Logger.info("ContactsPickerActivity", "showChooseNumberDialog contactId="+lookup);
        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        ContentResolver cr = appContext.getContentResolver();
        String[] projection =new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + lookup;
        Cursor cursor = null;
        try {
            cursor = cr.query(phoneUri, projection, selection, null, null);
            if(cursor == null) {
                finishWithoutResult();
                return;
            }
            final int count = cursor.getCount();
            // A single number needs no dialog, so the activity finishes with it right away.
            if(count == 1){
                cursor.moveToFirst();
                finishWithNumber(cursor.getString(0));
                return;
            }
            String[] phones = new String[count];
            String[] values = new String[count];
            String next;
            int type;
            // A fresh cursor sits before the first row, so moveToNext visits each row once and i
            // indexes both arrays.
            for(int i=0; cursor.moveToNext(); i++) {
                next = cursor.getString(0);
                type = cursor.getInt(1);
                Logger.debug("ContactsPickerActivity", "next phone=" + next + " type=" + type);
                // The label and the bare number are kept apart. For example, 5551234 of mobile
                // type is shown as 5551234 followed by the mobile label in parentheses, while
                // values[i] holds just 5551234 for returning.
                phones[i] = next + " (" + appContext.getString(phoneTypeLabel(type)) + ")";
                values[i] = next;
            }
            showPhoneListDialog(phones, values);
        } catch (Exception e) {
            // Errors are only logged; the activity stays open with no result set.
            Logger.warning("ContactsPickerActivity", "showChooseNumberDialog exception="+e.getMessage());
        } finally {
            // The finally block also closes the cursor on the early returns after finishing.
            if(cursor != null)
                cursor.close();
        }
    }

    private void showPhoneListDialog(final String[] phones, final String[] values) {
        Logger.debug("ContactsPickerActivity", "showPhoneListDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.choose_number);
        builder.setItems(phones, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                if(Logger.enabled) Logger.info("ContactsPickerActivity", "Chosed which="+ which +" phone number="+values[which]);
                // which is the tapped row's index into phones, and values holds the bare number at
                // the same index.
                finishWithNumber(values[which]);
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void finishWithoutResult(){
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
    private void finishWithNumber(String phone_number){
        Intent data = new Intent();
        data.putExtra("contactPhoneNumber", phone_number);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Returns the two parallel arrays under contactsIds and contactDisplayNames; index i of one
     * matches index i of the other.
     */
    private void finishWithContacts(String[] ids, String[] names){
        Intent data = new Intent();
        data.putExtra("contactsIds", ids);
        data.putExtra("contactDisplayNames", names);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Appends a display name filter for the current search text; the value is bound as a selection argument.
     */
    private void appendNameFilter(StringBuilder selection) {
        // Adds a placeholder only when search text exists, matching selectionArgs being null
        // otherwise; a mismatch would give the query the wrong number of arguments.
        if (!TextUtils.isEmpty(searchString)) {
            selection.append(" AND ");
            selection.append(ContactsContract.Data.DISPLAY_NAME);
            selection.append(" LIKE ?");
        }
    }

    private class ContactAdapter extends CursorAdapter {
        LayoutInflater inflater;

        ContactAdapter(Context context) {
            // Starts with no cursor and without auto-requery, so rows appear only once
            // changeCursor supplies a cursor.
            super(context, null, false);
            this.inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context,
                             Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            final String contactId = cursor.getString(0);
            final String displayName = cursor.getString(1);

            // Native rows use the lookup key from column 2, and account rows use the raw contact
            // id. If reading column 2 fails, the key becomes "Default".
            String _lookupKey = null;

                try {
                    if (TextUtils.isEmpty(accountName)) {
                        _lookupKey = cursor.getString(2);
                    }
                } catch (Exception e) {
                    Logger.error("ContactsPickerActivity", "contact lookup extract failed", e);
                    _lookupKey = "Default";
                }

            if(!TextUtils.isEmpty(accountName))
                _lookupKey = contactId;

            holder.nameView.setText(displayName);
            // Single-number mode hides the checkbox and uses a tap on the name instead.
            holder.checkBox.setVisibility((pickContactNumber) ? View.GONE : View.VISIBLE);

            if (pickContactNumber) {
                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseNumberForContact(contactId);
                    }
                });
            } else {
                final String selectedId = _lookupKey;
                // Views are recycled, so the listener is replaced on each bind to capture this
                // row's id and name. The contains check stops a second add of the same id.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Logger.info("ContactsPickerActivity", "onCheckedChanged for id=" + selectedId + " isChecked=" + isChecked);
                        if (isChecked) {
                            if (!selectedContactIds.contains(selectedId)) {
                                selectedContactIds.add(selectedId);
                                selectedNames.add(displayName);
                            }
                        } else {
                            selectedContactIds.remove(selectedId);
                            selectedNames.remove(displayName);
                        }
                    }
                });

                // Restores the tick from selectedContactIds, so a recycled row does not keep the
                // previous row's checked state.
                holder.checkBox.setChecked(ContactsPickerActivity.this.isSelected(_lookupKey));
            }
        }

        @Override
        public View newView(Context context,
                            Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.simple_list_item,
                    parent, false);
            ViewHolder holder = new ViewHolder();

            holder.nameView = view.findViewById(R.id.text);
            holder.checkBox = view.findViewById(R.id.check);
            view.setTag(holder);
            return view;
        }
    }

    private String[] getSelectedNames() {
        // An empty selection returns null, which the add button treats as nothing chosen.
        if (selectedNames != null && selectedNames.isEmpty()) return null;
        String[] sms_array = new String[selectedNames.size()];
        for (int i = 0; i < selectedNames.size(); i++) {
            sms_array[i] = selectedNames.get(i);
        }
        return sms_array;
    }

    private String[] getSelectedContactIds() {
        if (selectedContactIds != null && selectedContactIds.isEmpty()) return null;
        String[] sms_array = new String[selectedContactIds.size()];
        for (int i = 0; i < selectedContactIds.size(); i++) {
            sms_array[i] = selectedContactIds.get(i);
        }
        return sms_array;
    }

    public boolean isSelected(String value) {
        return !selectedContactIds.isEmpty() && selectedContactIds.contains(value);
    }

    @Override
    protected void onItemSelected(BaseItemData baseItemData) {
        Logger.info("ContactsPickerActivity", "onListItemClick");
    }

    @Override
    protected void onCursorLoaded() {
        // changeCursor also closes the previous cursor, so each new query result replaces the old
        // one without leaving it open.
        contactAdapter.changeCursor(cursor);
    }

    @Override
    protected void onDeleteModeChanged(boolean isDeleteMode) {
        super.onDeleteModeChanged(isDeleteMode);
    }
}
