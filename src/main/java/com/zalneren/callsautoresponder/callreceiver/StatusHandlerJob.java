/*
 * JobIntentService counterpart of StatusHandler: enqueue schedules an intent as work, and
 * onHandleWork passes it to the StatusHandlerUtils built in onCreate.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import logging.Logger;

public class StatusHandlerJob extends JobIntentService {

    private Context context;
    private StatusHandlerUtils handlerUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("StatusHandlerJob", "onCreate");

        context = getApplicationContext();
        handlerUtils = new StatusHandlerUtils(context);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Logger.debug("StatusHandlerJob", "onHandleWork");
        handlerUtils.handleIntent(intent);
    }

    public static void enqueue(Context contextEnc, Intent intent) {
        // JobIntentService expects the same job id for every enqueue of one class, so 1004 must
        // stay fixed.
        enqueueWork(contextEnc, StatusHandlerJob.class, 1004, intent);
    }
}
