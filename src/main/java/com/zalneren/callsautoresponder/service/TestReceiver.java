package com.zalneren.callsautoresponder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

/**
 * Target of the alarm notification's full-screen intent (NotificationHandler.showAlarmNotification).
 * The notification itself is the alarm: it rings and carries the Close action of
 * AlarmNotificationService, so this receiver only records that the full-screen intent fired.
 */
public class TestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("TestReceiver", "alarm full-screen intent received " + intent);
    }
}
