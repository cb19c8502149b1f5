/*
 * Shows the app version and an optional website link, and hosts a hidden way to switch server
 * debug logging on and off. Seven taps on the version number open a dialog that collects a name,
 * email and bug description; confirming it stores debug preferences and queues a bug report. While
 * debug logging is on, a panel offers turning it off or exporting the log to a file, which first
 * walks through the storage permission steps. A static reference to the live screen, cleared in
 * onDestroy, lets showMessageStatic post snackbars from outside this class.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.service.FlushLogToFileService;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

import app.billing.model.SettingsHandler;
import app.billing.model.AppConfig;

import app.dialog.AlertDialogFragment;

public class About extends BaseActivity{

    private Button visitWebButton;
    private Button cancelButton2;
    /**
     * Read from the about_url string resource in onCreateContent; the visit button does nothing
     * while it is null or empty.
     */
    private String websiteUrl = null;
    /**
     * Taps left before the debug dialog opens: set to 7 by resetDevHitCountdown, lowered by each
     * tap on the version number, and reset by the dialog's buttons or by a pause of more than four
     * seconds.
     */
    private int devHitCountdown;
    /**
     * Time of the latest counted tap; every delayed check compares against this one value, so a
     * newer tap keeps the countdown alive past the checks posted by earlier taps.
     */
    private long lastHitTime;
    /**
     * Created in onCreateContent on the UI thread, so the delayed countdown checks run on that
     * thread too.
     */
    private Handler handler2;
    private TextView versionView;
    private View debugLayout;

    /**
     * The snackbar currently shown, kept so most new messages can dismiss it first instead of
     * stacking.
     */
    private Snackbar snackbar;

    public About() {
        // The launcher is registered in the constructor because androidx requires registration
        // before the activity is started; its result continues the log export in
        // onManageStorageResult.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onManageStorageResult(result));
    }

    @Override
    public void doNegativeClick(int id) {
        switch (id) {
        // The OK button has already reset the countdown to 7 before alert 43 appears, so reopening
        // the dialog here does not require tapping the version number again.
        case 43:
            showDebugDialog();
            break;
        default:
            super.doNegativeClick(id);
            break;
        }
    }

    private void setupButtons(){
        cancelButton2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                finish();
            }
        });
        visitWebButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Tapping does nothing when the URL is empty; if no app can open it, the
                // ActivityNotFoundException is only logged.
                if (!TextUtils.isEmpty(websiteUrl)) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        if (Logger.LOG) Logger.logException("About",  "btn_visit_web.onClick ActivityNotFoundException=" + e.getMessage(), e);
                    }
                }
            }
        });
        
    }
    
    private void updateDebugVisibility() {
        // Called on create and after each debug toggle; the two button listeners are attached only
        // while the panel is visible, and are attached again on each call.
        if (AppConfig.isSendServerLog(appContext)) {
            debugLayout.setVisibility(View.VISIBLE);
            Button turnOffDebug = findViewById(R.id.btn_debug_turn_off);
            turnOffDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopDebugMode();
                }
            });

            Button flashLog = findViewById(R.id.btn_flash_log_to_file);
            flashLog.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Export needs up to two grants in order: the runtime write permission
                    // (request 111, continued in onRequestPermissionsResult), then on newer
                    // systems all-files access from Settings (continued in onManageStorageResult);
                    // the export runs only once both hold.
                    if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                    } else {
                        if (!hasStorageAccess()) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            permissionLauncher.launch(intent);
                        } else {
                            exportLogAndStop();
                        }
                    }
                }
            });        	
    	} else {
    		debugLayout.setVisibility(View.GONE);
    	}
    }
    
    // --- Activity Result & Permissions ---
    ActivityResultLauncher<Intent> permissionLauncher;
    private void onManageStorageResult(ActivityResult result) {
        // On return from the Settings screen, the export runs only if access was actually granted;
        // otherwise nothing happens and the user can tap again.
        if (hasStorageAccess()) {
        	exportLogAndStop();
        }
    }

    /**
     * Shows a message indicating that debug mode is already active.
     */
    private void showDebugAlreadyMessage() {
		// Dismissing the previous snackbar first keeps a single message on screen.
		if (snackbar != null) {
			snackbar.dismiss();
		}
		snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.show_debug_already, Snackbar.LENGTH_LONG);
		snackbar.show();
    }
    
    public static void showMessageStatic(int messageResId) {
        // Does nothing when no About screen is alive, because onDestroy clears the instance;
        // showSnackbar moves the work onto the UI thread.
        About activity = instance;
    	if (activity != null) {
    		activity.showSnackbar(messageResId);
    	}
    }
    
    private void showDebugDialog() {
        // A fresh layout is inflated on every call, so a reopened dialog starts with empty fields.
        View view = getLayoutInflater().inflate(R.layout.start_debug_mode, null);
        final EditText userNameEdit = view.findViewById(R.id.debug_user_name);
        final EditText emailEdit = view.findViewById(R.id.debug_user_email);
        final EditText bugEdit = view.findViewById(R.id.bug_description);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.debug_on_title);
        builder.setView(view);
        // Back and outside taps cannot dismiss the dialog, so it ends through OK or Cancel, and
        // both reset the tap countdown to 7.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	resetDevHitCountdown();
                debugUserName = userNameEdit.getText().toString();
                debugUserEmail = emailEdit.getText().toString();
                debugBugDescription = bugEdit.getText().toString();
                // Spaces become underscores, e.g. "first last" becomes "first_last"; the emptiness
                // check below sees the replaced value.
                debugUserName = debugUserName.replaceAll(" ", "_");
                if( Logger.LOG ) Logger.e("About", "start Debug Mode userName=" + debugUserName + " userEmail=" + debugUserEmail + " bugDescription=" + debugBugDescription);
                // All three fields are required. If one is empty, alert 43 is shown, and closing
                // it reopens this dialog through doNegativeClick.
                if( TextUtils.isEmpty(debugUserName) || TextUtils.isEmpty(debugUserEmail) || TextUtils.isEmpty(debugBugDescription) ){
                    // show message alert
                	AlertDialogFragment.Companion.newInstance(43, R.string.error, R.string.missing_debug_data, null, R.string.btn_close)
                        .setListener(instance).show(getSupportFragmentManager(), "alertdialog");
                }else{
                    startDebugMode();
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	if (Logger.LOG) Logger.e("About", "on Button cancel push");
            	resetDevHitCountdown();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
            	if( Logger.LOG ) Logger.e("About", "cancel dialog");
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    

    /**
     * Hold the dialog input from the OK click until startDebugMode reads it, and are set back to
     * null at the end of that method.
     */
    private String debugUserName, debugUserEmail, debugBugDescription;
    
    private void startDebugMode() {
        String currentTime = String.valueOf(System.currentTimeMillis());
        // Last five digits of the current time in milliseconds, so a time ending in 12345 turns
        // "first_last" into "first_last12345"; currentTimeMillis has far more than five digits, so
        // the substring bounds hold.
        String postfix = currentTime.substring(currentTime.length() - 5, currentTime.length());
        debugUserName = debugUserName + postfix;
        // All debug preferences, including the suffixed user name, are written before Logger.init
        // and the first debug log line.
        preferences.saveBoolean("send_server_log", true, false);
        preferences.saveBoolean("db_server_log", true, false);
        preferences.saveString("debug_user_name", debugUserName, false);
        preferences.saveBoolean("send_log_by_wifi", false, true);
        preferences.saveLong("debug_mode_start_time", System.currentTimeMillis(), true);
        Logger.init(this);
    	StringBuilder sb = new StringBuilder();
    	sb.append("appVersion=").append(CallsAutoresponderApplication.getVersionName(appContext)).append(" ");
    	sb.append("userName=").append(debugUserName).append(" ");
    	sb.append("userEmail=").append(debugUserEmail).append(" ");
    	sb.append("bugDescription=").append(debugBugDescription).append(" ");
    	// The same summary line goes to the local log and, as a "bug" message, to the server
    	// request queue.
    	Logger.e("Start Debug Mode", sb.toString());
        CallsAutoresponderApplication.prepareLog(appContext);
        ServerRequestService.enqueueMessage(appContext, "bug", sb.toString());
        // Re-evaluates AppConfig.isSendServerLog so the debug panel reflects the new state.
        updateDebugVisibility();
		if (snackbar != null) {
			snackbar.dismiss();
		}
        snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_on, Snackbar.LENGTH_LONG);
        snackbar.show();        
        
    	// Cleared so a later confirmation cannot reuse input from this run.
    	debugUserName = null;
        debugUserEmail = null;
        debugBugDescription = null;
    }
    
    private void stopDebugMode() {
        // Debug logging is switched off in the application and the status handler before the panel
        // is re-evaluated, so the panel reflects the new state.
        CallsAutoresponderApplication.turnOffDebugLogs(appContext, SettingsHandler.getInstance(appContext));
        StatusHandlerUtils.turnOffDebug(false, this);
        snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_off, Snackbar.LENGTH_LONG);
        snackbar.show();        
        updateDebugVisibility();
    }
    

    /**
     * Opens the all-files access screen; the outcome arrives in onManageStorageResult through
     * permissionLauncher.
     */
    private void requestManageStoragePermission() {
    	Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        permissionLauncher.launch(intent);
    }

    private void exportLogAndStop() {
		// The log is prepared and its flush to a file is queued before debug mode is switched off.
		CallsAutoresponderApplication.prepareLog(appContext);
		FlushLogToFileService.enqueueFlush(appContext);
		stopDebugMode();	      
    }
    
    private boolean hasStorageAccess() {
        // isExternalStorageManager exists only from API 30 (R); below that this returns true
        // without a check, leaving the runtime write permission as the only requirement.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    private static About instance;
    
    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {
    	// Set first so showMessageStatic can reach this screen; onDestroy clears it.
    	instance = this;
    	handler2 = new Handler();
    	resetDevHitCountdown();
        
        setContentView(R.layout.about);
        Logger.e("About", "initialization About");
        initToolBarDefault(R.string.app_label, R.drawable.ic_home_white, false);
        versionView = findViewById(R.id.about_version_number);
        versionView.setText(CallsAutoresponderApplication.getVersionName(this));
        websiteUrl = getResources().getString(R.string.about_url);
        cancelButton2 = findViewById(R.id.btn_cancel);
        visitWebButton = findViewById(R.id.btn_visit_web);
        debugLayout = findViewById(R.id.debug_layout);
        
        // The website button is hidden when AppConfig.isShowLinks is false; the URL is still read.
        if (!AppConfig.isShowLinks(appContext)) {
            visitWebButton.setVisibility(View.GONE);
        }
        setupVersionClick();
        setupButtons();
        updateDebugVisibility();

        return true;
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Logger.LOG) Logger.e("About", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		switch (requestCode) {
		// Request 16 starts debug mode without checking resultCode.
		case 16:
			startDebugMode();
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared so showMessageStatic stops reaching this screen once it is destroyed.
		instance = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Logger.LOG) Logger.e("About", "onRequestPermissionsResult requestCode=" + requestCode);
		switch (requestCode) {
			case 111:
				// A denied or empty result ends the export with no message; when granted, the flow
				// moves on to all-files access or straight to the export.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (!hasStorageAccess()) {
						requestManageStoragePermission();
					} else {
						exportLogAndStop();
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
    private void setupVersionClick() {
        versionView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // While debug logging is already on, taps only show a notice and do not count
                // down.
                if (AppConfig.isSendServerLog(appContext)) {
                    showDebugAlreadyMessage();
                	return;
                }
            	if( Logger.LOG ) Logger.e("About", "click on version number mDevHitCountdown="+devHitCountdown);
                // From 7, the first two taps lower the count to 6 and 5 silently, taps three to
                // six show the remaining 4 down to 1, and the seventh reaches 0 and opens the
                // dialog; at 0 further taps do nothing until a reset.
                if( devHitCountdown > 0 ){
                    devHitCountdown--;
                    if( devHitCountdown == 0 ){
                        // turn debug mode
						if (snackbar != null) {
							snackbar.dismiss();
						}
						showDebugDialog();
                    }else if( devHitCountdown > 0 && devHitCountdown < 5 ){
                        lastHitTime = System.currentTimeMillis();
                        // Each counted tap posts a check four seconds later that resets the
                        // countdown only when more than four seconds have passed since
                        // lastHitTime, so a steady series of taps is not broken by the checks of
                        // earlier taps.
                        handler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if( System.currentTimeMillis() > (lastHitTime + 4000) ){
                                    resetDevHitCountdown();
    								if (snackbar != null) {
    									snackbar.dismiss();
    								}
                                    if( Logger.LOG ) Logger.e("About", "Break turn debug On process.");
                                }
                            }
                        }, 4000);
						if (snackbar != null) {
							snackbar.dismiss();
						}
                        String str = appContext.getResources().getString(R.string.show_debug_countdown);
                        // Fills %s with the remaining count, e.g. "4" after the third tap.
                        str = str.replace("%s", String.valueOf(devHitCountdown));
                        snackbar = Snackbar.make(findViewById(android.R.id.content), str, Snackbar.LENGTH_LONG);
                        snackbar.show();        
                    }                    
                }else if( devHitCountdown < 0 ){
                    showDebugAlreadyMessage();
                }
            }
        });
        
    }
    
    /**
     * Shows the specified message to the user.
     *
     * @param messageRes Message to show to user
     */
    private void showSnackbar(final int messageRes) {
      // Posted to the UI thread because showMessageStatic can be called from other classes; unlike
      // the other messages here, it does not dismiss the current snackbar.
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              Snackbar.make(findViewById(android.R.id.content), messageRes, Snackbar.LENGTH_LONG).show();
          }
      });
    }

    /**
     * Number of taps on the version number needed to open the debug mode dialog.
     */
    protected void resetDevHitCountdown() {
        devHitCountdown = 7;
    }
}
