package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.zalneren.callsautoresponder.service.ImportDbService;
import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.AppConfig;

import app.dialog.AlertDialogFragment;

import listeners.ImportProgressListener;

import logging.Logger;

import java.lang.ref.WeakReference;

public class ImportCSVProfiles extends BaseActivity {
    private ScrollView scrollView;
    private Button importButton;
    private CheckBox createProfileBox, runProfileBox;
    private TextView errorText;
    /**
     * Accumulates every message reported across callbacks, joined with AppConfig.NEWLINE, and is
     * shown in full each time a message is added.
     */
    private String resultText;
    /**
     * Set from the picker result and reused by the dialog 98 handlers, so a restart always
     * reimports the most recently picked file.
     */
    private Uri fileUri;

    /**
     * Loaded in onCreateContent; each format holds one %s that the listener replaces with the
     * 1-based line number.
     */
    private String parseErrorFormat, insertErrorFormat, generalErrorFormat, paidErrorFormat;

    /**
     * Line index of the last reported conflict, 0 until one occurs. Every later startImport for
     * the same file resumes from it; picking a new file resets it to 0.
     */
    private int conflictLine = 0;

    private class ImportListener implements ImportProgressListener {
        private WeakReference<Uri> uriRef;

        protected ImportListener(Uri uri) {
            uriRef = new WeakReference<Uri>(uri);
        }

        private void appendMessage(final String message) {
            // The first message stands alone and later ones are appended after a newline, so "A"
            // followed by "B" gives "A", NEWLINE, "B".
            resultText = TextUtils.isEmpty(resultText) ? message : resultText + AppConfig.NEWLINE + message;
            // The text view is touched only through runOnUiThread, and the scroll to the bottom
            // keeps the newest message visible.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorText.setText(resultText);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });

        }

        @Override
        public void onStatusAlreadyExists(int lineNumber, String extensionName) {
            conflictLine = lineNumber;
            Resources resources = ImportCSVProfiles.this.getResources();
            // The two replaceFirst calls fill the placeholders in order, first the extension name
            // and then the 1-based line, so lineNumber 4 shows as 5.
            String message = resources.getString(R.string.import_conflict_message).replaceFirst("%s", extensionName).replaceFirst("%s", String.valueOf(lineNumber + 1));

            // Answers to dialog 98 come back by id. Positive restarts at conflictLine with the
            // checkbox as overrideConflict and the profile config opened. Negative dismisses the
            // progress. doNeutralClick restarts with continIfConflict set and showMessage as
            // workContacts.
            AlertDialogFragment.Companion.newInstanceWithMessageNeutral(98,
                    R.string.warning_title,
                        message,
                        R.string.btn_override,
                        R.string.btn_cancel,
                        R.string.btn_skip,
                        R.string.do_this_for_all)
                    .setListener(ImportCSVProfiles.this)
                    .show(getSupportFragmentManager(), "onLineConflictDialog");
        }

        @Override
        public void onWrongLineFormat(int lineNumber) {
            Logger.e("ImportCSVProfiles", "onLineParsingError lineNumber=" + lineNumber);

            appendMessage(parseErrorFormat.replaceFirst("%s", String.valueOf(lineNumber + 1)));

        }

        @Override
        public void onKeywordsLimitExceeded(int lineNumber) {
            Logger.e("ImportCSVProfiles", "onLineProfileRunPaidError lineNumber=" + lineNumber);

            appendMessage(paidErrorFormat.replaceFirst("%s", String.valueOf(lineNumber + 1)));

        }

        @Override
        public void onNoOptionsSelected(int lineNumber) {
            Logger.e("ImportCSVProfiles", "onLineStatusParamsError lineNumber=" + lineNumber);

            appendMessage(insertErrorFormat.replaceFirst("%s", String.valueOf(lineNumber + 1)));

        }

        @Override
        public void onImportCompleted() {
            Logger.e("ImportCSVProfiles", "CheckImportListener.onUpdateSucessfully");

            // The progress dialog opened when the file was picked is closed before the success
            // dialog appears.
            dismissProgress();
            // Dialog 96 needs no follow-up; doPositiveClick ignores it.
            showOkDialog(96, R.string.import_csv_db_sucess, R.string.btn_close);

        }

