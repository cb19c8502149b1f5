/*
 * Draws a one-button widget that toggles the default profile. It shows an off image when the
 * default profile is the one currently responding and an on image otherwise. A tap sends the
 * matching ACTION_DEFAULT_OFF or ACTION_DEFAULT_ON intent to the StatusHandler service.
 * sendUpdateBroadcast asks the system to rerun onUpdate for every instance so the button can
 * follow the new state. onUpdate also creates a new default busy profile in the database when the
 * stored one is missing or has no status.
 */
package com.zalneren.callsautoresponder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

import app.db.DbHandler;

import broadcast.BroadcastSender;

public class OneStatusWidget extends AppWidgetProvider {

	// Sends an update broadcast to all instances of this widget
	public static void sendUpdateBroadcast(Context context) {
		if (Logger.enabled) Logger.debug("OneStatusWidget", "sent APPWIDGET_UPDATE Broadcast to OneStatusWidget");

		try {
			Intent updateOneStatusWidgetWidgetIntent = new Intent(context, com.zalneren.callsautoresponder.widget.OneStatusWidget.class);
			updateOneStatusWidgetWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			// The id array lists every placed instance of this widget and is empty when none
			// exist; the explicit component targets only this provider.
			int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, com.zalneren.callsautoresponder.widget.OneStatusWidget.class));
			updateOneStatusWidgetWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			BroadcastSender.getInstance(context).sendBroadcast(updateOneStatusWidgetWidgetIntent);
		} catch (Exception e) {
			// Exceptions are logged here and never rethrown to the caller.
			Logger.error("OneStatusWidget", "updateWidget  APPWIDGET_UPDATE Broadcast to OneStatusWidget exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (Logger.enabled) Logger.debug("OneStatusWidget", "OneStatusWidget.onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		if (Logger.enabled) Logger.debug("OneStatusWidget", "OneStatusWidget.onEnabled");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PendingIntent pendingIntent;
		if (Logger.enabled) Logger.debug("OneStatusWidget", "OneStatusWidget.onUpdate");
        int currentRespProfileId = StatusHandlerUtils.getCurrentRespProfileId(context);
        DbHandler dbHandler = DbHandler.getInstance(context);
        // Looks up the default profile's id, then loads that profile to check that it exists and
        // has a status.
        int defaultProfileId = dbHandler.getProfileDao().getDefaultProfileId();
        Profile defaultProfile = dbHandler.getProfile(defaultProfileId, false);
        // A missing default profile, or one without a status, is replaced by a newly created
        // default busy profile. Its long id is narrowed to int so that the comparison below uses
        // the new id.
        if (defaultProfile == null || defaultProfile.getStatus() == null) {
            defaultProfileId = (int)DbHandler.initDefaultBusyProfile(context, dbHandler.getDatabase());
            if (Logger.enabled) Logger.debug("OneStatusWidget", "OneStatusWidget CREATE defaultProfileId=" + defaultProfileId);
        }
        Intent intent = new Intent(context, StatusHandler.class);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.on_off_widget_layout);

        // Equal ids mean the default profile is active, so the button offers to stop it. Any other
        // state, including no active profile, offers to start it.
        if (currentRespProfileId == defaultProfileId) {
            // "off switch" should be displayed
            if (Logger.enabled) Logger.debug("OneStatusWidget", "default profile is working. Show off button and stop profile on the click.");
            updateViews.setInt(R.id.imageButton, "setImageResource", R.drawable.app_off);
            intent.setAction("com.zalneren.callsautoresponder.ACTION_DEFAULT_OFF");
        } else {
            // "on switch" is displayed
            if (Logger.enabled) Logger.debug("OneStatusWidget", "default profile isn't working. Show on button and start profile on click.");
            updateViews.setInt(R.id.imageButton, "setImageResource", R.drawable.app_on);
            intent.setAction("com.zalneren.callsautoresponder.ACTION_DEFAULT_ON");
        }
		try {
			// FLAG_ONE_SHOT lets each PendingIntent fire only once, and every onUpdate builds a
			// fresh one. The on and off intents share request code 0 but have different actions,
			// so they stay distinct PendingIntents.
			pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			updateViews.setOnClickPendingIntent(R.id.imageButton, pendingIntent);
			// Re-queries the ids instead of using appWidgetIds, so every placed instance shows the
			// same button and action.
			appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, OneStatusWidget.class)), updateViews);
		} catch (Exception e) {
			if (Logger.enabled) Logger.warning("OneStatusWidget", "Error widget update : " + e.getMessage());
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
 }
