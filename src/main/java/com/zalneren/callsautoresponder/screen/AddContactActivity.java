/*
 * Collects a first name, last name and mobile phone, then creates a contact in the group and
 * account given by the starting intent. Save validates the input and runs SaveContactTask, which
 * calls ContactsHandler.createContactInGroup off the UI thread behind a non-cancelable progress
 * dialog and then closes the screen; Cancel closes it with RESULT_CANCELED.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalneren.web.keywordsmsautoreply.R;

import java.lang.ref.WeakReference;

import logging.Logger;

import app.db.ContactsHandler;

public class AddContactActivity extends BaseActivity {
    
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText phoneInput;
    private Button saveButton;
    private Button cancelButton3;

    /**
     * -1 unless the starting intent supplies a groupId; accountName and accountType stay null when
     * their extras are absent.
     */
    private long groupId = -1;
    private String accountName;
    private String accountType;

    
    private void setupButtons(){
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                saveContact();
            }
        });
        cancelButton3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setResult(RESULT_CANCELED, new Intent() );
                finish();
            }
        });
    }


    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        Intent intent = getIntent();

        groupId = intent.getLongExtra("groupId", -1);
        accountName = intent.getStringExtra("accountName");
        accountType = intent.getStringExtra("accountType");
        
        if( Logger.LOG ) Logger.e("AddContactActivity", "initialization AddContactActivity groupId="+groupId+" accountName="+accountName);
        setContentView(R.layout.add_contact);
        initToolBarDefault(R.string.add_new_contact, R.drawable.ic_home_white, false);
        
        firstNameInput = findViewById(R.id.first_name);
        lastNameInput = findViewById(R.id.last_name);
        phoneInput = findViewById(R.id.mobile_phone);
        saveButton = findViewById(R.id.btn_save);
        cancelButton3 = findViewById(R.id.btn_cancel);

        setupButtons();
        return true;
    }


    protected void saveContact() {
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String mobilePhone = phoneInput.getText().toString();

        // Either name part is enough, but a phone number is required; the two failures use alert
        // ids 45 and 46.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            showCloseDialog(45, R.string.error, R.string.please_input_name);
        } else if (TextUtils.isEmpty(mobilePhone)) {
            showCloseDialog(46, R.string.error, R.string.please_input_name);
        } else {
            // The insert runs off the UI thread, and the screen closes when it finishes.
            SaveContactTask saveTask = new SaveContactTask(appContext,firstName, lastName, mobilePhone, groupId, accountName, accountType);
            saveTask.execute();
        }
    }

    
    private class SaveContactTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<Context> contextRef = null;
        private WeakReference<String> firstNameRef = null;
        private WeakReference<String> lastNameRef = null;
        private WeakReference<String> phoneRef = null;
        private WeakReference<Long> groupIdRef = null;
        private WeakReference<String> accountNameRef = null;
        private WeakReference<String> accountTypeRef = null;
        /**
         * Strong references to the same objects the weak references point to, so none of the input
         * values can be collected before doInBackground reads them.
         */
        private Object[] heldValues = null;
        

        /**
         * Bound to the activity when the task is constructed, shown in onPreExecute and dismissed
         * in onPostExecute.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(AddContactActivity.this);

        SaveContactTask(Context context, String firstName, String lastName, String phone, long groupId, String accountName, String accountType) {
            contextRef = new WeakReference<Context>(context);
            firstNameRef = new WeakReference<String>(firstName);
            lastNameRef = new WeakReference<String>(lastName);
            phoneRef = new WeakReference<String>(phone);
            // Boxed once so the weak reference and heldValues share the same Long object; boxing
            // twice could yield two objects and leave the weakly held one with no strong
            // reference.
            Long boxedGroupId = groupId;
            groupIdRef = new WeakReference<Long>(boxedGroupId);
            accountNameRef = new WeakReference<String>(accountName);
            accountTypeRef = new WeakReference<String>(accountType);
            heldValues = new Object[] {firstName, lastName, phone, boxedGroupId, accountName, accountType};
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = contextRef.get();
            String firstName = firstNameRef.get();
            String lastName = lastNameRef.get();
            String phone = phoneRef.get();
            Long groupId = groupIdRef.get();
            String accountName = accountNameRef.get();
            String accountType = accountTypeRef.get();
            
            ContactsHandler contactsHandler = ContactsHandler.getInstance(context);
            // The Boolean result goes to onPostExecute, which closes the screen whether or not the
            // contact was created.
            return contactsHandler.createContactInGroup(firstName, lastName, phone, groupId, accountName, accountType);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Checked with isShowing before dismissing, then the activity finishes.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            // close activity
            AddContactActivity.this.finish();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, and setCancelable(false) keeps
            // back from dismissing the dialog while the insert runs.
            progressDialog.setMessage(getResources().getString(R.string.wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

}
