/*
 * Runs contact and group jobs in the background: the static helpers put an action and its extras
 * in an Intent and enqueue it, and onHandleWork picks a branch by action, reads the extras and
 * calls ContactsHandler or the contact DAO. Progress from those calls passes through
 * ExportProgressListener, which scales each step into a slice of 0 to 100 and forwards it to the
 * static uiProgressListener, while import results go through ForwardingImportListener to
 * uiImportListener. UI code sets these listeners through the static add methods, and a null
 * listener drops events. currentWorkType reports which branch is running, and the file import
 * posts notifications under id 111.
 */
package com.zalneren.callsautoresponder.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.db.ContactsHandler;
import app.db.DbHandler;
import app.notification.NotificationHandler;
import listener.ImportListener;
import listeners.ProgressListener;
import logging.Logger;

import com.zalneren.callsautoresponder.screen.GroupContactsActivity;
import com.zalneren.web.keywordsmsautoreply.R;

import java.util.ArrayList;

public class AddContactGroupIntentService extends JobIntentService {
	/**
	 * Static, so listeners set from UI code reach whichever service instance runs; onDestroy and
	 * removeUiProgressListener reset them to null.
	 */
	private static ProgressListener uiProgressListener = null;
	private static ImportListener uiImportListener = null;
	
	/** Current service work type */
	private static int currentWorkType = 1;

	private Context appContext = null;
	private DbHandler dbHandler = null;
	private ContactsHandler contactsHandler = null;
	
