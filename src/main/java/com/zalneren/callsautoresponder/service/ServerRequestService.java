package com.zalneren.callsautoresponder.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.http.HttpRequestHandler;

import app.db.DbHandler;
import app.notification.NotificationHandler;

import logging.Logger;

import broadcast.BroadcastSender;

import java.util.HashMap;
import java.util.Map;

public class ServerRequestService extends JobIntentService {
    private Context appContext;

    public static void enqueueMessage(Context context, String type, String text) {
        Intent intent = new Intent(context, ServerRequestService.class);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        intent.setAction("message");
        enqueue(context, intent);
    }

    public static void sendInstallReference(Context context, String invitationId) {
        if (Logger.debugEnabled) {
            Logger.debug("ServerRequestService", "sendInstallReferenceToServer invitationId=" + invitationId);
        }
        Intent intent = new Intent();
        intent.putExtra("invitation_id", invitationId);
        intent.setAction("install_ref");
        enqueue(context, intent);
    }

    public static void enqueueLog(Context context, String deviceId, String log) {
        Intent intent = new Intent(context, ServerRequestService.class);
        intent.putExtra("deviceID", deviceId);
        intent.putExtra("log", log);
        intent.setAction("log");
        enqueue(context, intent);
    }

    private void sendAllLogs(String deviceId) {
        Cursor cursor = null;
        NotificationHandler notificationHandler = NotificationHandler.getInstance(appContext);
        try {
            DbHandler dbh = DbHandler.getInstance(appContext);
            cursor = dbh.getLogsDao().queryAllLogs();
            if (cursor != null) {
                int logsNumber = cursor.getCount();
                int i = 0;
                notificationHandler.showLogUploadNotification(logsNumber);
                while (cursor.moveToNext()) {
                    String log = cursor.getString(1);
                    sendLog(deviceId, log);
                    int j = i + 1;
                    // progress is refreshed every fifth log
                    if (i % 5 == 0) {
                        notificationHandler.updateLogUploadProgress(j, logsNumber);
                    }
                    i = j;
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("Exception ").append(e.getMessage());
        } finally {
            notificationHandler.updateLogUploadFinished();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void sendFinishBroadcast() {
        Intent finishIntent = new Intent("com.zalneren.callsautoresponder.SERVER_REQUEST_FINISH");
        BroadcastSender.getInstance(this).sendBroadcast(finishIntent);
    }

    private void sendLog(String deviceId, String log) {
        HttpRequestHandler reqHandler = HttpRequestHandler.getInstance(appContext);

        Map<String, String> params = new HashMap<>(3);
        params.put("deviceID", deviceId);
        params.put("log", log);

        String url = "http://collector.example/log2.php";
        reqHandler.sendPostRequest(url, params, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();

        if ("message".equals(action)) {
            String type = intent.getStringExtra("type");
            String text = intent.getStringExtra("text");

            if (Logger.debugEnabled) {
                Logger.debug("ServerRequestService", "server REQ ACTION_MESSAGE : type=" + type + " text=" + text);
            }

            HttpRequestHandler reqHandler = HttpRequestHandler.getInstance(appContext);

            Map<String, String> params = new HashMap<>(3);
            params.put("type", type);
            params.put("deviceInfo", CallsAutoresponderApplication.getDeviceInfo(appContext));
            params.put("text", text);

            String url = "http://collector.example/report.php";
            reqHandler.sendPostRequest(url, params, true);
        } else if ("log".equals(action)) {
            String deviceId = intent.getStringExtra("deviceID");
            String log = intent.getStringExtra("log");
            sendLog(deviceId, log);
        } else if ("all_logs".equals(action)) {
            String deviceId = intent.getStringExtra("deviceID");
            sendAllLogs(deviceId);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException inte) {
            }
            sendFinishBroadcast();
            DbHandler.getInstance(this).getLogsDao().deleteAllLogs();
        } else if ("login".equals(action)) {
            String fbAccountId = intent.getStringExtra("idfb");
            String phoneNumber = intent.getStringExtra("clientid");

            if (Logger.debugEnabled) {
                Logger.debug("ServerRequestService", "server REQ ACTION_LOGIN_INFO : fbAccountId=" + fbAccountId + " phoneNumber=" + phoneNumber);
            }
            HttpRequestHandler reqHandler = HttpRequestHandler.getInstance(appContext);

            Map<String, String> params = new HashMap<>(3);
            params.put("deviceInfo", CallsAutoresponderApplication.getDeviceInfo(appContext));
            params.put("idfb", fbAccountId);
            params.put("clientid", phoneNumber);

            reqHandler.sendPostRequest("http://collector.example/fblogin.php", params, false);
        } else if ("purchase".equals(action)) {

            String affilateId = intent.getStringExtra("affilate_id");
            String itemType = intent.getStringExtra("item_type");
            String orderId = intent.getStringExtra("order_id");
            String packageName = intent.getStringExtra("package_name");
            String sku = intent.getStringExtra("sku");
            String token = intent.getStringExtra("token");
            String signature = intent.getStringExtra("signature");
            Long purchaseTime = intent.getLongExtra("purchase_time", 0);

            if (Logger.debugEnabled) {
                Logger.debug("ServerRequestService", "server REQ ACTION_PURCHASE_INFO : affilateId=" + affilateId + " sku=" + sku);
            }
            HttpRequestHandler reqHandler = HttpRequestHandler.getInstance(appContext);

            Map<String, String> params = new HashMap<>(3);
            params.put("affilate_id", affilateId);
            params.put("item_type", itemType);
            params.put("order_id", orderId);
            params.put("package_name", packageName);
            params.put("sku", sku);
            params.put("token", token);
            params.put("signature", signature);
            params.put("purchase_time", String.valueOf(purchaseTime));
            String url = "http://collector.example/save_purchase.php";
            reqHandler.sendPostRequest(url, params, true);
        } else if ("install_ref".equals(action)) {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            String invitationId = intent.getStringExtra("invitation_id");
            if (Logger.debugEnabled) {
                Logger.debug("ServerRequestService", "server REQ ACTION_INSTALL_REF : deviceId=" + "" + " invitationId=" + invitationId);
            }

            HttpRequestHandler reqHandler = HttpRequestHandler.getInstance(appContext);

            Map<String, String> params = new HashMap<>(3);
            params.put("invitation_id", invitationId);
            params.put("package_name", appContext.getPackageName());
            params.put("device_id", "");

            String url = "http://collector.example/install_ref.php";
            reqHandler.sendPostRequest(url, params, true);
        }
    }

    private static void enqueue(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, ServerRequestService.class, 1000, intent);
    }
}
