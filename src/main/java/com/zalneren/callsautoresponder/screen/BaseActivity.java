/*
 * Abstract base for the app's screens. onCreate sets up the shared context, preferences, database
 * handle and analytics, then calls the subclass's onCreateContent; only if that returns true does
 * it start billing and show any pending debug-mode warning. Subclasses call initToolBar after
 * building their layout to wire the toolbar, the navigation drawer (filled from visible menu
 * rows), the home button and optional delete-mode buttons, and drawer clicks are routed through
 * onDrawerItemClick. Results come back by number: dialog clicks by dialog id to doPositiveClick
 * and doNegativeClick, child screens by request code to onActivityResult, and permission prompts
 * to onRequestPermissionsResult. Billing callbacks end in handlePurchase or setPurchaseOwned,
 * which flip AppConfig flags, hide bought menu rows and rebuild the drawer.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.billing.BillingHandler;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.service.PurchaseHandlerIntentService;
import com.zalneren.callsautoresponder.service.UpdateResultReceiver;
import com.zalneren.callsautoresponder.service.UpdateService;
import com.zalneren.marketlib.BillingUpdatesListener;
import com.zalneren.marketlib.Purchase;
import com.zalneren.marketlib.PurchasesResult;
import com.zalneren.marketlib.SkuDetails;
import com.zalneren.web.keywordsmsautoreply.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.MenuSimpleArrayAdapter;

import app.db.DbHandler;
import app.db.MenuTable;

import app.dialog.AlertDialogFragment;
import app.dialog.ProgressDialogFragment;

import app.listeners.DialogClickListener;

import logging.Logger;

import app.billing.model.AppConfig;
import app.billing.model.KeywordBillingData;
import app.billing.model.MenuData;
import app.billing.model.SettingsHandler;

import app.util.FileUtils;
import app.util.InviteTracker;
import app.util.LocaleHelper;

/**
 * Implements OnConnectionFailedListener so it can be passed to enableAutoManage in checkInvites.
 * Implements DialogClickListener so every AlertDialogFragment given setListener(this) reports its
 * button clicks back here by numeric dialog id.
 */
public abstract class BaseActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, DialogClickListener {

	/**
	 * Base permission set that checkPermissions uses when AppConfig.hasKeywords is false; unlike
	 * PERMISSIONS_WAP_CONTACTS it also covers phone state, call log and both storage permissions.
	 */
	protected static String[] PERMISSIONS_FULL = { 
		Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_SMS,
		Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, };

	/**
	 * These protected static arrays can be passed by subclasses as the extra permissions argument
	 * of checkPermissions, which merges them into its list and drops duplicates.
	 */
	protected static String[] PERMISSIONS_CALL = { 
		Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
		Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
	};

	protected static String[] PERMISSIONS_SMS_CONTACTS = { 
		Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS };
	
	protected static String[] PERMISSIONS_CONTACTS = { 
			Manifest.permission.READ_CONTACTS };

	/**
	 * Base permission set that checkPermissions uses when AppConfig.hasKeywords is true.
	 */
	protected static String[] PERMISSIONS_WAP_CONTACTS = { 
		Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_SMS,
		Manifest.permission.READ_CONTACTS };

	protected static String[] PERMISSIONS_SEND_SMS = {Manifest.permission.SEND_SMS};

	
	/**
	 * Added by checkPermissions only when the message table already holds messages of type 2. Its
	 * SEND_SMS and READ_PHONE_STATE entries are skipped by the merge when the base set already
	 * contains them.
	 */
	protected static String[] PERMISSIONS_STORAGE = {
		Manifest.permission.SEND_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE, };

	protected static String[] PERMISSIONS_EXTENDED = { Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_WAP_PUSH,
		Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG };

	protected static String[] PERMISSIONS_CALL_SMS = { 
		Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
		Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};
	
