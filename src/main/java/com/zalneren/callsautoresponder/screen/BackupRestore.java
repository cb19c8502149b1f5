/*
 * Runs a two-step restore screen backed by the Drive appDataFolder space: getDataFromApi, handed a
 * Drive credential, either searches that space for a backup and shows its time and total size, or
 * downloads every file in it to restore the database and attachments. The static restoreState
 * holds the step (1 search, 2 restore), and the search task switches it to 2 once a backup is
 * found. Both background tasks build their own Drive client, hold the activity and views only
 * through weak references, and report outcomes through showInfo on the shared layout. A separate
 * path copies a user-picked database file over the live database.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.web.keywordsmsautoreply.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import app.util.FileUtils;
import logging.Logger;
import app.db.DbHandler;

public class BackupRestore extends BackupBaseActivity {

    private View loadingView;
    private View loadingInfoView;
    private View searchBackupView;
    private View backupInfoView;
    private View restoreButtonsView;
    private Button restoreButton;
    private Button skipButton;
    /**
     * Current step of the screen: 1 before a backup has been found, 2 after. It is static so the
     * static nested SearchDataTask can set it without an activity instance.
     */
    private static int restoreState;

    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        setContentView(R.layout.backup_restore);
        Logger.info("BackupRestore", "initialization BackupRestore");

        initToolBar(R.string.app_label, null, -1, false, false);

        loadingView = findViewById(R.id.loading);
        loadingInfoView = findViewById(R.id.loading_info);
        searchBackupView = findViewById(R.id.search_backup);
        backupInfoView = findViewById(R.id.backup_info);
        restoreButtonsView = findViewById(R.id.restore_buttons);
        restoreButton = findViewById(R.id.btn_restore);
        skipButton = findViewById(R.id.btn_skip);

        setListeners();
        // Every new screen starts in the search step, which also clears a 2 left over from an
        // earlier instance because the field outlives the activity.
        restoreState = 1;
        // Shows only the search hint and labels the restore button as a search button until a
        // backup is found.
        showFirstInfoState();
        return true;
    }

    private void setListeners() {

        restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRestoreButtonClick();
                    }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButtonClick();
            }
        });
    }

    /**
     * Picks the work by step. In step 1 it starts the Drive search. In step 2 it first needs the
     * contacts and storage permissions, then starts the restore.
     */
    @Override
    protected void getDataFromApi(GoogleAccountCredential credential) {
        Logger.debug("BackupRestore", "onAccountCredentialReady restoreState=" + restoreState);

        if (restoreState == 1) {
            // This progress dialog is dismissed in SearchDataTask.onPostExecute, which is the only
            // place it is closed.
            showProgress(0, R.string.please_wait_title);
            // searchBackupView is passed as the task's loading view, so this search hint is the
            // view the task hides when the search ends.
            new SearchDataTask(activity2, searchBackupView, loadingInfoView, credential).execute();

        } else {

            // When this returns false, the restore is not started here. It starts instead from
            // onRequestPermissionsResult with request code 24, and only once every permission is
            // granted.
            if (!requestPermissions(24, BaseActivity.PERMISSIONS_CONTACTS_STORAGE, true)) {
                return;
            }
            new RestoreDataTask(activity2, loadingView, loadingInfoView, credential).execute();
        }
    }

    private void onRestoreButtonClick() {
        Logger.debug("BackupRestore", "onRestoreButtonClick restoreState=" + restoreState);
        onPermissionGranted();
    }

    /**
     * Resets the panels to the first step. Loading, backup info and the result message are hidden,
     * and the search hint is shown.
     */
    private void showFirstInfoState() {
        Logger.info("BackupRestore", "showFirstInfoState");
        loadingView.setVisibility(View.GONE);
        loadingInfoView.setVisibility(View.GONE);
        backupInfoView.setVisibility(View.GONE);
        searchBackupView.setVisibility(View.VISIBLE);
        restoreButton.setText(R.string.btn_search);
    }

    /**
     * Shows the result panel with a message and relabels the skip button. It is static and looks
     * views up by id on the given activity, so both tasks can call it with the activity they hold.
     * restoreButtonVisibility takes a View visibility constant, for example View.GONE to hide
     * restore when there is nothing to retry.
     */
    static void showInfo(BaseActivity activity, int messageResId, int btnTextResId, int restoreButtonVisibility) {
        View backupInfoView = activity.findViewById(R.id.backup_info);
        TextView messageTextView = activity.findViewById(R.id.backup_message);
        View restoreButtonsView = activity.findViewById(R.id.restore_buttons);
        Button restoreButton = activity.findViewById(R.id.btn_restore);
        Button skipButton = activity.findViewById(R.id.btn_skip);
        backupInfoView.setVisibility(View.VISIBLE);
        restoreButtonsView.setVisibility(View.VISIBLE);
        restoreButton.setVisibility(restoreButtonVisibility);
        messageTextView.setText(messageResId);
        skipButton.setText(btnTextResId);
    }

    /**
     * Leaving records a different run_status depending on how far the flow got: 3 when no backup
     * was found yet, 4 once one was shown. RESULT_CANCELED is set only in the first case.
     */
    private void onSkipButtonClick() {
        Logger.debug("BackupRestore", "Skip restoreState=" + restoreState);

        if (restoreState == 1) {
            preferences.saveInt("run_status", 3, true);
            setResult(Activity.RESULT_CANCELED);
        } else {
            preferences.saveInt("run_status", 4, true);
        }
        finish();
    }

    /**
     * The base class runs first for every request code. Code 11 is the local path that restores
     * from a database file the user picked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Logger.debug("BackupRestore", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // database copy picked by the user
            case 11:
                if (resultCode != Activity.RESULT_OK) {
                    // Exit without doing anything if the result is not OK
                    return;
                }
                // On RESULT_OK the picker's intent is assumed to carry the picked file's Uri.
                Uri returnUri = data.getData();
                Logger.debug("BackupRestore", "PICK_DB_COPY_FILE returnUri=" + returnUri);
                ParcelFileDescriptor mInputPFD;
                try {
                    mInputPFD = getContentResolver().openFileDescriptor(returnUri, "r");
                } catch (FileNotFoundException e) {
                    Logger.error("BackupRestore", "File not found.", e);
                    return;
                }

                FileDescriptor fileDescriptor = mInputPFD.getFileDescriptor();
                // The database is closed before the file under it is replaced and closed again
                // afterwards, so no handle stays open on it across the overwrite.
                DbHandler.closeDatabase();
                // overwrite the app database with the picked file
                copyDb(fileDescriptor);
                DbHandler.closeDatabase();
                break;
        }
    }

    /**
     * Copies the picked file to a temporary file beside the live database, then renames it over
     * the live file. The live file is replaced only after the whole copy is written and flushed.
     * Failures surface only as the general error panel.
     */
    private void copyDb(FileDescriptor fileDescriptor) {

        Logger.debug("BackupRestore", "copyDb fileDescriptor=" + fileDescriptor);
        File dataFile = CallsAutoresponderApplication.getStorageContext(this).getDatabasePath(
                "autoresponses.db");
        // Same directory as the target, so the final step is a rename within one directory rather
        // than a second copy.
        File tmpFile = new File(dataFile.getPath() + ".tmp");
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(fileDescriptor);
            outStream = new FileOutputStream(tmpFile);
            // Each read returns at most 1256 bytes. For example, a 3000-byte file can be read in
            // chunks of 1256, 1256 and 488, and each chunk is written with its actual count.
            byte[] buffer = new byte[1256];
            int count;
            while ((count = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, count);
                Logger.debug("BackupRestore", "copy " + count + " length");
            }
            outStream.flush();
            // Closed before the rename so every byte is on disk first. The second close in finally
            // does nothing for an already closed FileOutputStream.
            outStream.close();
            // renameTo reports failure by returning false, so it is turned into an exception to
            // reach the same cleanup and error display as a failed copy.
            if (!tmpFile.renameTo(dataFile)) {
                throw new IOException("rename failed");
            }

        } catch (Exception e) {
            // Copy errors are logged and shown, the partial copy is removed, and both streams are
            // still closed in finally.
            Logger.error("BackupRestore", "copyDb exception " + e.getMessage(), e);
            // Removes the partial or unrenamed temporary file so a later attempt starts from
            // nothing.
            tmpFile.delete();
            showInfo(activity2, R.string.backup_general_error, R.string.btn_skip, View.VISIBLE);

        } finally {

            // Close failures are ignored here, because by this point either the copy succeeded or
            // its error has already been shown.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Handles the permission request made in getDataFromApi. Request code 24 starts the restore
     * with the credential kept by the base class in mCredential. All other codes are passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (Logger.DEBUG) Logger.info("BackupRestore", "onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
            case 24:

                // Android delivers an empty grant array when the request was interrupted. In that
                // case, as when any permission is denied, nothing starts and the screen stays as
                // it was.
                if (grantResults.length > 0) {
                    if (isAllPermissionsGranted(grantResults)) {
                        new RestoreDataTask(activity2, loadingView, loadingInfoView, mCredential).execute();
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
    }

    @Override
    protected String[] getScopes() {
        return SCOPES_METADATA_FIRST;
    }

    /**
     * Back is handled exactly like the skip button, so the same run_status is saved and the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        onSkipButtonClick();
    }

    /**
     * Lists every file in the appDataFolder space and condenses the listing into one SearchResult,
     * then updates the screen on the main thread. The Drive client is built in the constructor,
     * and the network work runs only in doInBackground.
     */
    public static class SearchDataTask extends AsyncTask<Void, Void, SearchResult> {

        /**
         * Shared by all instances, but used only from onPostExecute, which runs on the main
         * thread.
         */
        private static SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd/MM/yyyy hh:mm");

        private com.google.api.services.drive.Drive drive = null;
        private WeakReference<View> loadingViewRef;
        private WeakReference<View> loadingInfoViewRef;
        private WeakReference<BaseActivity> activityRef;


        public SearchDataTask(BaseActivity activity, View loadingView, View loadingInfoView, GoogleAccountCredential credential) {

            this.loadingViewRef = new WeakReference<>(loadingView);
            this.loadingInfoViewRef = new WeakReference<>(loadingInfoView);
            this.activityRef = new WeakReference<>(activity);

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            this.drive = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
        }

        /**
         * Pages through the listing 20 files at a time and requests only the fields that are
         * logged or used. The total size spans all pages.
         */
        private SearchResult searchBackup()
                throws Exception {
            Logger.debug("BackupRestore", "SearchAppDataTask.searchFilesInAppDataFolder");

            DateTime backupTime = null;
            long backupSize = 0;
            Drive.Files.List list = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, mimeType, modifiedTime, size)").setPageSize(20);
            do {
                FileList result = list.execute();
                for (com.google.api.services.drive.model.File f : result.getFiles()) {
                    Logger.debug("BackupRestore", "Found file: "
                            + f.getName() + " crTime=" + f.getCreatedTime() + " size=" + f.getSize());
                    // The time shown is the modified time of the first file in listing order, not
                    // the latest one.
                    if (backupTime == null) {
                        backupTime = f.getModifiedTime();
                    }
                    // The sizes of all files are added up. For example, pages holding files of
                    // 100, 200 and 50 bytes give a backupSize of 350.
                    backupSize += f.getSize();
                }

                // The loop continues while Drive returns a non-empty next-page token. A null or
                // empty token ends it after the current page.
                list.setPageToken(result.getNextPageToken());
            } while (list.getPageToken() != null && list.getPageToken().length() > 0);
            Logger.debug("BackupRestore", "SearchAppDataTask.searchFilesInAppDataFolder backupTime=" + backupTime + " backupSize=" + backupSize);
            return new SearchResult(backupTime, backupSize);
        }

        /**
         * Maps every outcome to a SearchResult. An auth problem keeps the exception so the user
         * can be sent to grant access. Any other failure becomes time null and size -1.
         */
        @Override
        protected SearchResult doInBackground(Void... paramss) {
            Logger.debug("BackupRestore", "SearchAppDataTask.doInBackground");

            try {
                return searchBackup();

            } catch (UserRecoverableAuthIOException e) {
                return new SearchResult(e);
            } catch (Exception e) {
                e.printStackTrace();
                return new SearchResult(null, -1);
            }
        }

        /**
         * Updates nothing if the task was cancelled or if any weakly held view or the activity has
         * been collected.
         */
        @Override
        protected void onPostExecute(SearchResult output) {
            Logger.debug("BackupRestore", "SearchAppDataTask.onPostExecute");
            if (isCancelled()) {
                return;
            }

            View loadingView = loadingViewRef.get();
            View loadingInfoView = loadingInfoViewRef.get();
            BaseActivity activity = activityRef.get();
            if (loadingView == null || loadingInfoView == null || activity == null) {
                Logger.debug("BackupRestore", "SearchAppDataTask.onPostExecute loadingInfoView is NULL. Return.");
                return;
            }

            activity.dismissProgress();
            Button restoreButton = activity.findViewById(R.id.btn_restore);

            // Found requires both a time and a positive size. A listing of only zero-size files
            // falls through to the not-found branch.
            if (output.getBackupTime() != null && output.getBackupSize() > 0) {

                Logger.debug("BackupRestore", "SearchAppDataTask.onPostExecute db found.");
                TextView backupTimeView = loadingInfoView.findViewById(R.id.backup_time);
                TextView backupSizeView = loadingInfoView.findViewById(R.id.backup_size);
                View restoreButtonsView = activity.findViewById(R.id.restore_buttons);

                // getValue is milliseconds since the epoch, which SimpleDateFormat.format accepts
                // as a Number.
                long backupTime = output.getBackupTime().getValue();
                String backupTimeStr = dateFormat.format(backupTime);
                // The size is inserted by plain text replacement of the literal "%s" in the string
                // resource, not by format arguments.
                String backupSizeStr = loadingInfoView.getContext().getString(R.string.backup_size).replace("%s", String.valueOf(output.getBackupSize()));
                backupTimeView.setText(backupTimeStr);
                backupSizeView.setText(backupSizeStr);
                restoreButton.setText(R.string.btn_restore);

                loadingView.setVisibility(View.GONE);
                loadingInfoView.setVisibility(View.VISIBLE);
                restoreButtonsView.setVisibility(View.VISIBLE);
                // From now on getDataFromApi takes the restore branch, and skipping records
                // run_status 4.
                restoreState = 2;

            } else if (output.getAuthException() != null) {
                // Checked before the size == 0 case because an auth-only SearchResult also has
                // backupSize 0 and a null time.
                Logger.debug("BackupRestore", "UserRecoverableAuthIOException. Start AUTHORIZATION.");
                activity.startActivityForResult(output.getAuthException().getIntent(),
                        REQUEST_AUTHORIZATION);

            } else if (output.getBackupSize() == 0) {
                // Empty folder. The restore button is hidden and the skip button relabelled, since
                // there is nothing to retry.
                Logger.debug("BackupRestore", "Backup not found");
                loadingView.setVisibility(View.GONE);
                showInfo(activity, R.string.backup_not_found, R.string.btn_close, View.GONE);
            } else {
                // Reached only for the -1 result from a failed search. The restore button stays
                // visible so the search can be retried.
                Logger.debug("BackupRestore", "General error.");
                loadingView.setVisibility(View.GONE);
                activity.findViewById(R.id.restore_buttons).setVisibility(View.VISIBLE);
                showInfo(activity, R.string.backup_general_error, R.string.btn_skip, View.VISIBLE);
            }
        }
    }

    /**
     * A result has one of four shapes: found (time and size), not found (size 0), an auth
     * exception, or size -1 for any other failure.
     */
    private static class SearchResult {

        UserRecoverableAuthIOException authException;
        DateTime backupTime;
        long backupSize;

        SearchResult(DateTime backupTime, long backupSize) {
            this.backupTime = backupTime;
            this.backupSize = backupSize;
        }

        SearchResult(UserRecoverableAuthIOException authException) {
            this.authException = authException;
        }

        DateTime getBackupTime() {
            return backupTime;
        }

        long getBackupSize() {
            return backupSize;
        }

        UserRecoverableAuthIOException getAuthException() {
            return authException;
        }
    }

    /**
     * Downloads everything in appDataFolder and decides from file names what each file is. It
     * returns 1 on success, -2 when no database file was restored, and -1 on any failure or when
     * the activity is gone.
     */
    private static class RestoreDataTask extends AsyncTask<Void, Void, Integer> {

        private com.google.api.services.drive.Drive drive = null;
        private WeakReference<View> loadingViewRef;
        private WeakReference<View> loadingInfoViewRef;
        private WeakReference<BaseActivity> activityRef;

        RestoreDataTask(BaseActivity activity, View loadingView, View loadingInfoView, GoogleAccountCredential credential) {

            this.loadingViewRef = new WeakReference<>(loadingView);
            this.loadingInfoViewRef = new WeakReference<>(loadingInfoView);
            this.activityRef = new WeakReference<>(activity);

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            this.drive = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
        }

        /**
         * Saves a non-database file into the attachments directory under its Drive name. Names
         * that resolve outside that directory are skipped and do not fail the restore.
         */
        private void restoreAttachment(com.google.api.services.drive.model.File file) throws Exception {

            Logger.debug("BackupRestore", "RestoreAppDataRequestTask.restoreAttachment file: " + file.getName());
            File attachDir = new File(FileUtils.getAppStorageDir("attachments", -1), "");
            File attachFile = new File(attachDir, file.getName());
            String attachDirPath = attachDir.getCanonicalPath();
            // The trailing separator matters for the prefix test. Without it, a sibling such as
            // "attachments2/x" would pass as lying under "attachments".
            if (!attachDirPath.endsWith(File.separator)) {
                attachDirPath = attachDirPath + File.separator;
            }
            // Canonical paths resolve ".." segments. A name like "../autoresponses.db" resolves
            // beside the directory, fails this test and is skipped.
            if (!attachFile.getCanonicalPath().startsWith(attachDirPath)) {
                Logger.debug("BackupRestore", "RestoreAppDataRequestTask.restoreAttachment skip file outside attachments: " + file.getName());
                return;
            }
            downloadFile(file, attachFile);
        }

        /**
         * Downloads the serialized form into DbHandler's temporary file, then passes that file to
         * DbHandler to load into the database.
         */
        private void restoreDataBase(Activity activity, com.google.api.services.drive.model.File file) throws Exception {

            Logger.debug("BackupRestore", "RestoreAppDataRequestTask.restoreDataBase file: " + file.getName() + " size=" + file.getSize());
            File tmpDbFile = DbHandler.getInstance(activity).getTemporaryDbFile();
            downloadFile(file, tmpDbFile);
            DbHandler.getInstance(activity).deSerializeDataBase(tmpDbFile);
        }

        /**
         * Creates or truncates the target file and streams the Drive file's content into it. The
         * stream is closed on both success and failure, and any exception propagates to the
         * caller.
         */
        private void downloadFile(com.google.api.services.drive.model.File file, File driveFile) throws IOException {

            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(driveFile);
                drive.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                outputStream.flush();
                Logger.debug("BackupRestore", "Restore file finished.");
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }

        /**
         * This downloads to a temporary file, renames it over the live database file and then
         * closes the database.
         */
        private void restoreFullDataBase(Activity activity, com.google.api.services.drive.model.File file) throws Exception {

            Logger.debug("BackupRestore", "RestoreAppDataRequestTask.restoreFullDataBase file: " + file.getName());
            File dataFile = CallsAutoresponderApplication.getStorageContext(activity).getDatabasePath(
                    "autoresponses.db");
            File tmpFile = new File(dataFile.getPath() + ".tmp");
            downloadFile(file, tmpFile);
            // A failed rename throws, so doInBackground returns -1 and the general error is shown.
            if (!tmpFile.renameTo(dataFile)) {
                throw new IOException("rename failed");
            }
            DbHandler.closeDatabase();
        }

        /**
         * Runs the whole restore off the main thread. If the activity has already been collected
         * it stops with -1 before touching Drive.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Logger.debug("BackupRestore", "RestoreAppDataRequestTask.doInBackground");

            BaseActivity activity = activityRef.get();
            if (activity == null) {
                return -1;
            }
            try {
                boolean isDbRestored = restoreFiles(activity);
                if (!isDbRestored) {
                    // Only attachments, or only the full database file on Android 9 and later,
                    // count as no database. The screen then shows the old-version error.
                    return -2;
                }
                // After a successful restore every profile is switched off.
                DbHandler.getInstance(activity).getProfileDao().turnOffAllProfiles();
                return 1;

            } catch (UserRecoverableAuthIOException e) {
                // Sends the user to grant Drive access, then still returns -1, so the general
                // error panel is shown meanwhile.
                activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Walks every page of the appDataFolder listing and restores each file as it is seen. It
         * reports whether at least one database file was restored.
         */
        boolean restoreFiles(Activity activity) throws Exception {

            Logger.debug("BackupRestore", "RestoreAppDataRequestTask.searchFilesInAppDataFolder");
            Drive.Files.List list = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, mimeType, modifiedTime, size)").setPageSize(20);
            boolean isDbRestored = false;
            do {
                FileList result = list.execute();
                for (com.google.api.services.drive.model.File f : result.getFiles()) {
                    Logger.debug("BackupRestore", "Found file: "
                            + f.getName() + " mimeType=" + f.getMimeType() + " modifiedTime=" + f.getModifiedTime() + " id=" + f.getId() + " size=" + f.getSize());
                    // Names are matched exactly. Any name other than the two database names is
                    // treated as an attachment.
                    if (f.getName().equals("autoresponses.db")) {
                        // full database file is only restored below Android 9, skipped otherwise
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            restoreFullDataBase(activity, f);
                            isDbRestored = true;
                        }
                    } else if (f.getName().equals("serialized_autoresponses.db")) {
                        // file with serialized database
                        restoreDataBase(activity, f);
                        // The serialized database is restored on every Android version and marks
                        // the database as restored.
                        isDbRestored = true;
                    } else {
                        // other file is attachment media file
                        restoreAttachment(f);
                    }
                }

                // Same paging rule as the search: stop when the next-page token is null or empty.
                list.setPageToken(result.getNextPageToken());
            } while (list.getPageToken() != null && list.getPageToken().length() > 0);
            return isDbRestored;
        }

        /**
         * Runs on the main thread before the download, showing the loading panel and hiding the
         * buttons so restore cannot be pressed again while it runs.
         */
        @Override
        protected void onPreExecute() {
            BaseActivity activity = activityRef.get();
            View loadingView = loadingViewRef.get();
            View restoreButtonsView = activity.findViewById(R.id.restore_buttons);

            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
                restoreButtonsView.setVisibility(View.GONE);
            }
        }

        /**
         * Hides both loading panels, then maps the result code to a message. On 1 the restore
         * button is hidden and skip becomes OK. On -2 or any other code the restore button stays
         * so the user can try again.
         */
        @Override
        protected void onPostExecute(Integer output) {
            Logger.debug("BackupRestore", "RestoreAppDataRequestTask.onPostExecute result=" + output);
            if (isCancelled()) {
                return;
            }

            View loadingView = loadingViewRef.get();
            View loadingInfoView = loadingInfoViewRef.get();
            BaseActivity activity = activityRef.get();
            if (loadingView == null || loadingInfoView == null || activity == null) {
                Logger.debug("BackupRestore", "SearchAppDataTask.onPostExecute loadingInfoView is NULL. Return.");
                return;
            }

            loadingView.setVisibility(View.GONE);
            loadingInfoView.setVisibility(View.GONE);
            if (output == 1) {
                showInfo(activity, R.string.backup_done, R.string.btn_ok, View.GONE);

            } else if (output == -2) {
                showInfo(activity, R.string.backup_old_version_error, R.string.btn_skip, View.VISIBLE);
            } else {
                showInfo(activity, R.string.backup_general_error, R.string.btn_skip, View.VISIBLE);
            }
        }
    }
}
