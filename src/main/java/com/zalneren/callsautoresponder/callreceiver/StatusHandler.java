/*
 * A foreground IntentService that passes each intent to the StatusHandlerUtils instance created in
 * onCreate. IntentService runs onHandleIntent on its own worker thread, one intent at a time, and
 * stops itself when the queue is empty. onCreate also starts a background HandlerThread, which
 * onDestroy quits, and enters the foreground when a refresh notification record is returned.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Process;

import app.notification.NotificationHandler;
import app.notification.NotificationRecord;

import logging.Logger;

public class StatusHandler extends IntentService {

    private StatusHandlerUtils handlerUtils;

    private HandlerThread thread;

    public StatusHandler() {
        super("StatusHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("StatusHandler", "onCreate");

        thread = new HandlerThread("StatusHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Context context = getApplicationContext();
        handlerUtils = new StatusHandlerUtils(context);

        // started notification
        NotificationHandler appComponents = NotificationHandler.getInstance(context);
        NotificationRecord notificationRecord = appComponents.showRefreshNotification();

        if (notificationRecord != null) {
            startForeground(notificationRecord.getId(), notificationRecord.getNotification());
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("StatusHandler", "onDestroy");
        if (thread != null) {
            thread.quit();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("StatusHandler", "onHandleIntent");
        handlerUtils.handleIntent(intent);
    }
}