	/** Notification handling */
	private NotificationManager notificationManager = null;
    /**
     * Shared by showImportNotification and showCompleteNotification; the completion notice keeps
     * the title, icon and tap intent the import notice set.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		dbHandler = DbHandler.getInstance(appContext);
		contactsHandler = ContactsHandler.getInstance(appContext);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // low_level_channel is created by NotificationHandler; without a channel nothing shows from Android O.
        NotificationHandler.getInstance(appContext);
        notificationBuilder = new NotificationCompat.Builder(appContext, "low_level_channel");
	}
    @Override
    public void onDestroy() {
    	// Because both listeners are cleared here, UI code must add them again before later jobs
    	// can report to it.
    	uiProgressListener = null;
    	uiImportListener = null;
    	
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleWork(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		// A missing group_id reads as 0, and missing string extras read as null.
		long groupId = intent.getLongExtra("group_id", 0);
		String groupName = intent.getStringExtra("group_name");
		String accountName = intent.getStringExtra("account_name");
		String accountType = intent.getStringExtra("account_type");

		if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "onHandleIntent action : " + action);
        if ("load_contacts".equals(action)) {
        	// Each branch sets its own work type, which getWorkType returns while the branch runs.
        	currentWorkType = 2;
            int statusId = intent.getIntExtra("status_id", 0);
            int listType = intent.getIntExtra("list_type", 0);
            
            // Reading contacts fills overall 0 to 30 and saving fills 40 to 100, so a sub-step at
            // 50% reports 15 and 70 respectively.
            ProgressListener contactsListener = new ExportProgressListener(0, 30);	// 30%
            ArrayList allContactsDetails = contactsHandler.getGroupContactDetails(groupId, contactsListener);
            
            ProgressListener importListener = new ExportProgressListener(40, 100); // 60%
            dbHandler.getContactDao().insertContactDataListToList(
            		appContext, 
    				statusId, 
    				listType, 
    				allContactsDetails, 
    				importListener);
            
            ProgressListener progressListener = AddContactGroupIntentService.uiProgressListener;
    		if (progressListener != null) {
    			// Sends finish code 1 with no message once the DAO call has returned.
    			progressListener.onFinish(1, null);
    		}
        } else if ("assign_message_to_group".equals(action)) {
        	currentWorkType = 7;
            int statusId = intent.getIntExtra("status_id", 0);
            int listType = intent.getIntExtra("list_type", 0);
            String messagePrefix = intent.getStringExtra("personilized_message");
            
            ProgressListener contactsListener = new ExportProgressListener(0, 30);	// 30%
            ArrayList allContactsDetails = contactsHandler.getGroupContactDetails(groupId, contactsListener);
            
            ProgressListener importListener = new ExportProgressListener(40, 100); // 60%
            dbHandler.getContactDao().insertContactDataToList(
            		appContext, 
    				statusId, 
    				listType, 
    				allContactsDetails, 
    				messagePrefix,
    				importListener);
        }
        else if ("add_contacts_to_status_list".equals(action)) {
        	currentWorkType = 3;
            int statusId = intent.getIntExtra("status_id", 0);
            int listType = intent.getIntExtra("list_type", 0);
            String [] selectedLookups = intent.getStringArrayExtra("contacts_lookups");
            ProgressListener importListener = new ExportProgressListener(40, 100); // 60%
            dbHandler.getContactDao().insertContactsToListByLookups(
            		statusId, 
    				listType, 
    				selectedLookups,
    				importListener);
            
            ProgressListener progressListener = AddContactGroupIntentService.uiProgressListener;
    		if (progressListener != null) {
    			progressListener.onFinish(1, null);
    		}
    		
        } else if ("add_contacts_to_group".equals(action)) {
        	currentWorkType = 4;
            String [] contactsIds = intent.getStringArrayExtra("raw_contact_ids");
            ContactsHandler handler = ContactsHandler.getInstance(appContext);
            ExportProgressListener listener = new ExportProgressListener(10, 100);
            handler.addContactsToGroup(groupId, contactsIds, listener);
            
            ProgressListener progressListener = AddContactGroupIntentService.uiProgressListener;
    		if (progressListener != null) {
    			progressListener.onFinish(1, null);
    		}
        } else if ("import_contacts_to_group".equals(action)) {
        	currentWorkType = 5;
            String fileUriString = intent.getStringExtra("file_uri");
            // Posted before the import starts, with an indeterminate progress bar, so it shows
            // while the import runs.
            showImportNotification(
            		appContext.getResources().getString(R.string.import_csv_title), 
					appContext.getResources().getString(R.string.import_csv_message), 
					false,
    				groupId, 
					groupName,
					accountName,
					accountType);
            
            ContactsHandler handler = ContactsHandler.getInstance(appContext);
            
            // Start contacts import
            ImportListener listener = new ForwardingImportListener();
            handler.importContactsFromFile(accountName, accountType, groupId, fileUriString, listener);
            
            // Posted once importContactsFromFile returns; it reuses the builder, replacing only
            // the text and removing the bar.
            showCompleteNotification(appContext.getResources().getString(R.string.import_complete));
        }
        else if ("export_group_contacts".equals(action)) {
        	currentWorkType = 6;
        	
        	ContactsHandler handler = ContactsHandler.getInstance(appContext);
            ExportProgressListener listener = new ExportProgressListener(10, 100);
            handler.exportGroupContacts(groupId, groupName, listener);
        }
        
        // Restored once the chosen branch returns normally, including for an unknown action, so
        // getWorkType reads 1 between jobs.
        currentWorkType = 1;
	}
    /**
     * Relays import results and errors to uiImportListener as they arrive, and drops them when no
     * listener is set.
     */
    public class ForwardingImportListener implements ImportListener {
    	@Override
    	public void onImportResult(int importedCount, ArrayList<Integer> invalidIds,
    			ArrayList<Integer> duplicateIds,
    			ArrayList<Integer> errorIds) {
        	if (uiImportListener != null) {
    	    	uiImportListener.onImportResult(importedCount, invalidIds, duplicateIds, errorIds);
    		}
    	}
    	@Override
    	public void onImportError(int errorCode) {
        	if (uiImportListener != null) {
    	    	uiImportListener.onImportError(errorCode);
    		}
    	}
    }
    /**
     * Maps a sub-step's 0 to 100 onto the range from start to end of the overall job.
     */
    public class ExportProgressListener implements ProgressListener {
    	int start = 0;
    	int end = 0;
    	int processPercent = 0;
    	ExportProgressListener(int s, int e) {
    		start = s;
    		end = e;
    		processPercent = end - start;
    		Logger.log("AddContactGroupIntentService", "LoadProgressListener mStart="+start+" mEnd="+end+" processPercent="+processPercent);
    	}
    	@Override
    	public void onProgress(int persent) {
    		// Integer math that multiplies before dividing: start 40, end 100 and persent 50 give
    		// 40 + 60 * 50 / 100 = 70.
    		int fullProcessPersent = start + processPercent * persent / 100;
    		Logger.log("AddContactGroupIntentService", "ProgressListener onProgress persent="+persent+" fullProcessPersent="+fullProcessPersent);
			notifyProgress(fullProcessPersent);
    	}

    	@Override
    	public void onFinish(int errorCode, String msg) {
    		Logger.log("AddContactGroupIntentService", "ProgressListener onFinish errorCode="+errorCode+" msg="+msg+" uiProgressListener="+uiProgressListener);
    		// Unlike onProgress, the finish event goes straight to the UI listener without passing
    		// through notifyProgress.
    		if (uiProgressListener != null) {
    			uiProgressListener.onFinish(errorCode, msg);
    		}
    	}
    }
    
