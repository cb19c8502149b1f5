/*
 * Base for screens that work with a Google account through the Drive API, and it only hands a
 * credential to the subclass's getDataFromApi once every precondition holds. onCreateContent
 * builds mCredential from the subclass's getScopes. onPermissionGranted acts as the gate, checking
 * in turn Play services, a selected account name and the network. chooseAccount fills in the
 * account, either from a saved preference or through a picker, after asking for GET_ACCOUNTS if
 * needed. onActivityResult and the EasyPermissions callback re-enter this chain, so each
 * successful step leads back to onPermissionGranted.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;
import java.util.List;

import logging.Logger;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BackupBaseActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    protected GoogleAccountCredential mCredential;
    protected BaseActivity activity2;
    /**
     * Both arrays hold the same three Drive scopes and differ only in which one comes first.
     */
    protected final static String SCOPES_METADATA_FIRST[] = {"https://www.googleapis.com/auth/drive.metadata",
            "https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.file"};
    protected final static String SCOPES_APPDATA_FIRST[] = {"https://www.googleapis.com/auth/drive.appdata",
            "https://www.googleapis.com/auth/drive.metadata", "https://www.googleapis.com/auth/drive.file"};

    /**
     * Returns false when there is no active network at all, as well as when one exists but is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * These request codes let onActivityResult and onRequestPermissionsResult tell their own
     * results apart from ones meant for the superclass.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    protected static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_CHOOSE_ACCOUNT_CODE = 1003;


    /**
     * EasyPermissions calls this method again by itself once GET_ACCOUNTS is granted for code
     * 1003. That only happens because onRequestPermissionsResult forwards that code to it, so the
     * flow resumes here with no extra call.
     */
    @AfterPermissionGranted(REQUEST_CHOOSE_ACCOUNT_CODE)
    private void chooseAccount() {
        Logger.info("BackupBaseActivity", "chooseAccount");
        // Method to choose Google account

        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            // getPreferences uses a file private to each activity class, so every subclass screen
            // saves and restores its own "accountName".
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            String accountName = settings.getString("accountName", null);
            Logger.info("BackupBaseActivity", "hasPermissions for accountName=" + accountName);
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                onPermissionGranted();
            } else {
                Logger.info("BackupBaseActivity", "Start a dialog from which the user can choose an account");
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            Logger.info("BackupBaseActivity", "no GET_ACCOUNTS permission");
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_CHOOSE_ACCOUNT_CODE,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Each check runs only if the ones before it pass, and a failing check stops the chain. With
     * no account name it goes to chooseAccount, which comes back here once a name is set. With no
     * network it only logs, and nothing retries.
     */
    @Override
    protected void onPermissionGranted() {
        Logger.info("BackupBaseActivity", "getResultsFromApi v2");
        if (!isPlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isNetworkAvailable()) {
            Logger.info("BackupBaseActivity", "No network connection available.");
        } else {
            getDataFromApi(mCredential);
        }
    }

    protected abstract void getDataFromApi(GoogleAccountCredential credential);
    protected abstract String[] getScopes();

    @Override
    protected boolean onCreateContent(Bundle state) {
        // This must run before onPermissionGranted or chooseAccount, since both use mCredential.
        // Token fetches that fail are retried with an exponential back-off.
        activity2 = this;
        // Initialize credentials.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(getScopes()))
                .setBackOff(new ExponentialBackOff());
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("BackupBaseActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        switch(requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                Logger.info("BackupBaseActivity", "REQUEST_ACCOUNT_PICKER data=" + data + " getExtras=" + (data == null ? null : data.getExtras()));

                // The picked name is saved before it is applied, so the next chooseAccount finds
                // it and skips the picker. If the user cancels or no name comes back, nothing is
                // stored and the chain simply stops.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Logger.info("BackupBaseActivity", "accountName=" + accountName);
                    if (accountName != null) {
                        SharedPreferences settings =
                                getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("accountName", accountName);
                        editor.apply();
                        mCredential.setSelectedAccountName(accountName);
                        onPermissionGranted();
                    }
                }
                break;
            // After the user approves access, the whole chain runs again and reaches
            // getDataFromApi. A refusal ends it silently.
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    onPermissionGranted();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        Logger.info("BackupBaseActivity", "onRequestPermissionsResult requestCode=" + requestCode);

        // Only code 1003 is passed to EasyPermissions, which then calls the annotated
        // chooseAccount and the two callbacks below. Other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_CHOOSE_ACCOUNT_CODE:
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A denial is only logged, so the account flow ends here until chooseAccount runs again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Logger.info("BackupBaseActivity", "onPermissionsDenied requestCode=" + requestCode);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Logger.info("BackupBaseActivity", "onPermissionsGranted requestCode=" + requestCode);
    }
}
