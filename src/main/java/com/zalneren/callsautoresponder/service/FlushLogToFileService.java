/*
 * Writes logs held in the database out to a file as background work: enqueueFlush queues an empty
 * intent, and onHandleWork calls the logs DAO through the DbHandler fetched in onCreate.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.db.DbHandler;

public class FlushLogToFileService extends JobIntentService {

    protected DbHandler database;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        database = DbHandler.getInstance(context);
    }

    public static void enqueueFlush(Context context) {
        JobIntentService.enqueueWork(context, FlushLogToFileService.class, 1008, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        database.getLogsDao().flashDbToFile();
    }

}
