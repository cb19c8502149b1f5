/*
 * Runs response work on the IntentService worker thread, one intent at a time. The static helpers
 * start it with one of three actions. "send" creates sending records for a profile's current
 * status and message, then sends them. "resend" and "resend_one" update stored sending records,
 * for a whole profile run or for one record, and pass them to ResponseHandler. onCreate shows a
 * sending notification and enters the foreground before any intent is handled.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.screen.ReportsList;

import app.db.DbHandler;

import app.notification.NotificationHandler;
import app.notification.NotificationRecord;
import app.notification.ResponseHandler;

import logging.Logger;

/**
 *
 * Intent service: creates sending records and sends or resends responses.
 *
 */
public class SenderService extends IntentService {

	/**
	 * Set in onCreate through initServices, before onHandleIntent runs.
	 */
	private Context context;
	private NotificationHandler appComponents;

	private DbHandler profileDatabase;

	public SenderService() {
		super("SenderService");
	}

	private void initServices() {
		context = getApplicationContext();
		profileDatabase = DbHandler.getInstance(context);

		appComponents = NotificationHandler.getInstance(context);
		// force notification
		NotificationRecord notificationRecord = appComponents.showSendingNotification();

		if (notificationRecord != null) {
			startForeground(notificationRecord.getId(), notificationRecord.getNotification());
		}
	}

	/**
	 * sentId identifies one stored sent record and is handled by the resend_one branch.
	 */
	public static void resendSentMessage(Context ctx, int sentId) {
		if (Logger.enabled) Logger.debug("SenderService", "resendErrorMessages sentId "+sentId);

		Intent resendIntent = new Intent(ctx, SenderService.class);
		resendIntent.setAction("resend_one");
		resendIntent.putExtra("sent_id", sentId);
		startSenderService(ctx, resendIntent);
	}

	/**
	 * status travels as the extra "run_id", and the resend branch reads it back as runId.
	 */
	public static void resendProfileMessages(Context ctx, long profileId, int status) {
		if (Logger.enabled) Logger.debug("SenderService", "resendErrorMessages profile "+profileId);

		Intent resendIntent = new Intent(ctx, SenderService.class);
		resendIntent.setAction("resend");
		resendIntent.putExtra("profile_id", profileId);
		resendIntent.putExtra("run_id", status);
		startSenderService(ctx, resendIntent);
	}

	/**
	 * From API 26 the foreground variant is used, and initServices must then call startForeground.
	 */
	public static void startSenderService(Context ctx, Intent sendIntent) {
		Logger.log("SenderService", "#### SendSmsService.startIt");

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ctx.startForegroundService(sendIntent);
		} else {
			ctx.startService(sendIntent);
		}

	}

	public static void startSending(Context ctx, int profileId, long time) {
		if (Logger.enabled) Logger.debug("SenderService", "startSending profileId="+profileId);

		Intent sendIntent = new Intent(ctx, SenderService.class);
		sendIntent.setAction("send");
		sendIntent.putExtra("profile_id", profileId);
		sendIntent.putExtra("time", time);
		startSenderService(ctx, sendIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initServices();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (Logger.enabled) Logger.debug("SenderService", "onHandleIntent : "+action);

		if ("send".equals(action)) {
			// A missing profile_id gives -1, which is passed to getProfile. A null profile, status
			// or message ends the intent without sending.
			int profileId = intent.getIntExtra("profile_id", -1);
			if (Logger.enabled) Logger.debug("SenderService", "profileId profileId="+profileId);

			Profile profileData = profileDatabase.getProfile(profileId, false);
			if (profileData == null) return;

			Status profileStatus = profileData.getStatus();
			if (profileStatus == null) return;

			Message messageData = profileStatus.getMessage();
			// When the status does not carry its message, the message is loaded by id.
			if (messageData == null) {
				messageData = profileDatabase.getMessageDao().getMessage(profileStatus.getMessageId());
			}
			if (messageData == null) return;

			// Sending records must exist before sendResponseArray, which sends every queued
			// (status 1) record; the message type passed to it is only logged as the send type.
			profileDatabase.createSendingMessages(profileData.getId(), profileData.getLastRunId(),
					profileStatus.getId(), profileStatus.getType(), profileStatus.getName(),
					messageData.getId(), messageData.getType());

			ResponseHandler.sendResponseArray(context, messageData.getType());

			appComponents.showSenderNotification(profileStatus.getName());

		} else if ("resend".equals(action)) {
			// Read as a long, while startSending writes an int under the same key. A missing value
			// becomes -1.
			long profileId = intent.getLongExtra("profile_id", -1);
			int runId = intent.getIntExtra("run_id", -1);
			profileDatabase.updateSending(profileId, runId);

			// profile status updated
			ReportsList.callNoop();

			ResponseHandler.resendProfileMessages(context, profileId, runId);

		} else if ("resend_one".equals(action)) {
			int sentId = intent.getIntExtra("sent_id", -1);
			// The one-argument overload updates a single record rather than a whole run.
			profileDatabase.updateSending(sentId);

			// profile status updated
			ReportsList.callNoop();

			ResponseHandler.resendMessage(context, sentId);
		}

	}
}
