/*
 * Backs up the app's data to the Google Drive appDataFolder space. A button click hands off to the
 * base activity, and getDataFromApi makes sure external-storage write permission is held (request
 * code 23) before DriveUploadTask runs off the UI thread. The task uploads a serialized database
 * copy and each attachment file, then deletes every file in appDataFolder whose id is not among
 * the ones just created, so only the latest backup remains. onPreExecute shows the progress view
 * and onPostExecute calls showUploadResult. The static uploadDone flag turns the same button into
 * a close button once a run has ended.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.zalneren.web.keywordsmsautoreply.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import app.db.DbHandler;
import logging.Logger;
import app.util.FileUtils;

public class BackupStore extends BackupBaseActivity {

    /**
     * Static, so it is shared by every instance and by the static task. It is reset in
     * onCreateContent and set in onPostExecute after any outcome, including the authorization
     * case.
     */
    private static boolean uploadDone;

    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        setContentView(R.layout.backup_store);
        Logger.info("BackupStore", "initialization BackupStore");
        // Clears a flag left by an earlier screen instance; otherwise the first click here would
        // only close the screen.
        uploadDone = false;
        initToolBarDefault(R.string.app_backup, R.drawable.ic_home_white, false);
        // The progress view starts hidden; onPreExecute shows it once an upload begins.
        findViewById(R.id.uploading).setVisibility(View.GONE);
        Button backupBtn = findViewById(R.id.btn_backup);
        backupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug("BackupStore", "backupBtn.onClick isDone=" + uploadDone);
                // After a finished run showUploadResult has relabelled the button as close, so the
                // click exits instead of starting another upload.
                if(uploadDone) {
                    finish();
                } else {
                    onPermissionGranted();
                }
            }
        });

        return false;
    }

    @Override
    protected String[] getScopes() {
        return BackupBaseActivity.SCOPES_APPDATA_FIRST;
    }

    @Override
    protected void getDataFromApi(GoogleAccountCredential accountCredential) {
        Logger.info("BackupStore", "onAccountCredentialReady mCredential=" +accountCredential);
        // Without the storage permission the request goes out with code 23, and the upload is
        // started from onRequestPermissionsResult instead of here.
        if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
        } else {
            new DriveUploadTask(BackupStore.this, accountCredential).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Logger.enabled) Logger.info("BackupStore", "onRequestPermissionsResult requestCode="+requestCode);
        switch (requestCode) {
            case 23:
                // An empty result array means the request was interrupted, so no upload starts.
                if (grantResults.length > 0
                        && isAllPermissionsGranted(grantResults)) {
                    // The credential here is the base class's mCredential field, because the one
                    // passed to getDataFromApi is not kept.
                    new DriveUploadTask(BackupStore.this, mCredential).execute();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Static so the task can call it with only a BaseActivity. It hides the progress view, shows
     * the result message, and relabels and reshows the button that onPreExecute hid.
     */
    static void showUploadResult(BaseActivity activity, int messageId) {
        activity.findViewById(R.id.uploading).setVisibility(View.GONE);
        TextView progressBarTitle = activity.findViewById(R.id.backup_description);
        Button backupBtn = activity.findViewById(R.id.btn_backup);
        progressBarTitle.setText(messageId);
        backupBtn.setText(R.string.btn_close);
        backupBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Asynchronous task that runs in the background to store serialized database on google drive.
     *
     */
    private static class DriveUploadTask extends AsyncTask<Void, Void, Integer> {

        private Drive drive = null;
        /**
         * Held weakly so a running upload does not keep a closed activity reachable; every
         * callback checks for null before touching views.
         */
        private WeakReference<BaseActivity> activityRef;

        DriveUploadTask(BaseActivity activity, GoogleAccountCredential credential) {
            this.activityRef = new WeakReference<BaseActivity>(activity);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

            // One Drive client is built per task from the HTTP transport, the Gson JSON factory
            // and the account credential, with the app name taken from resources.
            drive = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
        }

        /**
         * Linear search by Drive file id. The files returned by storeFile carry only their id, so
         * id is the only field worth comparing. A null list yields false, which in
         * removePrevStoredFiles means the file gets deleted.
         */
        private boolean containsFileId(ArrayList<File> files, File file) {
            if(files == null) {
                Logger.debug("BackupStore", "isExistById: file="+ ((file == null) ? "null" : file.getId()) + " false : empty array");
                return false;
            }
            for(File f : files) {
                if(f.getId().equals(file.getId())) {
                    Logger.debug("BackupStore", "isExistById: file="+ file.getId() + " true");
                    return true;
                }
            }
            Logger.debug("BackupStore", "isExistById: file="+  ((file == null) ? "null" : file.getId()) + " false. default.");
            return false;
        }

        /**
         * Runs after the new uploads so their ids can be spared. Example: appDataFolder holds old
         * ids A and B plus new C and D, and newFiles is [C, D], so A and B are deleted. Any error
         * is logged and swallowed, which leaves old files behind but does not fail the backup.
         */
        private void removePrevStoredFiles(ArrayList<File> newFiles) {
            Logger.debug("BackupStore", "removePrevStoredFiles");
            try {
                FileList files;
                // Requests pages of 20 holding only ids and the next-page token; the loop feeds
                // each token back until the service returns none.
                Drive.Files.List l = drive.files().list().setSpaces("appDataFolder").setFields("nextPageToken, files(id)").setPageSize(20);
                Drive.Files df = drive.files();
                do {
                    files = l.execute();
                    if(files != null && files.getFiles() != null) {
                        for(File f : files.getFiles()) {
                            Logger.debug("BackupStore", "Found file: id=" + f.getId());
                            if(!containsFileId(newFiles, f)) {
                                Logger.debug("BackupStore", "Delete from Google Drive file: id=" + f.getId());
                                df.delete(f.getId()).execute();
                            }
                        }
                        l.setPageToken(files.getNextPageToken());
                    }
                } while(l.getPageToken() != null && l.getPageToken().length() > 0);
            } catch (Exception ioe) {
                Logger.error("BackupStore", "removePrevStoredFiles ioe=" + ioe.getMessage(), ioe);
            }
        }

        private File storeDatabase(Activity activity) throws Exception {
           // The database is serialized to a temporary file, uploaded under a fixed name, and the
           // temporary file is then removed.
           java.io.File dbFile = DbHandler.getInstance(activity).serializeDataBase();
           File file = storeFile(dbFile, "serialized_autoresponses.db", "application/x-sqlite3");
           DbHandler.getInstance(activity).deleteTemporaryDbFile();
           return file;
        }

        private File storeFile(java.io.File filePath, String destFileName, String mimeType) throws Exception {
            Logger.debug("BackupStore", "storeDbFile name=" + destFileName + " mimeType=" + mimeType
                    + " filePath=" + filePath);
            // File's metadata.
            File gfile = new File();
            gfile.setName(destFileName);
            gfile.setMimeType(mimeType);
            gfile.setParents(Collections.singletonList("appDataFolder"));
            FileContent mediaContent = new FileContent(mimeType, filePath);
            // setFields("id") limits the response to the new file's id, which
            // removePrevStoredFiles later matches against.
            File file = drive.files().create(gfile, mediaContent).setFields("id").execute();
            Logger.debug("BackupStore", "storeFile File ID: " + file.getId() + " length=" + filePath.length());
            return file;
        }

        /**
         * Order matters: if either upload step throws, removePrevStoredFiles is never reached and
         * the earlier backup stays on Drive. Old files are removed only after all uploads have
         * returned.
         */
        private ArrayList<File> storeFilesOnDrive(Activity activity) throws Exception {

            Logger.debug("BackupStore", "storeFileOnGoogleDrive");
            ArrayList<File> resultFiles = new ArrayList<>();
            // 1. Store DB
            resultFiles.add(storeDatabase(activity));
            // 2. Store attachments
            resultFiles.addAll(storeAttachments());
            removePrevStoredFiles(resultFiles);
            return resultFiles;
        }

        private ArrayList<File> storeAttachments() throws Exception {
            ArrayList<File> resultFiles = new ArrayList<>();
            java.io.File[] attachmentFiles = FileUtils.listAttachmentFiles();
            // A null listing is treated as having no attachments.
            if(attachmentFiles == null)
                return resultFiles;

            for(java.io.File file : attachmentFiles) {
                // Skips the .nomedia marker and both database file names, so the database is not
                // uploaded a second time as an attachment.
                if(!file.getName().equals(".nomedia")
                        && !file.getName().equals("serialized_autoresponses.db")
                        && !file.getName().equals("autoresponses.db")){
                    String mimeType = FileUtils.getMimeTypeOfFile(file);
                    Logger.debug("BackupStore", "storedAttachments next: file=" + file.getPath()+ " mimeType=" + mimeType);
                    // Each attachment keeps its local file name on Drive.
                    resultFiles.add(storeFile(file, file.getName(), mimeType));
                } else {
                    Logger.debug("BackupStore", "Don't store. Continue. " + file.getName());
                }
            }
            return resultFiles;
        }

        /**
         * Background task to call Drive API.
         *
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            Logger.debug("BackupStore", "StoreAppDataRequestTask.doInBackground");
            BaseActivity activity = activityRef.get();
            // The activity may be gone before the task runs; that case is reported as failure (3).
            if (activity == null) {
                return Integer.valueOf(3);
            }
            try {
                // Result codes: 1 means the upload finished, 2 means the user must grant Drive
                // access, and 3 means any other failure.
                ArrayList<File> filesOnDrive = storeFilesOnDrive(activity);
                return Integer.valueOf(1);
            } catch (UserRecoverableAuthIOException e) {
                // The auth exception carries an intent for the consent screen. It is started with
                // REQUEST_AUTHORIZATION, and no result message is shown for this run.
                activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                return Integer.valueOf(2);
            } catch (Exception e) {
                Logger.error("BackupStore", "storeFileOnGoogleDrive exception: " + e.getMessage(), e);
                return Integer.valueOf(3);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Set before the cancellation check, so even a cancelled or authorization-pending run
            // makes the next button press close the screen.
            uploadDone = true;
            if(!isCancelled()) {
                BaseActivity activity = activityRef.get();
                if (activity != null) {
                    // For 2 the progress view stays visible and the button stays hidden while the
                    // consent screen is handled.
                    if(result.intValue() != 2) {
                        showUploadResult(activity, result.intValue() == 1 ? R.string.backup_upload_sucessfull : R.string.backup_upload_error);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It shows progress and hides the button
            // so a second upload can't be started meanwhile.
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.findViewById(R.id.uploading).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.btn_backup).setVisibility(View.GONE);
            }
        }
    }

}
