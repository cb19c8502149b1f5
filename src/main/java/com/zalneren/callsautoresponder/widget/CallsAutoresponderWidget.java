/*
 * Draws a home-screen status widget. When no responder profile is active, it shows a red bullet
 * with an x that opens the main activity. When a profile is active, it shows a green bullet with
 * the respond counter that opens the ShortStatus screen. sendUpdateBroadcast lets other code
 * request a redraw, which arrives in onUpdate through the system's update action.
 */
package com.zalneren.callsautoresponder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

import broadcast.BroadcastSender;

public class CallsAutoresponderWidget extends AppWidgetProvider {

	// Sends an update broadcast to all instances of this widget
	public static void sendUpdateBroadcast(Context context) {
		if (Logger.enabled) Logger.debug("CallsAutoresponderWidget", "sent APPWIDGET_UPDATE Broadcast");

		try {
			// The explicit component, the update action and the full id list make onUpdate run for
			// every placed instance of this widget; when none are placed, the id array is empty.
			Intent updateIntent = new Intent(context, com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget.class);
			int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			BroadcastSender.getInstance(context).sendBroadcast(updateIntent);
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers never get an exception from a refresh
			// request.
			Logger.error("CallsAutoresponderWidget", "sent  APPWIDGET_UPDATE Broadcast exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Logger.debug("CallsAutoresponderWidget", "onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Logger.debug("CallsAutoresponderWidget", "onEnabled");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Logger.debug("CallsAutoresponderWidget", "CallsAutoresponderWidget.onUpdate");
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		PendingIntent pendingIntent;

		// Here -1 is taken to mean no active profile; any other id selects the active branch.
		int activeProfileId = StatusHandlerUtils.getCurrentRespProfileId(context);
		Logger.debug("CallsAutoresponderWidget", "CallsAutoresponderWidget.onUpdate active_profile_id=" + activeProfileId);

		if (activeProfileId == -1) {
			updateViews.setInt(R.id.textView, "setBackgroundResource", R.drawable.bullet_red);
			updateViews.setTextViewText(R.id.textView, "x");
			Intent intent = new Intent(context, CallsAutoresponderApplication.getMainActivityClass(context));
			// Both branches use request code 0. FLAG_UPDATE_CURRENT refreshes an existing matching
			// PendingIntent, and FLAG_IMMUTABLE is required for PendingIntents when targeting
			// Android 12 or later.
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			updateViews.setInt(R.id.textView, "setBackgroundResource", R.drawable.bullet_green);
			// The counter is turned into text, so a counter of 4 shows as 4 inside the green
			// bullet.
			updateViews.setTextViewText(R.id.textView, String.valueOf(StatusHandlerUtils.getRespondCounter(context)));
			Intent intent = new Intent(context, ShortStatus.class);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		try {
			if (Logger.enabled)
				Logger.debug("CallsAutoresponderWidget", "appWidgetManager.updateAppWidget");
			updateViews.setOnClickPendingIntent(R.id.imageButton, pendingIntent);
			// Re-queries the ids instead of using the appWidgetIds argument, so every instance of
			// this widget gets the same views even when the system asked to update only some of
			// them.
			appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, CallsAutoresponderWidget.class)), updateViews);
		} catch (Exception e) {
			// Update failures are only logged, and only when logging is enabled; no exception
			// leaves onUpdate.
			if (Logger.enabled)
				Logger.warning("CallsAutoresponderWidget", "Error widget update : " + e.getMessage());
		}
	}
}
