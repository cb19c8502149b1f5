/*
 * Handles two alarm broadcasts: a resend action that flushes pending SMS through SendSmsService,
 * and a start action whose extras pick a profile and whether to activate it or finish it through
 * StatusHandlerUtils. scheduleAlarm and registerExactAlarm are the scheduling side: they register
 * an exact wall-clock wakeup alarm that delivers the PendingIntent passed in.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zalneren.callsautoresponder.response.SendSmsService;

import logging.Logger;

/**
 *
 * Receiver for handling Start Profile activity and resend SMS pending requests.
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * onReceive compares the incoming action with these strings, so an alarm has an effect here
	 * only if its intent carries one of them.
	 */
	public static String actionStartSendSms = "ACTION_START_SEND_SMS";
	public static String actionStartResendSms = "ACTION_START_RESEND_SMS";

	public static void scheduleAlarm(@NonNull Context ctx, @NonNull PendingIntent alarmIntent, long when) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// registerExactAlarm - set Exact Alarm.
		registerExactAlarm(am, alarmIntent, when);
	}

	@TargetApi(23)
	public static void registerExactAlarm(@NonNull AlarmManager am, @NonNull PendingIntent alarmIntent, long when) {
		// On API 31 and newer, exact alarms need the user's permission. Without it the method logs
		// and returns, so no alarm is registered and the caller gets no signal.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if ( !am.canScheduleExactAlarms() ) {
				Logger.debug("AlarmReceiver", "registerExactAlarmFor23 NOT canScheduleExactAlarms. Return.");
				return; // cannot set exact alarm.
			}
		}
		// RTC_WAKEUP reads when as wall-clock milliseconds since the epoch and wakes the device.
		// setExactAndAllowWhileIdle also fires while the device is in Doze.
		am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug("AlarmReceiver", "onReceive action="+action);
		System.out.println("AlarmReceiver onReceive action="+action);

		if (actionStartResendSms.equals(action)) {
			SendSmsService.sendPendingSmsArray(context);
			return;
		}

		if (actionStartSendSms.equals(action)) {
			// get intent parameters
			Bundle extras = intent.getExtras();
			// If the keys are absent, profileId becomes -1 and turnOn becomes false, so such an
			// intent reaches finishWorkingProfile with id -1.
			int profileId = extras.getInt("profile_id", -1);
			boolean turnOn = extras.getBoolean("turn_on", false);

			Logger.debug("AlarmReceiver", "receive Alarm : profileId=" + profileId + " turn on is " + turnOn);
			if (turnOn) {
				StatusHandlerUtils.activateProfile(true, context, profileId);
			} else {
				StatusHandlerUtils.finishWorkingProfile(true, context, profileId, 1);
			}
		}
	}
}