        @Override
        public void onImportLineFailed(int lineNumber) {
            Logger.e("ImportCSVProfiles", "onLineGeneralError lineNumber=" + lineNumber);

            appendMessage(generalErrorFormat.replaceFirst("%s", String.valueOf(lineNumber + 1)));

        }
    }

    private void setupDescriptionLink() {
        TextView descriptionText = findViewById(R.id.description_text);
        SpannableString text = new SpannableString(getText(R.string.import_csv_profile_description));
        // Only annotations whose value is "help_link" get a URLSpan, covering the same character
        // range and pointing to the help_link string.
        Annotation[] annoArray = text.getSpans(0, text.length(), Annotation.class);
        for (Annotation annotation : annoArray) {
            if (annotation.getValue().equals("help_link")) {
                String urlString = getResources().getString(R.string.help_link);
                URLSpan urlSpan = new URLSpan(urlString);
                text.setSpan(urlSpan, text.getSpanStart(annotation), text.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        descriptionText.setText(text);
        // Without LinkMovementMethod the URLSpan is drawn but does not respond to taps.
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private boolean hasSpecialPermissions() {
        // True if any of the listed messenger responders is enabled, and only then does
        // askPermissionsAndPickFile also require notification-listener access.
        return AppConfig.isWhatsappResponderEnabled(appContext) || AppConfig.isWhatsappBusinessResponderEnabled(appContext) || AppConfig.isFacebookResponderEnabled(appContext)||AppConfig.isHangoutsEnabled(appContext) || AppConfig.isInstagramEnabled(appContext)|| AppConfig.isTelegramEnabled(appContext) || AppConfig.isLinkedinEnabled(appContext) || AppConfig.isViberEnabled(appContext)|| AppConfig.isSkypeEnabled(appContext)
                || AppConfig.isLineEnabled(appContext) || AppConfig.isKakaoTalkEnabled(appContext) || AppConfig.isSignalEnabled(appContext) || AppConfig.isDiscordEnabled(appContext) || AppConfig.isMsTeamsEnabled(appContext);
    }

    private void pickCsvFile() {
        if (Logger.debug) {
            Logger.e("ImportCSVProfiles", "pickCsvFile");
        }

        Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickFileIntent.setType("*/*");
        pickFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/comma-separated-values", "text/csv"});
        startActivityForResult(pickFileIntent, 111);

    }

    /**
     * lineNumber is the line the service resumes from, and the four flags are passed on unchanged.
     * The create and run options are read from the checkboxes at each call, so a restart uses
     * their current state.
     */
    private void startImport(Uri uri, int lineNumber, boolean workContacts, boolean overrideConflict, boolean continIfConflict, boolean openProfileConfig) {
        errorText.setText("");
        boolean createProfile = createProfileBox.isChecked();
        boolean runProfile = runProfileBox.isChecked();

        // Short pause before handing the import to the service
        try {
            // Blocks the calling thread for one second; every shown caller runs on the UI thread.
            Thread.sleep(1000);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        ImportDbService.startImport(activity, workContacts, overrideConflict, continIfConflict, openProfileConfig, createProfile, runProfile, lineNumber, uri);
        // Each call registers a fresh listener after the service start is requested.
        ImportDbService.setProgressListener(new ImportListener(uri));
    }

    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        Logger.e("ImportCSVProfiles", "initialization ImportCSVProfiles");
        setContentView(R.layout.import_csv_profiles);
        initToolBarDefault(R.string.import_profilers_csv_title, R.drawable.ic_home_white, false);

        setupDescriptionLink();

        scrollView = findViewById(R.id.scrollView);
        createProfileBox = findViewById(R.id.create_profile_checkbox);
        runProfileBox = findViewById(R.id.run_profile_checkbox);

        errorText = findViewById(R.id.import_error_text);

        importButton = findViewById(R.id.btn_import_csv_profiles);
        importButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the permission chain; the file picker opens only once every required
                // permission and access is in place.
                askPermissionsAndPickFile(true);
            }
        });

        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Resources resources = activity.getResources();
        parseErrorFormat = resources.getString(R.string.import_db_from_csv_parsing_line_error);
        insertErrorFormat = resources.getString(R.string.import_db_from_csv_insert_message_not_respond);
        generalErrorFormat = resources.getString(R.string.import_db_from_csv_general_error);
        paidErrorFormat = resources.getString(R.string.import_db_from_csv_profile_run_paid_error);

        return false;
    }

    @Override
    public void doPositiveClick(int id, boolean checkBox) {
        Logger.e("ImportCSVProfiles", "doPositiveClick id=" + id + " checkBox=" + checkBox);
        switch (id) {
            case 98:
                startImport(fileUri, conflictLine, false,  checkBox, false, true);
                break;
            case 82:
                openBatterySettings();
                break;
            case 91:
                openNotificationListenerSettings();
                break;
            case 85:
                askPermissionsAndPickFile(false);
                break;
            case 96:
            case 97:
                break;
            default:
                super.doPositiveClick(id, checkBox);
                break;
        }
    }

    @Override
    public void doNegativeClick(int id) {
        Logger.e("ImportCSVProfiles", "doNegativeClick id=" + id);
        switch (id) {
            case 98:
                dismissProgress();
                break;
            default:
                super.doNegativeClick(id);
                break;
        }
    }

    @Override
    public void doNeutralClick(int id, boolean showMessage) {
        Logger.e("ImportCSVProfiles", "doNeutraleClick id=" + id + " checkBox=" + showMessage);
        switch (id) {
            case 98:
                startImport(fileUri, conflictLine, showMessage, false, true, false);
                break;
            default:
                super.doNeutralClick(id, showMessage);
                break;
        }
    }

    public boolean askPermissionsAndPickFile(boolean checkWhiteList) {
        Logger.e("ImportCSVProfiles", "askAllPermissionsAndPickFile checkWhiteList=" + checkWhiteList);

        // Permission and notification checks apply only when profiles are both created and run;
        // otherwise the picker opens directly.
        if (createProfileBox.isChecked() && runProfileBox.isChecked()) {

            // A false result stops here; the flow resumes through onPermissionsReady or the
            // activity results 12 and 1011, which call this method again.
            if (!checkPermissionsDefault(false, true)) {
                return false;
            }
            // A true result from askNotificationAccessIfMissing means access was requested, so
            // picking waits until result 1011 confirms it.
            if (hasSpecialPermissions() && askNotificationAccessIfMissing()) {
                return false;
            }
        }

        pickCsvFile();

        return true;
    }

    @Override
    protected void onPermissionsReady() {
        Logger.e("ImportCSVProfiles", "onPermissionsRequestSucess");
        askPermissionsAndPickFile(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.debug) {
            Logger.e("ImportCSVProfiles", "onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
        }
        switch (requestCode) {
            case 111:
                // A cancelled picker or a missing intent leaves the state untouched and starts
                // nothing.
                if (resultCode == RESULT_OK && data != null) {

                    fileUri = data.getData();
                    Logger.e("ImportCSVProfiles", "PICKFILE_REQUEST_CODE fileUri=" + fileUri);

                    // This progress dialog is closed by onImportCompleted or by a negative answer
                    // to conflict dialog 98.
                    showProgressWithCancel(0, R.string.import_profilers_csv_title, false);

                    conflictLine = 0;
                    // The first pass over a new file runs with every conflict and override flag
                    // off, so any conflict raises dialog 98.
                    startImport(fileUri, conflictLine, false, false, false, false);


                }
                return;
            case 12:
                // Still restricted by battery optimization shows the dialog again; otherwise the
                // permission chain continues with checkWhiteList false.
                if (!isIgnoringBatteryOptimizations()) {
                    showBatteryOptimizationDialog();
                } else {
                    askPermissionsAndPickFile(false);
                }
                return;
            case 1011:
                // The chain continues only if this package now appears among the enabled
                // notification listeners; otherwise nothing happens.
                if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())){
                    askPermissionsAndPickFile(true);
                }
                return;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    protected void showPermissionDeniedDialog() {
        super.showPermissionDeniedDialog();

    }

}
