/*
 * Runs log exports to a file in the background, either the general log or the detail log of one
 * profile and run, and reports progress to a UI listener. Callers register a listener with
 * setUiProgressListener and enqueue work with enqueueGeneralLog or enqueueDetailLog. onHandleWork
 * then calls the sending DAO, which reports through ExportProgressListener, and that adapter
 * forwards to the static listener. The listener and the exporting flag are static and so shared
 * across service instances. onDestroy clears the listener, so the UI must set it again to get
 * updates from later exports.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.db.DbHandler;

public class ExportLogsIntentService extends JobIntentService {

    /**
     * Static so UI code can set it without a service reference; each setUiProgressListener call
     * replaces it, so only one listener receives updates.
     */
    private static listeners.ProgressListener progressListener;
    private Context context;
    /**
     * Set to true before an export starts inside onHandleWork and back to false after the branch
     * ends.
     */
    private static boolean exporting;


    public static void setUiProgressListener(listeners.ProgressListener indicator) {
        if (logging.Logger.DEBUG) logging.Logger.info("ExportLogsIntentService", "addUiProgressListener listener=" + indicator);
        progressListener = indicator;
    }


    /**
     * Both enqueue methods store the same extras and differ only in the action. The appendFile
     * argument is stored under the "isDetailLog" key, which onHandleWork does not read.
     */
    public static void enqueueDetailLog(Context context, String fileName, boolean appendFile, long profileId, int runId) {
        if (logging.Logger.DEBUG) logging.Logger.info("ExportLogsIntentService", "exportGeneralLogs");
        Intent intent = new Intent();
        intent.putExtra("fileName", fileName);
        intent.putExtra("isDetailLog", appendFile);
        intent.putExtra("profileId", profileId);
        intent.putExtra("runId", runId);
        intent.setAction("export_detail_log");
        ExportLogsIntentService.enqueue(context, intent);
    }

    public static void enqueueGeneralLog(Context context, String fileName, boolean appendFile, long profileId, int runId) {
        if (logging.Logger.DEBUG) logging.Logger.info("ExportLogsIntentService", "exportGeneralLogs");
        Intent intent = new Intent();
        intent.putExtra("fileName", fileName);
        intent.putExtra("isDetailLog", appendFile);
        intent.putExtra("profileId", profileId);
        intent.putExtra("runId", runId);
        intent.setAction("export_general_log");
        ExportLogsIntentService.enqueue(context, intent);
    }

    private void reportProgress(int persent) {
        // Reads the static field once, so a null written by onDestroy or setUiProgressListener
        // between the check and the call cannot cause a NullPointerException.
        listeners.ProgressListener current = progressListener;
        if (current != null) {
            current.onProgress(persent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        context = null;
        // Clearing the static listener drops the UI reference when the service ends.
        progressListener = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) return;


        String action = intent.getAction();
        logging.Logger.info("ExportLogsIntentService", "onHandleIntent action=" + action);
        if ("export_general_log".equals(action)) {
            exporting = true;
            final String fileName = intent.getStringExtra("fileName");
            logging.Logger.info("ExportLogsIntentService", "exportSentListLogs fileName=" + fileName);
            // The general export uses only fileName; the stored profileId and runId are not read
            // on this path.
            DbHandler.getInstance(context).getSendingDao().exportGeneralLogs(fileName, new ExportProgressListener());
            logging.Logger.info("ExportLogsIntentService", "exportSentLogs finished.");
        } else if ("export_detail_log".equals(action)) {
            exporting = true;
            final String fileName = intent.getStringExtra("fileName");
            // -1 is returned when the extra is absent.
            final long profileId = intent.getLongExtra("profileId", -1L);
            final int runId = intent.getIntExtra("runId", -1);
            logging.Logger.info("ExportLogsIntentService", "exportSentLogs fileName=" + fileName + " profileId=" + profileId + " runId=" + runId);
            DbHandler.getInstance(context).getSendingDao().exportDetailLogs(fileName, profileId, runId, new ExportProgressListener());
            if (logging.Logger.DEBUG) logging.Logger.info("ExportLogsIntentService", "exportSentLogs finished.");
        }
        // Reached after either branch and for unknown actions, so the flag is reset after each
        // normal work item.
        exporting = false;
    }


    private static void enqueue(Context context, Intent intent) {
        // 1009 is the job id used for every enqueue of this service class.
        JobIntentService.enqueueWork(context, ExportLogsIntentService.class, 1009, intent);
    }


    /**
     * Adapter handed to the DAO that forwards progress and the final result to whichever UI
     * listener is registered at that moment.
     */
    public class ExportProgressListener implements listeners.ProgressListener {

        @Override
        public void onProgress(int persent) {
            if (logging.Logger.DEBUG) logging.Logger.info("ExportLogsIntentService", "ProgressListener onProgress persent=" + persent);
            reportProgress(persent);
        }

        @Override
        public void onFinish(int result, String text) {
            if (progressListener != null) {
                progressListener.onFinish(result, text);
            }
        }
    }
}