    /*** Service calls ***/
    /**
     * Enqueues adding of raw contacts to a contacts group
     */
    public static void loadContactsToGroup(
    		Context context, 
    		long groupId, 
    		String groupName, 
    		String accountName, 
    		String accountType, 
    		String[] rawContactsIds) {
    	// Nothing is enqueued for a null or empty id list.
    	if (rawContactsIds == null || rawContactsIds.length == 0) {
    		if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "AdsConfigurationUpdateService.loadContactsToGroup for EMPTY contacts list. Return.");
    		return;
    	}
    	if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "AdsConfigurationUpdateService.loadContactsToGroup group_id="+groupId+" contactsIds length="+rawContactsIds.length);
    	Intent intent = new Intent();
        intent.setAction("add_contacts_to_group");
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_type", accountType);
        intent.putExtra("raw_contact_ids", rawContactsIds);
        enqueue(context, intent);
    }
    /**
     * Enqueues import of contacts from a file into a contacts group
     */
    public static void importContactsToGroup(
    		Context context, 
    		String accountName, 
    		String accountType, 
    		long groupId, 
    		String groupName, 
    		Uri fileUri) {
    	if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "AdsConfigurationUpdateService.importContactsToGroup group_id="+groupId+" fileUri="+fileUri.toString());
    	Intent intent = new Intent();
        intent.setAction("import_contacts_to_group");
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_type", accountType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        // fileUri must be non-null because toString is called on it; the string travels in the
        // intent and onHandleWork passes it unchanged to importContactsFromFile.
        intent.putExtra("file_uri", fileUri.toString());
        enqueue(context, intent);
    }
    
    /**
     * Enqueues export of the contacts of a contacts group
     */
    public static void exportGroupContacts(Context context, 
    					long groupId,
    					String groupTitle,
    					String accountName, 
    					String accountType) {
    	if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "AddContactGroupIntentService.exportGroupContacts group_id="+groupId);
    	Intent intent = new Intent();
        intent.setAction("export_group_contacts");
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupTitle);
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_type", accountType);
        enqueue(context, intent);
    }

    /** 
     * Notifies the UI progress listener about the overall progress
     * @param persent overall progress in percent
     */
    private void notifyProgress(int persent) {
        // Copied to a local first, so a reset to null between the check and the call cannot cause
        // a null dereference.
        ProgressListener listener = AddContactGroupIntentService.uiProgressListener;
		if (listener != null) {
			listener.onProgress(persent);
    	}
    }
    /**
     * @return type of the work currently in progress
     */
    public static int getWorkType() {
    	// Returns 1 when idle, otherwise the code set by the running branch, from 2 to 7.
    	return currentWorkType;
    }
    /**
     * Adds listener to import event 
     */
    public static void addImportListener(ImportListener listener) {
    	if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "addUiProcessListener listener="+listener);
    	// Replaces any earlier listener, because only one is held at a time.
    	uiImportListener = listener;
    }
    public static void addProgressListener(ProgressListener listener) {
    	if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "addUiProgressListener listener="+listener);
    	uiProgressListener = listener;
    }
    /**
     * Removes the UI progress listener
     */
    public static void removeUiProgressListener() {
    	if (Logger.DEBUG) Logger.log("AddContactGroupIntentService", "removeUiProgressListener");
    	uiProgressListener = null;
    }
    /**
     * Enqueues work for this service
     */
    private static void enqueue(Context context, Intent intent) {
    	// Every job uses job id 1003; JobIntentService needs the same id for a service class
    	// across enqueue calls.
    	enqueueWork(context, AddContactGroupIntentService.class, 1003, intent);
    }
    
    /*** Notification handling ***/
    /**
     * Launches notification of data processing
     */
    private void showImportNotification(String title, 
    			String message, 
    			boolean indetermined,
				long groupId, 
				String groupName,
				String accountName, 
				String accountType) {
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		notificationBuilder.setSmallIcon(R.drawable.ic_notification);

		// Tapping the notification opens GroupContactsActivity for the imported group, with the
		// extras under that activity's own key names.
		Intent intent = new Intent(this, GroupContactsActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("groupName", groupName);
		intent.putExtra("accountName", accountName);
		intent.putExtra("accountType", accountType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with request code
		// 0, and FLAG_IMMUTABLE is required from Android 12 on.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
		if (indetermined) {
			notificationBuilder.setProgress(100, indetermined ? 0 : 100, false);
		} else {
			notificationBuilder.setProgress(0, 0, true);
		}
		// The notification is removed when tapped.
		notificationBuilder.setAutoCancel(true);
		// Id 111 is shared with showCompleteNotification and cancelNotification, so each one
		// replaces or removes the same notice.
		notificationManager.notify(111, notificationBuilder.build());
    }
    /**
     * Launches notification about data processing finishing
     */
    private void showCompleteNotification(String message) {
		notificationBuilder.setContentText(message);
		// A zero maximum with indeterminate set to false removes the progress bar.
		notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(111, notificationBuilder.build());
    }
    /**
     * Static, so UI code can remove the import notice without a service instance.
     */
    public static final void cancelNotification(Context context) {
        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(111);
    }
}
