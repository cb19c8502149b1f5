/*
 * Serves as the app's main menu and also decides, on each start, whether the user must first go
 * through activation, first-run backup restore, help, language selection or an update check. The
 * "run_status" preference drives the first-run path: 1 is saved as 3 before the restore screen
 * opens, and showing help or building the menu saves 4. The create, set-time and activate tiles
 * either use the only status type there is or open a single-choice dialog that leaves the pick in
 * chosenType for the OK handler. Confirming dialog 41 runs updateApp, which asks for storage
 * permission (request 25), enqueues a DownloadManager download and registers a receiver that
 * launches the installer; onDestroy unregisters that receiver.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.content.FileProvider;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.AppConfig;
import app.dialog.AlertDialogFragment;
import app.util.RateAppHelper;
import logging.Logger;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends KeywordBillingActivity {
    /**
     * Private and never assigned here, so it stays 0: the status type dialog always opens with its
     * first entry checked.
     */
    private int choiceIndex;
    /**
     * Status type picked in the dialog, or -1 when none. The OK handlers reset it to -1 after use
     * so a later dialog does not reuse a stale pick.
     */
    private int chosenType;

    private View activateLayout;
    private View createLayout;
    private View helpLayout;
    private View subscriptionLayout;
    private View buyCreditsLayout;
    private View groupsLayout;
    private View setTimeLayout;
    private View reportsLayout;

    /**
     * Receiver for the update download; it is kept in a field so onDestroy can unregister it.
     */
    private BroadcastReceiver downloadReceiver = null;
    /**
     * Id returned by enqueue. The completion broadcast fires for every DownloadManager download,
     * so the receiver compares against this id to react only to its own.
     */
    private long downloadId = -1;

    private ProgressBar downloadProgress;

    /**
     * When true, the billing setup listener starts the WhatsApp purchase once and clears the flag.
     */
    private boolean runFlow = false;

    /**
     * With one status type the create screen opens at once; otherwise the dialog's OK listener
     * reads chosenType, which the dialog keeps up to date.
     */
    private void onCreateClicked(View v) {
        if (Logger.enabled) {
            Logger.e("MainActivity", "onClick on create");
        }
        if (CallsAutoresponderApplication.hasSingleStatusType(appContext)) {
            openCreateView(CallsAutoresponderApplication.getSingleStatusType(appContext));
        } else {
            showStatusTypeDialog(new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // -1 means the selected label matched no known type, so OK only closes the
                    // dialog.
                    if (chosenType != -1) {
                        openCreateView(chosenType);
                        chosenType = -1;
                    }
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * Same flow as create, but opens the set-time screen for the chosen status type.
     */
    private void onSetTimeClicked(View v) {
        if (Logger.enabled) {
            Logger.e("MainActivity", "onClick on set time");
        }
        if (CallsAutoresponderApplication.hasSingleStatusType(appContext)) {
            openSetTimeView(CallsAutoresponderApplication.getSingleStatusType(appContext));
        } else {
            showStatusTypeDialog(new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Logger.enabled) {
                        Logger.e("MainActivity", "onClick _coosed_type=" + chosenType);
                    }
                    if (chosenType != -1) {
                        openSetTimeView(chosenType);
                        chosenType = -1;
                    }
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * Same flow again for the activate screen, which opens with a request code so its result can
     * close this activity.
     */
    private void onActivateClicked(View v) {
        Logger.e("MainActivity", "onClick on activate");
        if (CallsAutoresponderApplication.hasSingleStatusType(appContext)) {
            openActivateView(CallsAutoresponderApplication.getSingleStatusType(appContext));
        } else {
            showStatusTypeDialog(new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (chosenType != -1) {
                        openActivateView(chosenType);
                        chosenType = -1;
                    }
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
        }
    }


    /**
     * The showSpecialDialog extra is passed so the keyword code screen opens in its dialog mode.
     */
    private void openKeywordCodeEditor(View v) {
        Intent activateIntent = new Intent(appContext, InsertKeywordCode.class);
        activateIntent.putExtra("showSpecialDialog", true);
        startActivity(activateIntent);
    }

    /**
     * Builds the list from the features that are enabled and pre-checks choiceIndex. Each tap
     * rewrites chosenType, and the caller's listener runs on OK.
     */
    private void showStatusTypeDialog(OnClickListener okListener) {
        Builder statusTypeDialog = new Builder(this);
        statusTypeDialog.setTitle(R.string.choose_status_type);

        final CharSequence[] choices = buildStatusTypeChoices();

        // setSingleChoiceItems only calls back on a tap, so chosenType is preset here to the
        // pre-checked entry; pressing OK without tapping still yields a type.
        chosenType = getStatusTypeForChoice(choices, choiceIndex);

        statusTypeDialog.setSingleChoiceItems(choices, choiceIndex, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosenType = getStatusTypeForChoice(choices, which);
            }
        });
        statusTypeDialog.setPositiveButton(R.string.btn_ok, okListener);

        statusTypeDialog.setNegativeButton(R.string.btn_cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        statusTypeDialog.create().show();
    }

    /**
     * Shows help only when the config enables it and run_status is 3. Saving 4 right away makes
     * this happen once. A true result tells the caller to finish this activity.
     */
    private boolean showHelpIfFirstStart() {
        boolean showed = false;
        if (AppConfig.showHelpOnFirstStart(appContext)) {
            int appStatus = preferences.getInt("run_status", 1);
            if (appStatus == 3) {//4 - after help show
                Intent helpIntent = new Intent(appContext, Help.class);
                helpIntent.putExtra("first_start", true);
                startActivity(helpIntent);
                preferences.saveInt("run_status", 4, true);
                showed = true;
            }
        }
        return showed;
    }

    private void showInstallError() {
        String message = getString(R.string.application_upgrade_failed_desc);
        AlertDialogFragment.Companion.newInstanceWithMessagePositive(100, R.string.error, message, R.string.btn_ok)
                .show(getSupportFragmentManager(), "need_notification_permissions_desc_dialog");
    }

    /**
     * The list is filtered, so positions shift; the type is found by comparing the label with the
     * full resource array, not by position. Full array positions 0, 1, 2, 3 give types 1, 3, 2, 4.
     * Example: with only keywords and subscription enabled, choices is [names[1], names[3]], so
     * which=1 matches names[3] and returns 4.
     */
    private int getStatusTypeForChoice(CharSequence[] choices, int which) {
        if (Logger.enabled) {
            Logger.e("MainActivity", "getChoosedType which=" + which);
        }
        int result;
        // A negative index means nothing is selected, which maps to -1 like an unmatched label.
        if (which < 0) {
            result = -1;
        } else {
            CharSequence val = choices[which];
            String[] statusTypesAll = getResources().getStringArray(R.array.status_types_names);
            if (val.equals(statusTypesAll[0])) {
                result = 1;
            } else if (val.equals(statusTypesAll[1])) {
                result = 3;
            } else if (val.equals(statusTypesAll[2])) {
                result = 2;
            } else if (val.equals(statusTypesAll[3])) {
                result = 4;
            } else {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Entries are added in the resource array's order, each only when its feature is on. The
     * result can be shorter than the array, so positions here do not match positions there.
     */
    private CharSequence[] buildStatusTypeChoices() {
        ArrayList<CharSequence> choicesList = new ArrayList<CharSequence>();
        String[] statusTypesAll = getResources().getStringArray(R.array.status_types_names);

        if (AppConfig.isResponderEnabled(appContext) || AppConfig.isWhatsappOnlyResponder(appContext)) {
            choicesList.add(statusTypesAll[0]);
        }
        if (AppConfig.hasKeywords(appContext)) {
            choicesList.add(statusTypesAll[1]);
        }
        if (AppConfig.isSenderEnabled(appContext)) {
            choicesList.add(statusTypesAll[2]);
        }
        if (AppConfig.hasSubscription(appContext)) {
            choicesList.add(statusTypesAll[3]);
        }
        return choicesList.toArray(new CharSequence[choicesList.size()]);
    }

    /**
     * Buy-credits and groups are not bound here because initMainScreen binds them only when their
     * features are present.
     */
    private void bindClickListeners() {
        createLayout.setOnClickListener(
                this::onCreateClicked
        );

        setTimeLayout.setOnClickListener(
                this::onSetTimeClicked
        );

        activateLayout.setOnClickListener(
                this::onActivateClicked
        );

        subscriptionLayout.setOnClickListener(v -> {
            openKeywordCodeEditor(v);
        });

        reportsLayout.setOnClickListener(this::showRateDialog);

        // showHelperSubmenu returns true when it handled the tap itself; only otherwise does the
        // plain Help screen open.
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.menu_help);
                if (!showHelperSubmenu(title)) {
                    Intent helpIntent = new Intent(appContext, Help.class);
                    startActivity(helpIntent);
                }
            }
        });
    }

    /**
     * Saves run_status 4 before anything else so later starts skip every first-run branch, then
     * inflates the layout and looks up the tiles that the bind methods below need.
     */
    private void initMainScreen() {
        Logger.e("MainActivity", "initMainScreen");
        preferences.saveInt("run_status", 4, true);
        setContentView(getLayoutId());
        initToolBarDefault(-1, R.drawable.ic_exit_white, false);

        createLayout = findViewById(R.id.create_layout);
        setTimeLayout = findViewById(R.id.set_time_layout);
        activateLayout = findViewById(R.id.activate_layout);
        subscriptionLayout = findViewById(R.id.subscr_management);
        buyCreditsLayout = findViewById(R.id.keywords_buy_credits);
        groupsLayout = findViewById(R.id.groups_management);
        reportsLayout = findViewById(R.id.reports);
        helpLayout = findViewById(R.id.help);
        downloadProgress = findViewById(R.id.downloadProgress);

        bindClickListeners();

        // Without keywords the buy-credits tile stays visible but has no click listener.
        if (AppConfig.hasKeywords(appContext)) {
            bindBuyCreditsClick();
        }
        if (!AppConfig.hasSubscription(appContext)) {
            groupsLayout.setVisibility(View.GONE);
        } else {
            bindGroupsClick();
        }

        // The one-time news dialog (id 50) is shown only when the new-in-version dialog was not
        // shown and its flag is set; the flag is then cleared. Otherwise, including when the
        // new-in-version dialog did show, the update dialog appears if "need_update" is set.
        if (!showNewInVersionDialogIfNeeded() && preferences.getBoolean("show_ver_51_upd_news_dialog", false)) {
            showCloseDialog(50, R.string.info_title, R.string.new_main_screen_msg);
            preferences.saveBoolean("show_ver_51_upd_news_dialog", false, true);
        }
        else if (preferences.getBoolean("need_update", false)) {
            showUpdateDialog();
        }
    }
    /**
     * The target activity class comes by name from AppConfig. Any lookup or start failure is
     * logged, and the tap does nothing.
     */
    private void openBuyCredits(View v) {
        try {
            Intent intent = new Intent(appContext, Class.forName(AppConfig.getBuyCreditsActivityClassName()));
            startActivity(intent);
        } catch (Exception e) {
            Logger.w("MainActivity", "buyKeywordCredits open class exception: " + e.getMessage());
        }
    }

    /**
     * Started with request code 65510; if the responder screen returns result -10,
     * onActivityResult finishes this activity too.
     */
    protected void openActivateView(int type) {
        if (Logger.enabled) {
            Logger.e("MainActivity", "openActivateView type=" + type);
        }
        Class<?> activityClass = CallsAutoresponderApplication.getResponderActivityClass(appContext);
        Intent activateIntent = new Intent(appContext, activityClass);
        activateIntent.putExtra("status_type", type);
        activateIntent.putExtra("show_activate_dialog", true);
        startActivityForResult(activateIntent, 65510);
    }

    /**
     * The type only selects the edit activity class and is not passed as an extra. With no class
     * for that type, nothing opens.
     */
    protected void openCreateView(int type) {
        if (Logger.enabled) {
            Logger.e("MainActivity", "openCreateView type=" + type);
        }
        Class<?> activityClass = CallsAutoresponderApplication.getEditStatusActivityClass(type);
        if (activityClass != null) {
            Intent createIntent = new Intent(appContext, activityClass);
            startActivity(createIntent);
        }
    }
    /**
     * Unlike create, the class does not depend on the type, so the type travels as the
     * "status_type" extra.
     */
    protected void openSetTimeView(int type) {
        if (Logger.enabled) {
            Logger.e("MainActivity", "openSetTimeView type=" + type);
        }
        Class<?> activityClass = CallsAutoresponderApplication.getSetTimeActivityClass(appContext);
        if (activityClass != null) {
            Intent setTimeIntent = new Intent(appContext, activityClass);
            setTimeIntent.putExtra("status_type", type);
            startActivity(setTimeIntent);
        }
    }

    /**
     * requestPermissions returns false while storage permission is missing. The method then stops
     * and is called again from onRequestPermissionsResult (request 25) once the user grants it.
     */
    protected void updateApp() {
        Logger.i("MainActivity", "updateApp");
        if (!requestPermissions(25, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, true)) {
            return;
        }
        Logger.i("MainActivity", "updateApp HasPermissions");

        setDownloadProgressVisible(true);

        String sURL = preferences.getString("update_url", null);
        // The local file name is the text after the last '/', so a URL ending in "/name.apk" saves
        // as "name.apk".
        String appFileName = sURL.substring(sURL.lastIndexOf('/') + 1);

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(sURL);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);

        //Set the title of this download, to be displayed in notifications (if enabled).
        request.setTitle("Application Download");
        //Set a description of this download, to be displayed in notifications (if enabled)
        request.setDescription("Android Application download using DownloadManager.");
        // The file goes into the app's own external downloads directory; the same localPath is
        // used later by the completion receiver.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        final String localPath = storageDir.toString() + "/" +appFileName;
        Logger.i("MainActivity", "Download to : "+localPath);

        // A leftover file from an earlier update is deleted, so the file found on completion can
        // only come from this download.
        File appFileDeleteOld = new File(localPath);
        if (appFileDeleteOld.exists()) {
            boolean success = appFileDeleteOld.delete();
            Logger.i("MainActivity", "Delete old file : " + success);
        }

        request.setDestinationUri(Uri.parse("file://"+localPath));
        // The id is stored before the receiver exists, so a completion that arrives early still
        // matches.
        downloadId = downloadManager.enqueue(request);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Logger.i("MainActivity", "onReceive : " + referenceId);
                // Broadcasts for other downloads are ignored, and the progress bar stays visible
                // for them.
                if (downloadId == referenceId) {
                    setDownloadProgressVisible(false);
                    Logger.i("MainActivity", "Download complete : " + localPath);
                    File appFile = new File(localPath);
                    // A matching completion with no file at localPath shows the install error
                    // instead of the installer.
                    if (appFile.exists()) {
                        boolean downloaded = true;
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        try {
                            // From Android N on, the installer gets a FileProvider content URI
                            // with read permission granted. Older versions get a plain file URI
                            // and FLAG_ACTIVITY_NEW_TASK.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                 String autorityStr = "com.zalneren."+ AppConfig.getProviderName()+".fileprovider";
                                 Logger.i("MainActivity", "FileProvider.getUriForFile : autorityStr="+autorityStr+" appFile="+appFile.toString());

                                Uri downloadedApk = FileProvider.getUriForFile(
                                        context,
                                        "com.zalneren.web.keywordsmsautoreply.provider",
                                        new File(localPath)
                                );


                                 Logger.i("MainActivity", "installIntent downloadedApk="+downloadedApk.toString());

                                 install.setDataAndType( downloadedApk, "application/vnd.android.package-archive" );
                                 install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                 install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                             } else {
                                 install.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
                                 install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                             }
                            Logger.i("MainActivity", "Loading APK sucessfull!");
                            startActivity(install);
                        } catch (Exception e) {
                            Logger.error("MainActivity", "Loading APK error : "+e.getMessage(), e);
                            downloaded = false;
                        }
                        if (!downloaded) {
                            showInstallError();
                        }
                    } else {
                        Logger.i("MainActivity", "appFile NOT exists ");
                        showInstallError();
                    }
                }
            }
        };
        // The receiver is registered on this activity and stays registered until onDestroy.
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * The start-up gates run in a fixed order: activation, first-run restore, help, default
     * language, first update check, and only then the main screen. Each gate that leaves finishes
     * this activity and returns false.
     */
    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        int initStatus  = preferences.getInt("run_status", 1);
        Logger.e("MainActivity", "initialization initStatus=" + initStatus);
        if (AppConfig.isActivationRequired()) {
            final boolean appActivated = preferences.getBoolean("application_activated", false);
            if (!appActivated) {//Application not activated
                Intent activateIntent = new Intent(appContext, ActivationScreen.class);
                startActivity(activateIntent);
                finish();
                return false;
            }
        }

        // run_status 1 is the first start. 3 is saved before the restore screen opens, so an
        // interrupted restore leads to the help branch on the next start.
        if (initStatus == 1) {
            preferences.saveInt("run_status", 3, true);
            // first start: offer to restore a backup; its result (65511) leads on to help or the main screen
            startActivityForResult(new Intent(appContext, BackupRestore.class), 65511);
            return true;
        }
        // On a start with run_status 3 and help enabled, help is shown and this activity closes;
        // the next start then reaches the main screen.
        boolean showHelpIfFirstStart = showHelpIfFirstStart();
        if (showHelpIfFirstStart) {
            finish();
            return false;
        }

        // While the app is still on its default language, the language selection screen replaces
        // this one.
        boolean isDefaultLocale = isDefaultLanguage();
        if (isDefaultLocale) {
            CallsAutoresponderApplication.openLanguageSelection(appContext, false);
            finish();
            return false;
        }

        // The update check runs only on the first start to get this far; the saved flag keeps it
        // from running again.
        boolean firstCheckUpdate = preferences.getBoolean("first_check_update", false);
        if (!firstCheckUpdate) {
            checkForUpdate();
            preferences.saveBoolean("first_check_update", true, true);
        }

        initMainScreen();

        return true;
    }

    /**
     * Dialog id 41 starts the update download; every other id goes to the base class.
     */
    @Override
    public void doPositiveClick(int dialogType, boolean remember) {
        Logger.e("MainActivity", "doPositiveClick id=" + dialogType);
        switch (dialogType) {
            case 41: {
                updateApp();
                break;
            }
            default:
                super.doPositiveClick(dialogType, remember);
                break;
        }
    }

    /**
     * Request 65511 is the first-run restore. If it is cancelled and help is due, help replaces
     * this screen; in every other case the menu is built.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.e("MainActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Result -10 from the activate screen closes the main screen as well.
        if (requestCode == 65510 && resultCode == -10) {
            finish();
            return;
        }

        if (requestCode == 65511){
            // Example: the restore is cancelled while run_status is 3 and help is enabled, so help
            // opens, 4 is saved and this activity finishes.
            if (resultCode == Activity.RESULT_CANCELED && showHelpIfFirstStart()) {
                finish();
                return;
            }
            initMainScreen();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                Logger.i("####", "#### Night MODE YES");
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                Logger.i("####", "#### Night MODE NO");
                break;
        }
    }

    /**
     * The download receiver must be unregistered before the activity goes away; clearing the field
     * stops it from being unregistered twice.
     */
    @Override
    protected void onDestroy() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
            // UnRegister BroadcastReceiver
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 25: {
                if (grantResults.length > 0 && isAllPermissionsGranted(grantResults)) {
                    updateApp();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void showRateDialog(View v) {
        RateAppHelper.show(this);
    }

    /**
     * Gives the groups tile a listener that does nothing when tapped.
     */
    private static void noOp(View v) {
    }

    /**
     * The progress bar is shown from enqueue until the matching completion broadcast.
     * downloadProgress is set in initMainScreen, so this needs the main screen to have been built
     * first.
     */
    private void setDownloadProgressVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        downloadProgress.setVisibility(visibility);
    }

    private void bindBuyCreditsClick() {
        buyCreditsLayout.setOnClickListener(v -> {
            openBuyCredits(v);
        });
    }

    private void bindGroupsClick() {
        groupsLayout.setOnClickListener(MainActivity::noOp);
    }

    /**
     * The toolbar home button (an exit icon here) closes the screen.
     */
    @Override
    protected boolean onHomeSelected() {
        finish();
        return true;
    }

    @Override
    protected BillingListener createBillingListener() {
        return new BillingSetupListener();
    }

    @Override
    protected void refreshAfterPurchase() {

    }

    /**
     * Billing setup finishes asynchronously. A purchase requested earlier through runFlow starts
     * only once the client is ready, and the flag is cleared first so it runs once.
     */
    protected class BillingSetupListener extends BillingListener {
        @Override
        public void onBillingClientSetupFinished() {
            super.onBillingClientSetupFinished();
            Logger.e("MainActivity", "onBillingClientSetupFinished runFlow=" + runFlow);
            if (runFlow) {
                runFlow = false;
                startWhatsappPurchased();
            }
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

    /**
     * initMainScreen inflates the layout through this method, so a subclass can change the menu
     * layout by overriding it.
     */
    protected int getLayoutId() {
        return R.layout.main;
    }
}