	protected static String[] PERMISSIONS_CONTACTS_STORAGE = { 
		
		Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Parallel arrays loaded from resources at the end of initToolBar. showHelpMenu indexes all
	 * three with the clicked position of help_sub_menu, so the resource arrays must have the same
	 * length and order. They stay null until initToolBar runs, which makes showHelperSubmenu
	 * return false.
	 */
	protected  String helpSubMenuTitles[];
    protected  String helpSubMenuLinks[];
    protected  String helpTypes[];


	/**
	 * Created in initBillingManager only after onCreateContent returns true, and destroyed and
	 * nulled in onDestroy. launchPurchase checks it for null.
	 */
	protected BillingHandler billingHandler;
	protected BillingListener billingListener;
	/**
	 * Same DAO that appGlobals.getKeywordDao() returns, fetched once in onCreate. It is used to
	 * look up menu rows by feature and to change their visibility.
	 */
	protected MenuTable billingData;
	protected DrawerLayout drawerLayout;
	protected ExpandableListView leftDrawerList;
	protected MenuSimpleArrayAdapter menuAdapter;

	/**
	 * Set to true at the start of onCreate, before the subclass content is built; nothing in this
	 * class resets it.
	 */
	protected boolean initialized;
    
	/**
	 * appContext and activity both refer to this activity and are set at the start of onCreate.
	 * activity is nulled in onDestroy, so code that runs after that and uses it sees null.
	 */
	protected Context appContext;
	protected AppCompatActivity activity;
	protected DbHandler appGlobals;
	protected FirebaseAnalytics analytics;
	protected InputMethodManager inputMethodManager;
	/**
	 * Main-thread Handler created in onCreate and nulled in onDestroy. onInvitesSent checks it for
	 * null before posting its delayed snackbars.
	 */
	protected Handler handler;
	/**
	 * SettingsHandler singleton. Flags kept here include user_login, kw_dashboard_open,
	 * show_new_in_version and show_snackbar_string; the last acts as a one-shot message that the
	 * next onResume shows and then clears.
	 */
	protected SettingsHandler preferences;
	protected View rootView;
	/**
	 * Only one tooltip is tracked: showTooltip dismisses any tooltip still showing before
	 * replacing it, and onPause dismisses it.
	 */
	protected PopupWindow popupWindow;

	protected ImageView turnDeleteButton;
	protected ImageView goHomeButton;
	protected View deleteButtonsView;
	protected Button deleteButton;
	protected Button cancelButton;
	protected Button selectAllButton;
	protected Button unselectAllButton;

	/**
	 * Changed only through turnDeleteMode, which ignores calls that keep the same value, so
	 * onDeleteModeChanged fires once per real switch.
	 */
	protected boolean deleteModeOn;
	/**
	 * Created in initDeleteButtons and nulled in onDestroy. It holds no duplicates because
	 * select-all checks contains before adding.
	 */
	protected ArrayList<Long> selectedIds;

	/**
	 * Single progress-dialog slot shared by showProgress, showProgressWithCancel and
	 * showLoadingProgress. Each shows a dialog only when the slot is empty, so a second request
	 * while one is up is ignored until dismissProgress clears it.
	 */
	protected ProgressDialogFragment progressDialog;
	protected ActionBar actionBar;
	protected ActionBarDrawerToggle drawerToggle;
	/**
	 * Set true when onStop hides a live progress dialog and false when a dialog is shown or
	 * dismissed through the helpers; onStart uses it to show the dialog again when the activity
	 * returns.
	 */
	private boolean progressShown = false;
	
	/**
	 * Filled by showFinishBillingDialog with the feature and outcome of the last finished
	 * purchase; pendingIndex is reset to -1 there.
	 */
	protected String pendingFeature = null;
	protected boolean pendingSuccess = false;
	protected int pendingIndex = 0;
	/**
	 * Last dynamic menu list read by handlePurchase.
	 */
	ArrayList<MenuData> billingItems;
	/**
	 * Registered in a field initializer so registration happens while the activity is being
	 * constructed, before it is started, as the activity-result API requires. openSettings
	 * launches the settings screen through it.
	 */
	ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult o) {
					o.getResultCode();
				}
			});
	
	/**
	 * True only when GoogleApiAvailability reports SUCCESS. Any other status gives false,
	 * including ones the user could resolve.
	 */
	protected boolean isPlayServicesAvailable() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		boolean isAvailible = (result == ConnectionResult.SUCCESS);
		Logger.info("BaseActivity", "isGooglePlayServicesAvailable isAvailable=" + isAvailible);
		return isAvailible;
	}

	/**
	 * The error dialog is shown only for statuses the user can resolve. When services are
	 * available, or the error can't be resolved, nothing is shown.
	 */
	protected void acquireGooglePlayServices() {
		Logger.info("BaseActivity", "acquireGooglePlayServices");
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (googleAPI.isUserResolvableError(result)) {
			showPlayServicesError(result);
		}
	}

	/**
	 * The dialog is created with request code 1002, which onActivityResult handles first: a non-OK
	 * result asks the library to make services available, and an OK result calls
	 * onPermissionGranted. It uses the activity field, so it needs onCreate to have run.
	 */
	protected void showPlayServicesError(int errorCode) {
		Logger.info("BaseActivity", "showGooglePlayServicesAvailabilityErrorDialog");
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		Dialog dialog = googleAPI.getErrorDialog(activity, errorCode, 1002);
		dialog.show();
	}

	/**
	 * Called for the auto-managed client built in checkInvites; the failure is only logged.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (Logger.enabled) {
			Logger.debug("BaseActivity", "onConnectionFailed : result=" + result);
		}
	}

    
	/**
	 * Copies the app database file to autoresponses.db in the app storage directory on a
	 * background thread. onPreExecute and onPostExecute run on the main thread and bracket the
	 * copy with the shared progress dialog and a snackbar that reports the result.
	 */
	private class CopyDatabaseTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				File deviceDBFile = new File(CallsAutoresponderApplication.getDbFilePath(BaseActivity.this));

				Logger.debug("BaseActivity", "deviceDBFile path=" + deviceDBFile.getPath() + " =" + deviceDBFile.length());

				// open the output directory
				File outputDirectory = FileUtils.getAppStorageDir("db", -1);

				Logger.debug("BaseActivity", "output directory path=" + outputDirectory.getPath().toString());

				File sdCardDBFile = new File(outputDirectory, File.separator + "autoresponses.db");

				Logger.debug("BaseActivity", "sdCardDBFile=" + sdCardDBFile.getPath().toString());

				// Creates the output directory when it is missing; the same check runs again after
				// an old copy is deleted.
				if (!sdCardDBFile.getParentFile().exists()) {
					boolean isOk = sdCardDBFile.getParentFile().mkdirs();
					Logger.debug("BaseActivity", "directory " + outputDirectory.toString() + " directory was created "
							+ isOk);
				}

				// An old copy is deleted and createNewFile then makes an empty file. Its return
				// value is only logged, because the FileOutputStream below opens or creates the
				// file either way.
				if (sdCardDBFile.exists()) {
					boolean isOk = sdCardDBFile.delete();
					Logger.debug("BaseActivity", "delete old db file " + isOk);
				}

				if (!sdCardDBFile.getParentFile().exists()) {
					boolean isOk = sdCardDBFile.getParentFile().mkdirs();
					Logger.debug("BaseActivity", "create parent directory " + isOk);
				}
				boolean isNewFileCreated = sdCardDBFile.createNewFile();
				Logger.debug("BaseActivity", "createNewFile " + isNewFileCreated);
				// Copy the device db into the new file
				fis = new FileInputStream(deviceDBFile);
				fos = new FileOutputStream(sdCardDBFile);

				byte[] buffer = new byte[1256];

				int bytesRead = -1;
				// read returns -1 at end of file. Only bytesRead bytes are written each pass, so
				// the last, partly filled buffer adds no stale bytes from the previous read.
				while ((bytesRead = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
					Logger.debug("BaseActivity", "write " + bytesRead + " bytes");
				}
				fos.flush();
				// success becomes true only after every chunk is written and flushed; any earlier
				// exception leaves it false.
				success = true;
			} catch (Exception e) {
				Logger.error("BaseActivity", "copyApplicationDBToSDCard() - Database file copy to SD card failed.", e);
				success = false;
			} finally {
				// Close the streams
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e3) {
						Logger.error("BaseActivity", "Catched Exception", e3);
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e4) {
						Logger.error("BaseActivity", "Catched Exception", e4);

					}
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clears the progress dialog shown in onPreExecute before reporting. A duration of 0
			// equals Snackbar.LENGTH_LONG.
			dismissProgress();
			if (result) {
				showSnackbar("Database was copied to SD card root directory", 0);

			} else {
				showSnackbar("Database wasn't copied to SD card root directory", 0);
			}
		}

		@Override
		protected void onPreExecute() {
			// Uses the shared progress slot; if another progress dialog is already up, none is
			// added and onPostExecute dismisses that one instead.
			showProgress(0, R.string.please_wait_title);
		}
	}

	/**
	 * Anchored to android.R.id.content, so it works on any screen that has set a content view.
	 */
	private void showSnackbar(String message, int duration) {
		Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, duration);
		snackbar.show();
	}
	/**
	 * Does nothing until initToolBar has found the go_home view in the toolbar.
	 */
	protected void setHomeButtonBackground(int resId) {
		if (goHomeButton!=null) {
			goHomeButton.setBackgroundResource(resId);
		}
	}

	/**
	 * Shows progress, then waits for UpdateService to deliver a result to the callback; both
	 * outcomes dismiss progress first. true leads to showUpdateDialog, false to an info dialog
	 * with id 102, and an error to one with id 101. These two info dialogs get no listener, so
	 * their clicks never reach doPositiveClick.
	 */
	protected void checkForUpdate() {
		showProgress(0, R.string.looking_for_update);
		UpdateService.requestUpdateCheck(appContext, new UpdateResultReceiver.UpdateCallback() {
			@Override
			public void onResult(Boolean update) {
				dismissProgress();
				if (update) {
					// ask user to run update
					showUpdateDialog();
				} else {
					// inform user about absence of new updates
					AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithPositive(102, R.string.info_title,
							R.string.application_upgrade_not_found, R.string.btn_ok);
					f.show(getSupportFragmentManager(), "alertdialog");
				}
			}

			@Override
			public void onError() {
				// inform user about update failure
				dismissProgress();
				AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithPositive(101, R.string.info_title,
						R.string.search_for_upgrade_failed_desc, R.string.btn_ok);
				f.show(getSupportFragmentManager(), "alertdialog");
			}
		});
	}
	/**
	 * Starts an in-app purchase for the menu row's sku with type inapp. It does nothing when
	 * billing isn't set up or the row is null, for example when findBillingItem found no match.
	 */
	protected void launchPurchase(MenuData menu) {

		Logger.debug("BaseActivity", "Launching purchase. mBillingManager=" + billingHandler + " this=" + this);
		if (billingHandler != null && menu != null) {
			billingHandler.initiatePurchaseFlow(menu.getSku(), "inapp");
		}
	}
	/**
	 * Builds a client auto-managed by this activity, so it connects and disconnects with the
	 * activity lifecycle, and asks for a pending invitation without launching the deep link
	 * automatically (false). On success the deep link's referral data is logged, and the
	 * invitation intent is started only when it carries a non-empty invitation id.
	 */
	protected void checkInvites() {
		if (Logger.enabled) {
			Logger.debug("BaseActivity", "checkInvites");
		}
		GoogleApiClient appInviteApi = new GoogleApiClient.Builder(this).addApi(AppInvite.API).enableAutoManage(this, this).build();
		AppInvite.AppInviteApi.getInvitation(appInviteApi, this, false).setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
			@Override
			public void onResult(AppInviteInvitationResult result) {
				if (Logger.enabled) {
					Logger.debug("BaseActivity", "getInvitation:onResult:" + result.getStatus());
				}
				if (result.getStatus().isSuccess()) {
					if (Logger.enabled) {
						Logger.debug("BaseActivity", "isSuccess");
					}
					// Extract information from the intent
					Intent intent = result.getInvitationIntent();
					if (Logger.enabled) {
						Logger.debug("BaseActivity", "intent=" + intent);
					}
					String deepLink = AppInviteReferral.getDeepLink(intent);
					if (Logger.enabled) {
						Logger.debug("BaseActivity", "deepLink=" + deepLink);
					}
					if (!TextUtils.isEmpty(deepLink)) {
						logReferrerInfo(deepLink);
					}
					String invitationId = AppInviteReferral.getInvitationId(intent);
					if (Logger.enabled) {
						Logger.debug("BaseActivity", "invitationId=" + invitationId);
					}
					// The extra is added before the id check, so it only has an effect when the
					// intent is actually started below.
					intent.putExtra("new_installation", true);

					if (Logger.enabled) {
						Logger.debug("BaseActivity",
								"getInvitation:onResult: deepLink=" + deepLink + " invitationId=" + invitationId);
					}
					if (!TextUtils.isEmpty(invitationId)) {
						startActivity(intent);
					}
				}
			}
		});
	}
	/**
	 * Decodes the deep link once as UTF-8 and logs its utm_source, utm_medium and utm_term values.
	 * If decoding throws, the raw link is parsed instead, and a missing parameter is logged as
	 * null.
	 */
	private void logReferrerInfo(String deepLink) {
		try {
			deepLink = URLDecoder.decode(deepLink, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error("BaseActivity", "DeepLink decode UnsupportedEncodingException:" + e.getMessage());
		}
		Uri uri = Uri.parse(deepLink);
		Logger.debug("BaseActivity", "getReffererInfo utm_source=" + uri.getQueryParameter("utm_source") + " utm_medium="
				+ uri.getQueryParameter("utm_medium") + " utm_term=" + uri.getQueryParameter("utm_term"));
	}
	/**
	 * Opens the main screen and finishes this one. Returning true tells onOptionsItemSelected that
	 * the home item was handled.
	 */
	protected boolean onHomeSelected() {
			CallsAutoresponderApplication.openMainScreen(appContext, false);
			finish();
			return true;
		}
	/**
	 * Maps category, action and label onto a select_content analytics event as content_type,
	 * item_id and item_name. Nothing is logged when analytics is null.
	 */
	protected void sendTrackEvent(String category, String action, String label, int value) {
  	      if (analytics != null) {
  	    	Logger.debug("BaseActivity", "sendTrackEvent category=" + category+" action="+action+" label="+label);

  	        Bundle params = new Bundle();
			params.putString("item_id", action);
			params.putString("item_name", label);
			params.putString("content_type", category);
  	        analytics.logEvent("select_content", params);
  	      }
  	    }
	/**
	 * Shorthand for sendTrackEvent with a value of 1.
	 */
	protected void sendEvent(String category, String action, String label) {
		sendTrackEvent(category, action, label, 1);
	}
	/**
	 * Without WRITE_EXTERNAL_STORAGE it requests that permission with code 22 and returns. After a
	 * full grant, onRequestPermissionsResult calls this method again 200 ms later, and the copy
	 * task starts then.
	 */
	protected void copyDatabaseToSdCard() {
		if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 22);
		} else {
			new CopyDatabaseTask().execute();
		}
	}
	/**
	 * Compares the two Class objects through their toString forms; true when the configured main
	 * activity class is the default one.
	 */
	protected boolean isDefaultLanguage() {
		if (CallsAutoresponderApplication.getMainActivityClass(appContext).toString()
				.equals(CallsAutoresponderApplication.getDefaultActivityClass(appContext).toString())) {
			return true;
		}
		return false;
	}
	/**
	 * The dismiss allows state loss, so it also works after onSaveInstanceState. Clearing the slot
	 * and progressShown lets the next show request create a fresh dialog and stops onStart from
	 * showing this one again.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismissAllowingStateLoss();
			progressDialog = null;
			progressShown = false;
		}
	}
	/**
	 * The positive click comes back to doPositiveClick with id 85; this class has no case for it,
	 * so handling it is left to subclasses that override doPositiveClick.
	 */
	protected void showBatteryOptimizationDialog() {
		AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(85, R.string.info_title,
				R.string.ignore_buttery_optimization_missing, R.string.btn_ok, 0);
		f.setListener(this);
		f.show(getSupportFragmentManager(), "alertdialog");
	}
	/**
	 * An empty feature means no dialog and no pending state. Otherwise the pending fields are
	 * recorded, the title is chosen by outcome, the message comes from AppConfig for that feature
	 * and outcome, and the dialog reports back with id 33.
	 */
	protected void showFinishBillingDialog(String appFeature, boolean isSucess) {
		Logger.debug("BaseActivity", "showFinishInAppBillingDialog appFeature=" + appFeature + " isSucess=" + isSucess);
		if (TextUtils.isEmpty(appFeature)) {
			return;
		}
		pendingFeature = appFeature;
		pendingSuccess = isSucess;
		pendingIndex = -1;
		int titleId = isSucess ? R.string.info_title : R.string.warning;
		int msgId = AppConfig.getBillingMessageId(appFeature, isSucess);
		AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(33, titleId, msgId, R.string.btn_ok, 0);
		f.setListener(this);
		f.show(getSupportFragmentManager(), "alertdialog");
	}
	/**
	 * Items come from help_sub_menu, and the clicked index selects the type and link from the
	 * parallel arrays. A type of screen opens an activity by class name; any other type treats the
	 * link as a URL for ACTION_VIEW. For URL entries, index 1 is tracked as help_faq and every
	 * other index as help_video.
	 */
	protected void showHelpMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_help);
		builder.setItems(R.array.help_sub_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				Logger.debug("BaseActivity", "SHOW_HELP_DLG onClick which=" + which);
				if ("screen".equals(helpTypes[which])) {
					openActivityByName(helpSubMenuLinks[which]);
					sendEvent("help_action", "help_quick_start", "open");
				} else {
					String helpLink = helpSubMenuLinks[which];
					try {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpLink));
						startActivity(myIntent);
					} catch (ActivityNotFoundException e) {
						Logger.error("BaseActivity", "btn_visit_web.onClick ActivityNotFoundException=" + e.getMessage(), e);
					}
					String label = (which == 1) ? "help_faq" : "help_video";
					sendEvent("help_action", label, "open");
				}
				// The list dialog is cancelled after every choice, including when no activity
				// could open the link.
				if (dialog!=null) {
					dialog.cancel();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    /**
     * Returns true only when the help arrays are loaded and the name equals the menu_help text. In
     * that case it also closes the drawer, so drawerLayout must exist there.
     */
    protected boolean showHelperSubmenu(String name) {
  	  if (helpSubMenuTitles!=null && helpSubMenuTitles.length > 0) {
      	if (name!=null &&name.equals(getResources().getString(R.string.menu_help))) {
  				showHelpMenu();
  				drawerLayout.closeDrawer(leftDrawerList);
  				if (Logger.enabled) {
		  			  Logger.debug("BaseActivity", "showHelperSubmenu TRUE");
		  		  }
		  		  return true;
              }
  	  }
  		  Logger.debug("BaseActivity", "showHelperSubmenu FALSE");
      	return false;
      }
	/**
	 * When login is configured and the user isn't logged in, it shows dialog 78. Its positive
	 * button sets kw_dashboard_open and starts sign-in, and after a successful login
	 * onLoginSuccess opens the dashboard through openDashboardIfPending. Otherwise the dashboard
	 * opens directly, with -1 meaning no snackbar text.
	 */
	protected void openKeywordDashboardOrLogin() {
		boolean userLogin = preferences.getBoolean("user_login", false);
		if (AppConfig.hasLogin(appContext) && !userLogin) {
			AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNeutral(78, R.string.fb_pls_login_title,
					R.string.fb_pls_login_message, R.string.btn_ok, R.string.btn_cancel, 0);
			f.setListener(this);
			f.show(getSupportFragmentManager(), "alertdialog");
			return;
		}
		openKeywordDashboard(-1);
	}
	/**
	 * One-button dialog whose button reads Close; the caller's id is what doPositiveClick
	 * receives.
	 */
	protected void showCloseDialog(int id, int titleId, int messageId) {
		AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(id, titleId, messageId, R.string.btn_close, 0);
		f.setListener(this);
		f.show(getSupportFragmentManager(), "alertdialog");
	}
	/**
	 * Dialog with no title (0). The third argument fills the button-label slot.
	 */
	protected void showOkDialog(int id, int messageId, int msgTitle) {
		AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(id, 0, messageId, msgTitle, 0);
		f.setListener(this);
		f.show(getSupportFragmentManager(), "alertdialog");
	}
	/**
	 * One-shot. Whenever the flag was set it is cleared, and true is returned even when no message
	 * matches the stored version code, so callers know the check used up the flag. The dialog
	 * reports back with id 66.
	 */
	protected boolean showNewInVersionDialogIfNeeded() {
		boolean needShow = preferences.getBoolean("show_new_in_version", false);
		if (Logger.enabled) {
			Logger.debug("BaseActivity", "showNewInVersionDlgIfNeed needShow=" + needShow);
		}
		if (needShow) {
			String mes = getNewInVersionString();
			if (!TextUtils.isEmpty(mes)) {
				AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithMessageNegative(66, R.string.info_title, mes,
						R.string.btn_close, 0);
				f.setListener(this);
				f.show(this.getSupportFragmentManager(), "newinversion");
			}
			preferences.saveBoolean("show_new_in_version", false, true);
			return true;
		}
		return false;
	}
	/**
	 * Linear search of new_version for ver_code, returning the message at the same index of
	 * new_version_message. For example, if new_version is {50, 51} and ver_code is 51, the second
	 * message is returned. A missing ver_code (-1) or no match gives null. The message array must
	 * be at least as long as the code array.
	 */
	private String getNewInVersionString() {
		int versionCode = preferences.getInt("ver_code", -1);
		Logger.debug("BaseActivity", "getNewInVersionString versionCode=" + versionCode);
		int[] versionCodes = getResources().getIntArray(R.array.new_version);
		String[] versionMessages = getResources().getStringArray(R.array.new_version_message);
		for (int i = 0; i < versionCodes.length; i++) {
			if (versionCodes[i] == versionCode) {
				Logger.debug("BaseActivity", "getNewInVersionString versionCode message =" + versionMessages[i]);
				return versionMessages[i];
			}
		}
		return null;
	}
	/**
	 * Informs the user that the item is already owned; the dialog reports back with id 88.
	 */
	protected void showOwnedDialog() {
		Logger.debug("BaseActivity", "showOnlyOwenedDialog");
		AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(88, R.string.info_title,
				R.string.inapp_only_owened, R.string.btn_ok, 0);
		f.setListener(this);
		f.show(this.getSupportFragmentManager(), "billing_owened_alertdialog");
	}
	/**
	 * Adds the fragment in a transaction committed with state loss allowed, so it can run after
	 * the state is saved, unlike showProgress, which uses show. It uses its own fragment tag but
	 * shares the same progress slot.
	 */
	protected void showLoadingProgress(int style, int messageId) {
		  if (progressDialog == null) {
			  progressDialog = ProgressDialogFragment.newInstance(style, R.string.please_wait_title, messageId, false);
			  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			  ft.add(progressDialog, "progressbar_fragment_loading");
			  ft.commitAllowingStateLoss();
			  progressShown = false;
		  }
	   }
	/**
	 * Looks up the delete bar again on each call; either view may be missing on screens without
	 * delete controls.
	 */
	protected void hideDeleteButtons() {
		deleteButtonsView = findViewById(R.id.delete_buttons_view);
	    if (deleteButtonsView!=null) {
	    	deleteButtonsView.setVisibility(View.GONE);
	    }
	    if (turnDeleteButton!=null) {
	    	turnDeleteButton.setVisibility(View.GONE);
	    }
	  }
	/**
	 * Non-cancellable progress dialog with the please-wait title; it is ignored while another
	 * progress dialog occupies the slot.
	 */
	protected void showProgress(int style, int messageId) {
		if (progressDialog == null) {
			FragmentManager fm = getSupportFragmentManager();
			progressDialog = ProgressDialogFragment.newInstance(style, R.string.please_wait_title, messageId, false);
			progressDialog.show(fm, "progressbar_fragment");
			progressShown = false;
		}
	}
	/**
	 * Same as showProgress except that isCancellable decides whether the user can dismiss the
	 * dialog.
	 */
	protected void showProgressWithCancel(int style, int messageId, boolean isCancellable) {
		if (progressDialog == null) {
			FragmentManager fm = getSupportFragmentManager();
			progressDialog = ProgressDialogFragment.newInstance(style, R.string.please_wait_title, messageId, isCancellable);
			progressDialog.show(fm, "progressbar_fragment");
			progressShown = false;
		}
	}
	/**
	 * Keeps invitation ids from all sessions in the sent.invite string set, so resending to the
	 * same id doesn't raise the count. From 5 distinct ids on, ads are removed, the remove-ads and
	 * invite rows are hidden, a reward may be granted and the drawer is rebuilt; below 5 the user
	 * sees a progress message. For example, 3 stored ids plus 3 new ones with one repeat gives 5
	 * and takes the reward branch.
	 */
	protected void onInvitesSent(String[] invitationIds) {
		if ((invitationIds == null) || (invitationIds.length == 0)) {
			if (Logger.enabled) {
				Logger.debug("BaseActivity", "Sending 0 invitation. return.");
			}
			return;
		}

		Set<String> alreadyInvited = preferences.getStringSet("sent.invite", new HashSet<String>());
		alreadyInvited.addAll(Arrays.asList(invitationIds));

		int count = alreadyInvited.size();
		if (Logger.enabled) {
			Logger.debug("BaseActivity", "Sent " + count + " invitation.");
		}

		preferences.saveStringSet("sent.invite", alreadyInvited, true);

		if (count >= 5) {
			if (Logger.enabled) {
				Logger.debug("BaseActivity", "Sent " + count + " invitation. Remove Ads.");
			}
			// Sets the ads-removed flag first, before the menu rows are hidden, so the flag is set
			// even when a row is missing.
			AppConfig.setAdsRemoved(appContext, true);

			MenuData removeAds = billingData.getMenuByFeature("remove.ads");
			if (removeAds != null) {
				billingData.setMenuVisible(removeAds.getRecordId(), false);
				AppConfig.updateUiConst(appContext, removeAds.getAppFeature(), true);
			}
			MenuData sentInviteMenu = billingData.getMenuByFeature("sent.invite");
			if (sentInviteMenu != null) {
				billingData.setMenuVisible(sentInviteMenu.getRecordId(), false);
			}
			// The reward and its events are given only when keywords are enabled; the ads and menu
			// changes above apply either way.
			if (AppConfig.hasKeywords(appContext)) {
				InviteTracker.grantReward(appContext);
				sendEvent("invite_action", "invite_send", "enough");
				sendEvent("rewards_action", "add_sender_kw", "sucess");
			}
			initDynamicMenu();
			if (handler != null) {
				// Shown after 5 seconds and also saved in show_snackbar_string, so the next
				// onResume shows it once more and then clears it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Snackbar.make(findViewById(android.R.id.content), R.string.invite_sent_max_count, 0).show();
					}
				}, 5000L);
			}
			preferences.saveString("show_snackbar_string", getString(R.string.invite_sent_max_count), true);
		} else {
			if (handler != null) {
				// The literal %s in invite_sent_less is replaced with the count; with 3 distinct
				// ids the text shows 3.
				final String msg = getResources().getString(R.string.invite_sent_less).replace("%s", String.valueOf(count));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showSnackbar(msg, 0);
					}
				}, 5000L);
				// In this branch, saving the message and sending the event are inside the handler
				// null check, so nothing is recorded when handler is null.
				preferences.saveString("show_snackbar_string", msg, true);
				sendEvent("invite_action", "invite_send", "count_" + count);
			}
		}
	}
	/**
	 * Subclasses override this to supply the ids of all selectable items. With this base version
	 * select-all returns early.
	 */
	protected ArrayList<Long> getSelectedIds() {
	    return null;
	  }
	/**
	 * Looks up the delete bar views and wires their clicks. It needs turnDeleteButton already
	 * found by initToolBar and all five views present in the layout, since none of them is
	 * null-checked here. It starts with the bar hidden and the turn-on button visible.
	 */
	protected void initDeleteButtons() {
		selectedIds = new ArrayList<Long>();
		deleteButtonsView = findViewById(R.id.delete_buttons_view);
		deleteButton = findViewById(R.id.delete_btn);
		cancelButton = findViewById(R.id.cancel_btn);
		selectAllButton = findViewById(R.id.select_all_btn);
		unselectAllButton = findViewById(R.id.unselect_all_btn);

		// hide delete controls
		deleteButtonsView.setVisibility(View.GONE);
		// show turn delete on button
		turnDeleteButton.setVisibility(View.VISIBLE);
		selectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Logger.enabled) {
					Logger.debug("BaseActivity", "selectAllBtn.onClick");
				}

				// Merges every selectable id into selectedIds without adding duplicates, then lets
				// the subclass redraw the checkboxes.
				ArrayList<Long> ids = getSelectedIds();
				if ((ids == null) || (ids.size() == 0)) {
					return;
				}

				if (selectedIds == null) {
					return;
				}

				for (Long id : ids) {
					if (!selectedIds.contains(id)) {
						selectedIds.add(id);
					}
				}
				refreshSelection();
			}
		});

		unselectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Logger.enabled) {
					Logger.debug("BaseActivity", "unselectAllBtn.onClick");
				}
				// Clears the selection but stays in delete mode.
				selectedIds.clear();
				refreshSelection();
			}
		});

		turnDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Logger.enabled) {
					Logger.debug("BaseActivity", "turnDeleteOnBtn.onClick");
				}
				// Enters delete mode, which shows the bar and calls onDeleteModeChanged.
				turnDeleteMode(true);
				refreshSelection();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Logger.enabled) {
					Logger.debug("BaseActivity", "cancelBtn.onClick");
				}

				// Drops the selection and leaves delete mode.
				selectedIds.clear();
				turnDeleteMode(false);
				refreshSelection();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Logger.enabled) {
					Logger.debug("BaseActivity", "deleteBtn.onClick");
				}

				// if there are no selected ids just hide buttons
				if (selectedIds.isEmpty()) {
					turnDeleteMode(false);
				} else {
					if (canDeleteSelected()) {
						// clear after deletion
						selectedIds.clear();
						turnDeleteMode(false);
					}
				}
				refreshSelection();
			}

		});

	}
	/**
	 * Rebuilds the drawer adapter from the visible menu rows on every call; callers run it after
	 * changing menu visibility or login state. It does nothing before initToolBar has found
	 * left_drawer.
	 */
	protected void initDynamicMenu() {
		Logger.debug("BaseActivity", "initDynamicMenu");
	    if (leftDrawerList == null) {
	      return;
	    }
	    ArrayList<MenuData> data = appGlobals.getKeywordDao().getVisibleMenus();
	    
	    menuAdapter = new MenuSimpleArrayAdapter(this, data.toArray(new MenuData[data.size()]));
	    
	    leftDrawerList.setAdapter(menuAdapter);
	    leftDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	      public boolean onGroupClick(ExpandableListView parent, View view, int index, long childIndex)  {
	        MenuData menuData = (MenuData) menuAdapter.getGroup(index);
	        // Returning false for rows with submenus lets the list expand them; other rows are
	        // handled and consume the click.
	        if (menuData.hasSubMenus()) {
	          return false;
	        }
	        onDrawerItemClick(menuData);
        return true;
	      }
	      
	    });
	    leftDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	      public boolean  onChildClick(ExpandableListView parent, View view, int groupPosition, int childIndex, long childInex) {
	        MenuData dataItem = (MenuData)menuAdapter.getChild(groupPosition, childIndex);
	        onDrawerItemClick(dataItem);
	        return true;
	      }
	      
	    });
	  }
	/**
	 * Inflates the popup, replaces any tooltip still showing, and places a full-width window just
	 * below rootView at y = screen top + height + 2. With a scrollView, y is made relative to that
	 * view's screen top: rootView at 300 with height 100 and scrollView at 80 gives 402 - 80 =
	 * 322. x is always 0.
	 */
	protected void showTooltip(View rootView, int messageId, View scrollView) {
		   LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		   View popupView = inflater.inflate(R.layout.popup, null, false);

		   final TextView tooltipText = popupView.findViewById(R.id.tooltip_text);
		   ImageView closeButton = popupView.findViewById(R.id.close_window);

		   if (popupWindow != null) {
				   if (popupWindow.isShowing()) {
						   popupWindow.dismiss();
				   }
		   }

		   popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		   tooltipText.setText(messageId);

		   closeButton.setOnClickListener(new View.OnClickListener() {
				   @Override
						public void onClick(View arg0) {
						   popupWindow.dismiss();
						}
		   });

		   int[] location = new int[2];

		   rootView.getLocationOnScreen(location);

		   int y = location[1] + rootView.getHeight() + 2;

		   if (scrollView != null) {
				   int[] scrollLocation = new int[2];
				   scrollView.getLocationOnScreen(scrollLocation);
				   y = y - scrollLocation[1];
		   }

		   popupWindow.setTouchable(true);
		   popupWindow.setFocusable(false);
		   popupWindow.setOutsideTouchable(true);
		   popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		   // Set together with setOutsideTouchable, which on older platform versions only takes
		   // effect when the popup has a background.
		   popupWindow.setBackgroundDrawable(new BitmapDrawable());
		   popupWindow.setTouchInterceptor(new View.OnTouchListener() {
				   @SuppressLint("ClickableViewAccessibility")
				   @Override
						public boolean onTouch(View v, MotionEvent event) {
						   // Any touch-down the interceptor sees dismisses the tooltip, and every
						   // event is reported as consumed.
						   if(event.getAction() == MotionEvent.ACTION_DOWN){
								   popupWindow.dismiss();
								}
						   return true;
						}
			   });

		   popupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 0, y);
	    }
	protected void showTooltipDefault(View rootView, int messageId) {
		showTooltip(rootView, messageId, null);
	}
	/**
	 * need_update is cleared as soon as the dialog is shown, so choosing Later does not bring it
	 * back. The dialog reports back with id 41, which is left to subclasses.
	 */
	protected void showUpdateDialog() {
		AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(41, R.string.update_dialog_title,
				R.string.update_dialog_main_message, R.string.btn_update, R.string.btn_later);
		f.setListener(this);
		f.show(getSupportFragmentManager(), "alertdialog");
		preferences.saveBoolean("need_update", false, true);
	}
	/**
	 * Private overload that always shows the home button.
	 */
	private void initToolBar (int titleId, String title, int backgroundId, boolean deleteMode) {
		initToolBar(titleId, title, backgroundId, deleteMode, true);
	}
	
	/**
	 * Does nothing when the layout has no toolbar, so it must run after the content view is set.
	 * Otherwise it installs the toolbar as the action bar, applies the title, sets up the drawer
	 * toggle when a drawer exists, then the home button, delete controls, drawer menu and help
	 * arrays, in that order.
	 */
	protected void initToolBar (int titleId, String title, int backgroundId, boolean deleteMode, boolean showHome) {
		Logger.debug("BaseActivity", "initToolBar");

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar!=null) {
			
		
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		
		// Title and background ids are applied only when positive; initToolBarWithTitle passes -1
		// for no title id.
		if (titleId > 0) {
			// A non-empty string title is set after the resource title, so it wins when both are
			// given.
			actionBar.setTitle(titleId);
		}
		if (!TextUtils.isEmpty(title)) {
			actionBar.setTitle(title);
		}
		        // Only an icon already present on the toolbar at this point is tinted white.
		        Drawable drawable = toolbar.getNavigationIcon();
	     if (drawable != null) {
	        drawable.setTint(getResources().getColor(R.color.white));
	   }
		
		 drawerLayout = findViewById(R.id.drawer_layout);
		 leftDrawerList = findViewById(R.id.left_drawer);
	    // Without drawer_layout in the layout, no toggle is made and the home-as-up indicator is
	    // left unchanged.
	    if (drawerLayout!=null) {
	    
	        // Set the drawer toggle as the DrawerListener
	        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		    drawerLayout.setDrawerListener(drawerToggle);
		  
		    actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setHomeButtonEnabled(true);
		    actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
			}
		
		  // showHome false hides the button. backgroundId is applied only when positive, so 0 or
		  // -1 keep the layout's background.
		  goHomeButton = toolbar.findViewById(R.id.go_home);
		  if (goHomeButton!=null) {
		    	if (!showHome) {
		    		goHomeButton.setVisibility(View.GONE);
		    	}
		        if (backgroundId > 0) {
		    	 goHomeButton.setBackgroundResource(backgroundId);
		        }
		    goHomeButton.setOnClickListener(new HomeClickListener());
		  }

		  
		  // Found before initDeleteButtons runs, because that method shows this button and sets
		  // its click listener without a null check.
		  turnDeleteButton = toolbar.findViewById(R.id.turn_delete_on);
	  
      if(deleteMode) {
			initDeleteButtons();
		} else {
			hideDeleteButtons();
		}
      initDynamicMenu();
		    
       // Loaded last, so showHelperSubmenu keeps returning false until initToolBar has finished on
       // this screen.
       helpSubMenuTitles = getResources().getStringArray(R.array.help_sub_menu);
        helpSubMenuLinks = getResources().getStringArray(R.array.help_sub_menu_links);
        helpTypes = getResources().getStringArray(R.array.help_type);
		}
	}
	/**
	 * Resource title only; backgroundId and deleteMode pass through unchanged.
	 */
	protected void initToolBarDefault(int titleId, int backgroundId, boolean deleteMode) {
		initToolBar(titleId, null, backgroundId, deleteMode);
	}
	/**
	 * String title only; -1 stops the resource title from being applied.
	 */
	protected void initToolBarWithTitle(String title, int backgroundId, boolean deleteMode) {
		initToolBar(-1, title, backgroundId, deleteMode);
	}
	/**
	 * Needs deleteButtonsView to be non-null, which initDeleteButtons or hideDeleteButtons set
	 * when the layout has the bar.
	 */
	protected void turnDeleteMode(boolean isOn) {
		Logger.debug("BaseActivity", "turnDeleteMode isOn=" + isOn);

		if (deleteModeOn != isOn) {
			deleteModeOn = isOn;
			deleteButtonsView.setVisibility((isOn) ? View.VISIBLE : View.GONE);
			onDeleteModeChanged(isOn);
		}
	}
	/**
	 * Hook for subclasses, called once per real change of delete mode.
	 */
	protected void onDeleteModeChanged(boolean isOn) {
	}
	/**
	 * createBillingListener is a hook, so subclasses can supply their own listener before the
	 * BillingHandler is built with it.
	 */
	protected void initBillingManager() {
		if (Logger.enabled) {
			Logger.info("BaseActivity", "Initialize BillingManager");
		}
		this.billingListener = createBillingListener();
		billingHandler = new BillingHandler(appContext, this, billingListener);
		if (Logger.enabled) {
			Logger.info("BaseActivity", "Initialize BillingManager mBillingManager=" + billingHandler + " this=" + this);
		}
	}
	/**
	 * An empty array gives true, so callers check the length first. A single denied entry makes
	 * the result false.
	 */
	protected boolean isAllPermissionsGranted(int[] grantResults) {
		boolean isAllGranted = true;
		for (int grantResult : grantResults) {
			isAllGranted = isAllGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
		}
		Logger.info("BaseActivity", "isAllPermissionsGranted " + isAllGranted);
		return isAllGranted;
	}
	/**
	 * 34 turns debug logging off, 78 starts sign-in and marks the dashboard as pending, and 94
	 * buys the all-in-one item found by sku among the dynamic menus. Other ids fall to the default
	 * branch and do nothing here.
	 */
	@Override
	public void doPositiveClick(int id, boolean isChecked) {
		Logger.debug("BaseActivity", "doPositiveClick id=" + id);
		switch (id) {
		case 34:
			CallsAutoresponderApplication.turnOffDebugLogs(this, preferences);
			StatusHandlerUtils.turnOffDebug(false, this);
			Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_off, Snackbar.LENGTH_LONG).show();
			break;
		case 78:
			sendEvent("subscription_action", "fb_phone_login", "sucess");
			preferences.saveBoolean("kw_dashboard_open", true, true);
			runFirebaseUIAuth();
			break;
		case 94:
			launchPurchase(findBillingItem(appGlobals.getKeywordDao().getDynamicMenus(), "smsautoreply.all.inone"));
			break;
		default:
			break;
		}
	}
	/**
	 * Only the login prompt (78) reacts to the negative button here, by tracking the cancel.
	 */
	@Override
	public void doNegativeClick(int id) {
		Logger.debug("BaseActivity", "doNegativeClick id=" + id);
		switch (id) {
		case 78:
			sendEvent("subscription_action", "fb_phone_login", "cancel");
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the list: the base set chosen by keyword mode, plus PERMISSIONS_STORAGE (and
	 * READ_PHONE_NUMBERS on API 30+) when type-2 messages exist, plus the caller's extras,
	 * skipping duplicates. Only missing ones are requested, with code 10. For example, with
	 * keywords on, no type-2 messages and extras {READ_CALL_LOG}, the five WAP_CONTACTS
	 * permissions plus READ_CALL_LOG are checked.
	 */
	protected boolean checkPermissions(boolean onlyCheck, boolean requestIfMissing, String[] permissions) {
		boolean hasSentSms = appGlobals.getMessageDao().hasMessagesByType(2);
		String[] requiredPermissions = AppConfig.hasKeywords(activity) ? PERMISSIONS_WAP_CONTACTS : PERMISSIONS_FULL;
		ArrayList<String> allPermissions = new ArrayList<String>();
		for (String tmp : requiredPermissions) {
			if (!allPermissions.contains(tmp)) {
				allPermissions.add(tmp);
			}
		}
		if (hasSentSms) {
			for (String permission : PERMISSIONS_STORAGE) {
				if (!allPermissions.contains(permission)) {
					allPermissions.add(permission);
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// Added without a contains check; none of the sets above includes it, so no
				// duplicate arises, and the extras loop below checks for it.
				allPermissions.add(Manifest.permission.READ_PHONE_NUMBERS);
			}
		}
		if ((permissions != null) && (permissions.length > 0)) {
			for (String permission : permissions) {
				if (!allPermissions.contains(permission)) {
					allPermissions.add(permission);
				}
			}
		}
		return requestPermissions(10,
				allPermissions.toArray(new String[allPermissions.size()]), requestIfMissing);
	}
	protected boolean checkPermissionsDefault(boolean onlyCheck, boolean requestIfMissing) {
		return checkPermissions(onlyCheck, requestIfMissing, null);
	}
	/**
	 * Keeps only permissions not yet granted and returns true when none are missing. When some are
	 * missing it returns false whether or not it asked for them; the answer comes later in
	 * onRequestPermissionsResult under requestCode.
	 */
	protected boolean requestPermissions(int requestCode, String[] permissions, boolean requestIfMissing) {
		ArrayList<String> allPermissions = new ArrayList<>();
		for (String permission : permissions) {
			addPermissionIfNeeded(allPermissions, true, permission);
		}
		if (!allPermissions.isEmpty()) {
			if (requestIfMissing) {
				String[] permissionArray = allPermissions.toArray(new String[allPermissions.size()]);
				ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * On API 31 and later, when exact alarms can't be scheduled, it shows dialog 109 and returns
	 * true so the caller can stop. On earlier versions it always returns false.
	 */
	protected boolean askExactAlarmPermissionIfDenied() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			if (!mgr.canScheduleExactAlarms()) {
				Logger.debug("BaseActivity", "activateProfile No alarmManager canScheduleExactAlarms permissions");
				AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(109,
						R.string.warning, R.string.need_schedule_exact_alarm_settings_desc, R.string.btn_ok, R.string.btn_cancel);
				f.setListener(this);
				f.show(this.getSupportFragmentManager(), "need_notification_permissions_desc_dialog");
				return true;
			}
		}
		return false;
	}
	/**
	 * With checkOnlyExists false nothing is ever added; with true, the permission is added only
	 * when it isn't granted.
	 */
	protected void addPermissionIfNeeded(ArrayList<String> permissions, boolean checkOnlyExists, String permission) {
		boolean isAssign = (checkOnlyExists && (ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED));
		if (isAssign) {
			Logger.debug("BaseActivity", "addRequestPermissionIfNeeded for " + permission);
			permissions.add(permission);
		}
	}
	@Override
	public void doNeutralClick(int id, boolean cancelled) {
	}
	/**
	 * Order matters. Fixed items (copy database, stop server logs, help, check update) are matched
	 * by their localized resource text before the row's activity, link, feature and group are
	 * looked at. The copy-database and stop-logs branches return without closing the drawer.
	 */
	protected void onDrawerItemClick(MenuData menuItem) {
			 if (Logger.enabled) {
		        	Logger.debug("BaseActivity", "onDrawerItemClick menu : "+menuItem.toString());
		        }
			 // Only dynamic rows in group 1 are tracked as ad menu presses.
			 if (!menuItem.isStatic()) {
			 if (menuItem.getGroupId() == 1) {
				sendEvent("ads_action", "menu_press", menuItem.getName() + " " + menuItem.getLink());
			 }
			 }
			 String name = menuItem.getName();
	          if (name!=null && name.equals(getResources().getString(R.string.menu_copy_db))) {
	              copyDatabaseToSdCard();
	              return;
	          }
	          if (name!=null && name.equals(getResources().getString(R.string.menu_stop_send_server_logs))) {
	        	  	CallsAutoresponderApplication.turnOffDebugLogs(appContext, preferences);
				StatusHandlerUtils.turnOffDebug(false, BaseActivity.this);
				Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_off, Snackbar.LENGTH_SHORT).show();
	              return;
	          }
	  		if (showHelperSubmenu(name)) {
	  			return;
	  		}
            
		         if (name!=null && name.equals(getResources().getString(R.string.menu_check_update))) {
		         drawerLayout.closeDrawer(leftDrawerList);
		         checkForUpdate();

		         return;
		         }
		 		// Activity names are compared as full class names, and any name starting with the
		 		// Settings screen's name opens it through the result launcher. For other classes
		 		// this screen finishes unless its simple name equals the main activity class's, so
		 		// the main screen stays in the back stack.
		 		if (!TextUtils.isEmpty(menuItem.getActivity())) {
		 			if (menuItem.getActivity().equals("com.facebook.accountkit.AccountKitActivity")) {
		 				onFbPhoneLogin();
		 			} else if (menuItem.getActivity().equals("com.zalneren.callsautoresponder.screen.KeywordDashboard")) {
		 				openKeywordDashboardOrLogin();
		 			} else if (menuItem.getActivity().startsWith("com.zalneren.callsautoresponder.screen.Settings")) {
		 				openSettings();
		 			} else {
		 				boolean sameActivity = CallsAutoresponderApplication.getMainActivityClass(this).getSimpleName().equals(getClass().getSimpleName());
		 		        openActivityByName(menuItem.getActivity());
		 		        if (!sameActivity) {
		 		        	finish();
		 		        }
		 			}
		          } else if (!TextUtils.isEmpty(menuItem.getLink())) {
		            // A row with no activity but a link opens the link with ACTION_VIEW; no
		            // handler for ActivityNotFoundException is set here, unlike in showHelpMenu.
		            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.getLink()));
		            startActivity(myIntent);
		          } else if ("sent.invite".equals(menuItem.getAppFeature())) {
		        	  onInviteClicked();
		        	  
		          } else if (menuItem.getGroupId() == 2) {
		      			// For the all-in-one sku, the price replaces %s in the confirmation text,
		      			// or nothing is inserted when details aren't loaded yet. Dialog 94's
		      			// positive button then starts the purchase. Other group-2 rows start the
		      			// purchase directly.
		      			if (menuItem.getSku() != null &&  menuItem.getSku().equals("smsautoreply.all.inone")) {
		      				String message = getResources().getString(R.string.unlock_all_responder_message);
		      				SkuDetails details = getSkuDetails("smsautoreply.all.inone");
		      				message = message.replace("%s", (details==null) ?"":details.getPrice());
		      				AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithMessageNegative(94, R.string.info_title,
		      						message, R.string.btn_ok, R.string.btn_cancel);
		      				f.setListener(this);
		      				f.show(this.getSupportFragmentManager(), "unlock_all_responder");
		      			} else {
		      				launchPurchase(menuItem);
		      			}
			        }
			      // Reached after any of the activity, link, invite or purchase branches; it needs
			      // drawerLayout to exist.
			      drawerLayout.closeDrawer(leftDrawerList);
	      }
	/**
	 * Needs initBillingManager to have run.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return billingHandler.getDetailsBySku(sku);
	}
	/**
	 * Clears the login flag and rebuilds the drawer so login-dependent rows change.
	 */
	protected void onFbLogoutDone() {
		Logger.debug("BaseActivity", "onFbClientPhoneLogoutDone");
		preferences.saveBoolean("user_login", false, true);
		initDynamicMenu();
	}
	/**
	 * A status of 0 is ConnectionResult.SUCCESS. The invitation screen starts with request code
	 * 100, and onActivityResult passes the sent ids to onInvitesSent. Exceptions while building or
	 * starting the intent are handled like unavailable services.
	 */
	protected void onInviteClicked() {
		Logger.debug("BaseActivity", "onInviteClicked");
		boolean available = false;
		try {
			int result = 0;
			// if google play service is not available do nothing
			result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
			available = (result == 0);
			if (available) {
				Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
						.setMessage(getString(R.string.invitation_message))
						.setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
						.setCallToActionText(getString(R.string.invitation_cta)).build();
				
				startActivityForResult(intent, 100);
			}
		} catch (Exception ex) {
			if (Logger.enabled) {
				Logger.error("BaseActivity", "onInviteClicked exception " + ex.getMessage(), ex);
			}
			available = false;
		}
		if (!available) {
			Snackbar.make(findViewById(android.R.id.content), R.string.google_play_service_unavailable, Snackbar.LENGTH_LONG).show();
			sendEvent("invite_action", "invite_send", "error");
		}
	}
	/**
	 * Signs in when the user_login flag is false and signs out otherwise.
	 */
	public void onFbPhoneLogin() {
		boolean userLogin = preferences.getBoolean("user_login", false);
		Logger.debug("BaseActivity", "onFBPhoneLogin loggedIn=" + userLogin);

		if (!userLogin) {
			runFirebaseUIAuth();
		} else {
			runFirebaseUIAuthLogout();
		}
	}
	 /**
	  * Starts the sign-in UI with four providers offered and request code 101. onActivityResult
	  * turns the result into onLoginSuccess or onLoginError.
	  */
	 private void runFirebaseUIAuth() {
	    	
			Logger.debug("BaseActivity", "runFirebaseUIAuth");

			// Choose authentication providers

			List<AuthUI.IdpConfig> providers = Arrays.asList(
		            new AuthUI.IdpConfig.EmailBuilder().build(),
		            new AuthUI.IdpConfig.PhoneBuilder().build(),
		            new AuthUI.IdpConfig.GoogleBuilder().build(),
		            new AuthUI.IdpConfig.FacebookBuilder().build()
		    );
	        // Create and launch sign-in intent
	        startActivityForResult(
	                AuthUI.getInstance()
	                        .createSignInIntentBuilder()
	                        .setAvailableProviders(providers)
	                        .build(),
	                101);
	    }
	/**
	 * Sign-out completes asynchronously; onFbLogoutDone runs in the completion callback whether or
	 * not the task succeeded.
	 */
	private void runFirebaseUIAuthLogout() {

		Logger.debug("BaseActivity", "runFirebaseUIAuthLogout");
		AuthUI.getInstance().signOut(this).addOnCompleteListener(new OnCompleteListener<Void>() {
			public void onComplete(Task<Void> task) {

				// user is now signed out
				Logger.debug("BaseActivity", "runFirebaseUIAuthLogout.onComplete");
				onFbLogoutDone();
			}
		});
	}
	/**
	 * The app name replaces the first "%s" in the message.
	 */
	protected void showPermissionDeniedDialog() {
		String app = getString(R.string.app_name);
		String message = getString(R.string.no_permissions_for_activate_profile);
		message = message.replace("%s", app);
		// The dialog reports back with id 79; this class has no case for that id.
		AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithMessageNegative(79, R.string.error, message, R.string.btn_close, -1);
		f.setListener(this);
		f.show(this.getSupportFragmentManager(), "alertdialog");
	}
	/**
	 * Code 1002 is checked first. For any other code, a result of -11 with an intent is handled
	 * before the request code is looked at, so every child screen that returns -11 gets its
	 * snackbarStr shown and the drawer rebuilt. Then 100 handles invites and 101 handles sign-in.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Logger.debug("BaseActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		if (requestCode == 1002) {
			if (resultCode != RESULT_OK) {
				Logger.info("BaseActivity", "This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.");
				GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
				googleAPI.makeGooglePlayServicesAvailable(this);
			} else {
				onPermissionGranted();
			}
		} else {
			if (resultCode == -11 && intent != null) {
				int snackbarStr = intent.getIntExtra("snackbarStr", -1);
					// Only positive resource ids are shown; the -1 default from
					// openKeywordDashboardOrLogin means no message.
					if (snackbarStr > 0) {
						Snackbar.make(findViewById(android.R.id.content), snackbarStr, Snackbar.LENGTH_LONG).show();

					}
				initDynamicMenu();
				return;
			}
			if (requestCode == 100) {
				if (resultCode == RESULT_OK) {
					String[] invitationIds = AppInviteInvitation.getInvitationIds(resultCode, intent);
					onInvitesSent(invitationIds);
				} else {
					// Sending failed or it was canceled
					if (Logger.enabled) {
						Logger.debug("BaseActivity", "Sending failed or it was canceled.");
					}
				}
				return;
			}
			if (requestCode == 101) {
				Logger.debug("BaseActivity", "Firebase Auth result received.");
				IdpResponse response = IdpResponse.fromResultIntent(intent);

				// A missing response is counted as a login error and nothing else happens.
				if (response == null) {
					Logger.debug("BaseActivity", "Firebase Auth response is NULL. Return.");
					onLoginError();
					return;
				} else {
					Logger.debug("BaseActivity", "Firebase Auth result =" + response.toString());
				}
				if (resultCode == RESULT_OK) {
					// Successfully signed in
					Logger.debug("BaseActivity", "Firebase Auth User=" + FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
					onLoginSuccess();
					return;
				} else {
					Logger.debug("BaseActivity", "Sign in failed.");
					onLoginError();
				}
			}
		}
	}
	/**
	 * Increments a persisted count of failed sign-ins under the key spelled as stored.
	 */
	private void onLoginError() {
		int loginErr = preferences.getInt("fierbase_login_error_count", 0) + 1;
		preferences.saveInt("fierbase_login_error_count", loginErr, true);
	}
	/**
	 * Marks the user logged in and rebuilds the drawer. If dialog 78 left a dashboard open
	 * pending, the success text goes to the dashboard as its snackbarStr extra instead of being
	 * shown here.
	 */
	private void onLoginSuccess() {
		preferences.saveBoolean("user_login", true, true);
		initDynamicMenu();
		int snackbarStr = R.string.fb_phone_login_success;
		boolean isOpenDashboard = openDashboardIfPending(snackbarStr);
		if (!isOpenDashboard) {
			Snackbar.make(findViewById(android.R.id.content), snackbarStr, Snackbar.LENGTH_LONG).show();
		}
	}
	/**
	 * Back first leaves delete mode, then closes an open drawer, and only then does the normal
	 * back action followed by finish.
	 */
	@Override
	public void onBackPressed() {
			if (this.deleteModeOn &&!this.isFinishing() ) {
				turnDeleteMode(false);
				refreshSelection();
			} else
			if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
			} else {
				super.onBackPressed();
				finish();
			}
		}
	/**
	 * Hook for subclasses to redraw checkbox states after the selection or the mode changes.
	 */
	protected void refreshSelection() {
		  }
	/**
	 * Subclasses build their UI here. Returning false skips billing setup and the debug dialogs
	 * for this screen.
	 */
	protected abstract boolean onCreateContent(Bundle savedInstanceState);
	/**
	 * Context, preferences and database handles are set before onCreateContent so subclasses can
	 * use them there, and the saved language is applied before the content is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		appContext = this;
		initialized = true;
		Logger.info("BaseActivity", "onCreate " + getClass().getSimpleName());
		
		analytics = FirebaseAnalytics.getInstance(this);
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		handler = new Handler();
		preferences = SettingsHandler.getInstance(appContext);
		billingData = DbHandler.getInstance(appContext).getKeywordDao();
		appGlobals = DbHandler.getInstance(appContext);
		String applicationLanguage = CallsAutoresponderApplication.getApplicationLanguage();
		Logger.debug("BaseActivity", "onCreate applicationLanguage=" + applicationLanguage);
		
		if (!TextUtils.isEmpty(applicationLanguage)) {
			LocaleHelper.setLocale(this, applicationLanguage);
		}
		if (!onCreateContent(savedInstanceState)) {
			return;
		}
		initBillingManager();
		Logger.debug("BaseActivity", "onCreate SHOW_DEBUG_LOG_TIME_DLG=" + preferences.getBoolean("show_long_debug_dialog", false));
		// The over-time warning takes precedence over the long-debug warning. Both use id 34, so
		// their positive button turns debug logging off, and each flag is cleared once its dialog
		// is shown.
		if (preferences.getBoolean("show_debug_over_time_dialog", false)) {
			Logger.debug("BaseActivity", "show debug over time dialog");
			AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(34, R.string.warning, R.string.debug_mode_overtime, R.string.btn_close, 0);
			f.setListener(this);
			f.show(this.getSupportFragmentManager(), "alertdialog");
			preferences.saveBoolean("show_debug_over_time_dialog", false, true);
		} else {
			if (preferences.getBoolean("show_long_debug_dialog", false)) {
				Logger.debug("BaseActivity", "show debug dialog");
				AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithNegative(34, R.string.warning, R.string.debug_mode_time_warning, R.string.btn_turn_off, R.string.btn_cancel);
				f.setListener(this);
				f.show(this.getSupportFragmentManager(), "alertdialog");
				preferences.saveBoolean("show_long_debug_dialog", false, true);
			}
		}
	}
	/**
	 * The progress dialog is dismissed while the field still holds it, and the billing handler is
	 * destroyed. Fields are then nulled, so callbacks that arrive later see null values.
	 */
	@Override
	protected void onDestroy() {
		Logger.debug("BaseActivity", "onDestroy this=" + this);
		dismissProgress();
		if (menuAdapter!=null) {
			menuAdapter.release();
			menuAdapter = null;
		}
		progressDialog = null;
		inputMethodManager = null;
		handler = null;
		rootView = null;
		selectedIds = null;
		if (billingHandler != null) {
			billingHandler.destroy();
		}
		billingHandler = null;
		activity =null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.debug("BaseActivity", "onOptionsItemSelected id=" + item.getItemId());
		// The home or up item goes to onHomeSelected; everything else goes to the default
		// handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			return onHomeSelected();

		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Dismisses a showing tooltip so it isn't left attached to a window that is going away.
	 */
	@Override
	protected void onPause() {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		super.onPause();
	}
	/**
	 * 10 comes from checkPermissions and 22 from copyDatabaseToSdCard. An empty result array does
	 * nothing. Follow-up work is posted 200 ms later on a fresh Handler.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Logger.enabled) {
			Logger.debug("BaseActivity", "onRequestPermissionsResult requestCode=" + requestCode);
		}
		switch (requestCode) {
		case 10:
			if (grantResults.length > 0) {
				if (isAllPermissionsGranted(grantResults)) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onPermissionsReady();
						}
					}, 200);
				} else {
					// Logs each permission with its result before the denial dialog is shown.
					for(int i=0; i< permissions.length; i++) {
	            		Logger.info("BaseActivity", "permission " + permissions[i] +" grantResult="+grantResults[i]);
	            	}
					showPermissionDeniedDialog();
				}
			}
			break;
		// Code 11 is claimed here but triggers nothing.
		case 11:
			
			break;
		case 22:
			if (grantResults.length > 0) {
				if (isAllPermissionsGranted(grantResults)) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							copyDatabaseToSdCard();
						}
					}, 200);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							String messert = preferences.getString("show_snackbar_string", null);
							showSnackbar(messert, Snackbar.LENGTH_SHORT);
						}
					}, 200);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	/**
	 * Hook run 200 ms after every permission from a code-10 request is granted.
	 */
	protected void onPermissionsReady() {
	}
	/**
	 * Hook run when the Play services resolution (request 1002) returns RESULT_OK.
	 */
	protected void onPermissionGranted() {
	}
	/**
	 * show_snackbar_string is one-shot: a non-empty value is shown 5 seconds later and immediately
	 * replaced with an empty string, which TextUtils.isEmpty treats as absent next time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("BaseActivity", "onResume Setting Tracker screen name: " + getLocalClassName());
		final String messert = preferences.getString("show_snackbar_string", null);
		if (!TextUtils.isEmpty(messert)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showSnackbar(messert, Snackbar.LENGTH_LONG);
				}
			}, 5000L);
			preferences.saveString("show_snackbar_string", "", true);
		}
	}
	/**
	 * Opens the dashboard only if the kw_dashboard_open flag was set, clears that flag and returns
	 * true. Otherwise it returns false and the caller shows the message itself.
	 */
	protected boolean openDashboardIfPending(int snackbarStr) {
		boolean needShow = preferences.getBoolean("kw_dashboard_open", false);
		if (needShow) {
			openKeywordDashboard(snackbarStr);
			preferences.saveBoolean("kw_dashboard_open", false, true);
			return true;
		} else {
			return false;
		}

	}
	/**
	 * Shows the progress dialog again after onStop hid it, so a long task started before the
	 * screen was left stays visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if ((progressDialog != null) && progressShown) {
			FragmentManager fm = getSupportFragmentManager();
			progressDialog.show(fm, "progressbar_fragment");
		}
	}
	@Override
	protected void onStop() {
		// The state may already be saved, so the dismiss allows state loss; any
		// IllegalStateException is ignored. progressShown is set either way so onStart shows the
		// dialog again.
		if (progressDialog != null) {
			try {
				progressDialog.dismissAllowingStateLoss();
			} catch (IllegalStateException ex) {

			}
			progressShown = true;
		}
		super.onStop();
	}
	
	/**
	 * Override to give a subclass's own BillingListener to the handler created in
	 * initBillingManager.
	 */
	protected BillingListener createBillingListener() {
		return new  BillingListener();
	}
	
	/**
	 * Looks up the menu row with feature has.whatsapp; when none exists launchPurchase receives
	 * null and does nothing.
	 */
	protected void startWhatsappPurchased() {
		Logger.debug("BaseActivity", "startWhatsappInappPurshased");
		launchPurchase(billingData.getMenuByFeature("has.whatsapp"));
	}

	protected void onBatteryFallback() {
	}

	/**
	 * Opens the notification-listener settings with request code 1011, the same code
	 * openExactAlarmSettings uses.
	 */
	protected void openNotificationListenerSettings() {
		startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 1011);
	}

	/**
	 * When no activity handles the battery-optimization settings intent, it calls the
	 * onBatteryFallback hook instead.
	 */
	protected void openBatterySettings() {
		try {
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			startActivityForResult(intent, 12);
		} catch (ActivityNotFoundException e) {
			Logger.debug("BaseActivity", "openIgnoreButteryNativeSettiongs exception " + e.getMessage());
			onBatteryFallback();
		}
	}
	
	/**
	 * Loads the dashboard class by name, passes snackbarStr as an extra and starts it with request
	 * code 102. A missing class or activity is only logged.
	 */
	protected void openKeywordDashboard(int snackbarStr) {
		try {

			@SuppressWarnings("rawtypes")
            Class activityClass = Class
					.forName("com.zalneren.callsautoresponder.screen.KeywordDashboard");
			Intent intent = new Intent(appContext, activityClass);
			intent.putExtra("snackbarStr", snackbarStr);
			startActivityForResult(intent, 102);
		} catch (ClassNotFoundException e) {
			if (Logger.enabled) {
				Logger.error("BaseActivity", "Error open from menu class "
						+ "com.zalneren.callsautoresponder.screen.KeywordDashboard", e);
			}
		} catch (ActivityNotFoundException e) {
			if (Logger.enabled) {
				Logger.error("BaseActivity",
						"ActivityNotFoundException open from menu class "
								+ "com.zalneren.callsautoresponder.screen.KeywordDashboard", e);
			}
		}
	}
	/**
	 * PowerManager.isIgnoringBatteryOptimizations exists only from API 23 on. TargetApi does not
	 * guard at runtime, so callers must check the version.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected boolean isIgnoringBatteryOptimizations() {
		String packageName = appContext.getPackageName();
		PowerManager pm = (PowerManager) appContext.getSystemService(POWER_SERVICE);
		boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
		Logger.debug("BaseActivity", "appInWhiteListAPI23 isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations);
		if (isIgnoringBatteryOptimizations) {
			return true;
		}
		return false;
	}

	/**
	 * Same answer as isIgnoringBatteryOptimizations.
	 */
	protected boolean isAppWhitelisted() {
		return isIgnoringBatteryOptimizations();
	}
	
	/**
	 * The base version always reports that setup is incomplete; subclasses override it.
	 */
	protected boolean isSetupComplete() {
		return false;
	}

	/**
	 * The base version allows deletion, so the delete button clears the selection and leaves
	 * delete mode.
	 */
	protected boolean canDeleteSelected() {
		return true;
	}

	/**
	 * For list binding: it shows the checkbox in delete mode and returns true; otherwise it hides
	 * it and returns false.
	 */
	protected boolean setupDeleteCheckbox(int position, DeleteViewHolder holder) {
		if (deleteModeOn) {
			showDeleteCheckbox(position, holder);
			return true;
		}
		hideDeleteCheckbox(holder);
		return false;
	}

	protected void hideDeleteCheckbox(DeleteViewHolder holder) {
		CheckBox checkBox = holder.deleteCheckBox;
		if (checkBox != null) {
			checkBox.setVisibility(View.GONE);
		}
		View delimiter = holder.delimiter;
		if (delimiter != null) {
			delimiter.setVisibility(View.GONE);
		}
	}

	/**
	 * The listener is set again on every bind so a recycled row reports its current position. The
	 * checked state itself is left to the caller.
	 */
	protected void showDeleteCheckbox(final int position, DeleteViewHolder holder) {
		if (holder == null) {
			return;
		}
		CheckBox checkBox = holder.deleteCheckBox;
		if (checkBox != null) {
			checkBox.setVisibility(View.VISIBLE);
			holder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Logger.debug("BaseActivity", "onCheckedChanged position=" + position + " isChecked=" + isChecked
							+ " deleteModeOn=" + deleteModeOn + " buttonView=" + buttonView);
					onItemChecked(position, isChecked);
				}
			});
		}
		View delimiter = holder.delimiter;
		if (delimiter != null) {
			delimiter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hook that receives a row's position and new checked state.
	 */
	protected void onItemChecked(int position, boolean isChecked) {
	}

	
	/**
	 * Receives billing callbacks. pendingItem, set through setPendingItem before a purchase,
	 * decides whether a success or failure dialog is shown when the flow ends.
	 */
	protected class BillingListener implements BillingUpdatesListener {
		protected boolean setupFinished = false;
		
		MenuData pendingItem;
		@Override
		public void onBillingClientSetupFinished() {
			Logger.debug("BaseActivity", "onBillingClientSetupFinished.");
			setupFinished = true;
		}

		@Override
		public void onPurchasesUpdated(List<Purchase> purchaseList) {
			Logger.debug("BaseActivity", "onPurchasesUpdated purchaseList=" + purchaseList);
			String[] extractSkus = extractSkus(purchaseList);
			PurchaseHandlerIntentService.enqueuePurchases(appContext, extractSkus);
			if (pendingItem!=null) {
				showFinishBillingDialog(pendingItem.getAppFeature(), true);
			}
			pendingItem = null;
		}
		@Override
		public void onQueryPurchasesFinished(PurchasesResult result) {
		}
		@Override
		public void onSkuDetailsResponse(int responseCode, String error, List<SkuDetails> skuDetails) {
		}

		@Override
		public void onBillingSkuDetailsReceived() {
		}

		@Override
		public void onConsumeFinished(String purchaseToken, int result) {
			new StringBuilder().append("Consumption finished. PurchaseData token: ").append(purchaseToken)
					.append(", result: ").append(result);
		}
		
		/**
		 * Marks the already-owned item as bought locally, then tells the user.
		 */
		@Override
		public void onPurchaseOwened(String sku) {
			Logger.debug("BaseActivity", "onPurchaseOwened ");
			if (sku != null) {
				setPurchaseOwned(sku);

				showOwnedDialog();
			}
		}
		
		/**
		 * Shows the failure dialog and tracks the cancel only when a purchase was pending, then
		 * clears it.
		 */
		@Override
	    public void onPurchaseCanceled(int responseCode, String error) {
			Logger.debug("BaseActivity", "onPurchaseCanceled errorCode=" + responseCode + " errorMessage=" +error);
			if (pendingItem!=null) {
				showFinishBillingDialog(pendingItem.getAppFeature(), false);
				String eventLabel = (pendingItem==null) ? "" : pendingItem.getSku();
				sendEvent("inapp_billing", eventLabel, "error");
				pendingItem = null;
			}
	    }
		/**
		 * Only tracks the error; any pending item is kept.
		 */
		@Override
		public void onPurchaseError(final String sku, int errorCode, String errorMessage) {
			Logger.debug("BaseActivity", "onPurchaseError errorCode=" + errorCode + " errorMessage=" +errorMessage);
			sendEvent("inapp_billing",sku, "error");
		}
				
				
		/**
		 * Applies the purchase to the menu rows and subscriptions through handlePurchase.
		 */
		@Override
		public void onPurchaseFinishedSucessfully(String sku) {
			Logger.debug("BaseActivity", "onPurchaseOwened ");
			if (sku != null) {
				handlePurchase(sku);
			}
		}
		
		/**
		 * Takes Object but casts to MenuData, so any other type throws ClassCastException.
		 */
		public void setPendingItem(Object menuData) {
			this.pendingItem = (MenuData) menuData;
			
		}

	}

	/**
	 * Click on the toolbar's go_home view, handled like the action bar's home item.
	 */
	class HomeClickListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
			Logger.debug("BaseActivity", "Click on Home icon");
			onHomeSelected();
		}
	}

	/**
	 * Holds a row's delete checkbox and divider. init looks both up, and either may be null; show
	 * and hide check each one before use.
	 */
	static class DeleteViewHolder {
		public CheckBox deleteCheckBox;
		public View delimiter;

		protected void init(View view) {
			deleteCheckBox = view.findViewById(R.id.delete_id);
			delimiter = view.findViewById(R.id.checkbox_delim);
		}
	}

	/**
	 * The array has the same length as the list, and null purchases leave null entries. A null
	 * list gives an empty array.
	 */
	private String[] extractSkus(List<Purchase> purchaseList) {
		if (purchaseList == null) {
			return new String[0];
		}
		String[] skus = new String[purchaseList.size()];
		for (int i = 0; i < purchaseList.size(); i++) {
			Purchase purchase = purchaseList.get(i);
			if (purchase != null) {
				skus[i] = purchase.getSku();
			}
		}
		return skus;
	}
	/**
	 * Goes through settingsLauncher instead of startActivityForResult, so the settings result
	 * doesn't reach onActivityResult.
	 */
	public void openSettings() {
		Intent intent = new Intent(appContext, Settings.class);
		this.settingsLauncher.launch(intent);
		
	}
	/**
	 * Hook that lets subclasses add extras to intents built by openActivityByName.
	 */
	protected void onPrepareIntent(Intent intent) {
	}
	/**
	 * Resolves the class by name, lets onPrepareIntent adjust the intent, then starts it. A
	 * missing class or activity is only logged.
	 */
	protected void openActivityByName(String activityClass) {
		
		try {
			Intent intent = new Intent(appContext, Class
					.forName(activityClass));
			onPrepareIntent(intent);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			if (Logger.enabled) {
				Logger.error("BaseActivity", "Error open from menu class " + activityClass, e);
			}
		} catch (ActivityNotFoundException e) {
			if (Logger.enabled) {
				Logger.error("BaseActivity", "ActivityNotFoundException open from menu class " + activityClass, e);
			}
		}
	
		
	}
	/**
	 * Returns true and shows dialog 91 when this package isn't an enabled notification listener;
	 * otherwise returns false.
	 */
	protected boolean askNotificationAccessIfMissing() {
		if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
			Logger.debug("BaseActivity", "activateProfile No notification permissions");
			String message = getString(R.string.need_notification_settings_desc);
			AlertDialogFragment f = AlertDialogFragment.Companion.newInstanceWithMessageNegative(91, R.string.warning,
					message, R.string.btn_ok, R.string.btn_cancel);
			f.setListener(this);
			f.show(this.getSupportFragmentManager(), "need_notification_permissions_desc_dialog");
			return true;
		}
		return false;
	}
	/**
	 * Asks the system for exact-alarm permission with request code 1011.
	 */
	protected void openExactAlarmSettings() {
		Intent intent = new Intent (android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
		startActivityForResult(intent, 1011);
	}
	/**
	 * The value passed in is a sku from onPurchaseOwened and is matched against menu skus and
	 * keyword subscription skus. For a bundle row with submenus, each submenu is marked bought
	 * instead of the row itself.
	 */
	private void setPurchaseOwned(String appFeature) {
		Logger.debug("BaseActivity", "setPurshaseOwened "+appFeature);

		MenuTable menuTable = appGlobals.getKeywordDao();
		MenuData menuItem = findBillingItem(menuTable.getDynamicMenus(), appFeature);
		
		if (menuItem != null) {
			List<MenuData> subMenus = menuItem.getSubMenus();
			if (subMenus!=null && subMenus.size()> 0) {
				for (MenuData subItem : subMenus) {
					applyPurchase( menuTable,subItem, true);
				}
			} else {
				applyPurchase(menuTable, menuItem, true);
			}
		}
		if (AppConfig.hasKeywords(appContext)) {
			if (Logger.enabled) {
				Logger.debug("BaseActivity", "--##-- check keywords billing data");
			}
			ArrayList<KeywordBillingData> billingData = appGlobals.getSendingQueueDao().getKeywordBillingData();
			KeywordBillingData searchItem = findSubscription(billingData, appFeature);
			
			if (searchItem!=null) {
				appGlobals.getResultDao().markPurchased(searchItem.getBillingId());
			}
		}
		
		initDynamicMenu();
	}
	/**
	 * Returns the first entry whose sku matches, or null for null input or no match.
	 */
	private KeywordBillingData findSubscription(ArrayList<KeywordBillingData> entries,
			String sku) {
		if (sku == null || entries == null) {
			return null;
		}

		for (KeywordBillingData s : entries) {
			if (sku.equals(s.getSku())) {
				return s;
			}
		}
		return null;

	}
	/**
	 * Returns the first menu row whose sku matches, or null for null input or no match.
	 */
	private MenuData findBillingItem(ArrayList<MenuData> arrayList,
			String sku) {
		if (sku == null || arrayList == null) {
			return null;
		}
		for (MenuData s : arrayList) {
			if (sku.equals(s.getSku())) {
				return s;
			}
		}
		return null;
	}
	/**
	 * Unlike setPurchaseOwned, it marks every row with a matching sku, not only the first, does
	 * not expand submenus, and finds the subscription with getBySku.
	 */
	private void handlePurchase(String appFeature) {
		Logger.debug("BaseActivity", "handlePurchase");
		MenuTable menuTable = appGlobals.getKeywordDao();
		billingItems = menuTable.getDynamicMenus();
		if ((billingItems != null) && !billingItems.isEmpty()) {
			if (Logger.enabled) {
				Logger.debug("BaseActivity", "--##-- check main billing data billingData size=" + billingItems.size());
			}
			for (MenuData menuData2 : billingItems) {
				if (menuData2.getSku().equals(appFeature)) {
					applyPurchase( menuTable,menuData2, true);
				}
			}
		}

		if (AppConfig.hasKeywords(appContext)) {
			if (Logger.enabled) {
				Logger.debug("BaseActivity", "--##-- add keyword subscription");
			}
			KeywordBillingData subscription = appGlobals.getSendingQueueDao().getBySku(appFeature);
			
			if (subscription!=null) {
				appGlobals.getResultDao().markPurchased(subscription.getBillingId());
			}
		}

		initDynamicMenu();

		Logger.info("BaseActivity", "Initial inventory query finished; enabling main UI.");
	}
	/**
	 * buy true turns the feature's UI flag on and hides the row; false turns the flag off and
	 * shows the row.
	 */
	private void applyPurchase(MenuTable menuTable,
			MenuData menuData2, boolean buy) {
		AppConfig.updateUiConst(appContext, menuData2.getAppFeature(), buy);
		 menuTable.setMenuVisible(menuData2.getRecordId(), !buy); 
		
	}
	
	
}
