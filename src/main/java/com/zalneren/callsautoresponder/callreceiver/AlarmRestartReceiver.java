package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import compat.DeviceUnlockChecker;

import broadcast.BroadcastSender;

import app.billing.model.AppConfig;
import app.billing.model.SettingsHandler;

import logging.Logger;

/**
 *
 * Handles BOOT and UPDATE actions to restart profile activation alarms
 *
 */
public class AlarmRestartReceiver extends BroadcastReceiver {

	/**
	 * Listeners must register for this exact action string.
	 */
	public static void sendUpgradeEvent(Context context){
		if (Logger.enabled) Logger.debug("AlarmRestartReceiver", "sendUpgradeEvent");
		Intent intent = new Intent();
		intent.setAction("com.zalneren.intent.action.ACTION_PACKAGE_REPLACED");
		// Addressed to this app, so the manifest receiver gets it on API 26+.
		intent.setPackage(context.getPackageName());
		BroadcastSender.getInstance(context).sendBroadcast(intent);

	}

	/**
	 * Runs for every delivered action, not only boot. Profiles and update alarms are refreshed
	 * whatever the action is.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (Logger.enabled) Logger.debug("AlarmRestartReceiver", "BOOT/Upgrade Received. action="+action+", user unlocked: "+DeviceUnlockChecker.isUserUnlocked(context));

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// boot with action Intent.ACTION_LOCKED_BOOT_COMPLETED
			if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {}
		} else {
			// boot with action Intent.ACTION_BOOT_COMPLETED
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {}
		}

		// refresh all actions
		StatusHandlerUtils.refreshAllProfilesAction(true, context);

		// set update alarm if the application is activated
		if ( AppConfig.isActivationRequired()
				&& SettingsHandler.getInstance(context).getBoolean("application_activated", false) ) {
			// 259200000 ms is 72 hours (3 × 24 × 3600 × 1000).
			UpdateReceiver.setUpdateAlarm(context, 259200000L, 8);
		}

		// refresh update alarms
		UpdateReceiver.refreshAlarms(context);
	}
}
