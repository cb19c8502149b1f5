package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.db.DbHandler;
import app.notification.NotificationHandler;
import app.notification.NotificationRecord;

public class WriteLogService extends IntentService {
    protected DbHandler appDatabase;
    private Context appContext;
    protected NotificationHandler statsTracker;

    public WriteLogService() {
        super("WriteLogService");
    }

    public static void sendLog(Context context, String logString) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WriteLogService.class);
        intent.setAction("send_log");
        intent.putExtra("log_string", logString);
        startLogService(context, intent);
    }

    public static void startLogService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appDatabase = DbHandler.getInstance(appContext);
        statsTracker = NotificationHandler.getInstance(appContext);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("send_log".equals(action)) {
            NotificationRecord notificationData = statsTracker.showDebugNotification();
            if (notificationData != null) {
                startForeground(notificationData.getId(), notificationData.getNotification());
            }
            String log = intent.getStringExtra("log_string");
            appDatabase.getLogsDao().addLog(log);
        }
    }
}
