package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.android.volley.VolleyError;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.http.ActivationResponseData;
import com.zalneren.callsautoresponder.http.CheckLicenceResponseData;
import com.zalneren.callsautoresponder.http.GsonRequest;
import com.zalneren.callsautoresponder.http.HttpRequestHandler;
import com.zalneren.web.keywordsmsautoreply.R;

import org.json.JSONObject;

import app.billing.model.SettingsHandler;
import app.db.DbHandler;
import app.notification.NotificationHandler;

import logging.Logger;

public class UpdateService extends JobIntentService {
    private static final String ACTION_CHECK_UPDATE = "check_update_action";
    private static final String CHECK_ACTIVATION_DATA = "check_activation_data";
    private static final int UPDATE_JOB_ID = 1002;
    public static final int UPDATE_SUCCESS_RESULT = 1100;
    protected Context appContext;
    private String updateUrl;

    private void checkActivation() {
        Logger.info("UpdateService", "-- actionCheckActivationData");
        SettingsHandler settings = SettingsHandler.getInstance(appContext);
        HttpRequestHandler httpHandler = HttpRequestHandler.getInstance(appContext);
        String url = appContext.getResources().getString(R.string.activation_query_url);

        String activationUser = settings.getString("activation_user", "");
        String serialKey = settings.getString("serial_key", "");
        String deviceUuid = settings.getString("device_uuid", "");

        String updatedUrl = url.replaceFirst("%s", activationUser).replaceFirst("%s", serialKey).replaceFirst("%s", deviceUuid);
        httpHandler.sendGetRequest(new GsonRequest<>(
                updatedUrl, ActivationResponseData.class, null,
                this::onActivationResult,
                UpdateService::logActivationError
        ), "query_activation_data");
    }

    private void checkLicenceOrder() {
        Logger.info("UpdateService", "-- actionCheckLisenceOrderStatus");
        SettingsHandler settings = SettingsHandler.getInstance(appContext);
        HttpRequestHandler httpHandler = HttpRequestHandler.getInstance(appContext);
        String url = appContext.getResources().getString(R.string.check_lisence_url);

        String activationUser = settings.getString("activation_user", "");
        String serialKey = settings.getString("serial_key", "");

        String updatedUrl = url.replaceFirst("%s", activationUser).replaceFirst("%s", serialKey);
        httpHandler.sendGetRequest(new GsonRequest<>(
                updatedUrl, CheckLicenceResponseData.class, null,
                this::onLicenceResult,
                UpdateService::logLicenceError
        ), "query_activation_data");
    }

    private void checkUpdate(ResultReceiver resultReceiver) {
        HttpRequestHandler reqHandler = HttpRequestHandler.getInstance(appContext);
        try {
            String jsonString = reqHandler.sendGetStringRequestSynchrony(updateUrl, "check_update");
            JSONObject jsonData = new JSONObject(jsonString);
            int newVersion = jsonData.getInt("versionCode");
            int currentVersion = CallsAutoresponderApplication.getVersionCode(appContext);
            String appUrl = jsonData.getString("appUrl");
            Bundle bundle = new Bundle();
            if (newVersion > currentVersion) {
                Logger.debug("UpdateService", "Found new version " + newVersion + " " + appUrl);
                SettingsHandler.getInstance(appContext).saveString("update_url", appUrl, false);
                SettingsHandler.getInstance(appContext).saveBoolean("need_update", true, true);
                bundle.putBoolean("result_param", true);
            } else {
                bundle.putBoolean("result_param", false);
            }
            if (resultReceiver != null) {
                resultReceiver.send(UPDATE_SUCCESS_RESULT, bundle);
            }
        } catch (Exception e) {
            Logger.warn("UpdateService", "check update exception " + e.getMessage());
            if (resultReceiver != null) {
                resultReceiver.send(UPDATE_SUCCESS_RESULT, new Bundle());
            }
        }
    }

    public static void requestActivationCheck(Context context) {
        Logger.debug("UpdateService", "checkActivationUserPassword");
        Intent sendIntent = new Intent();
        sendIntent.setAction(CHECK_ACTIVATION_DATA);
        enqueue(context, sendIntent);
    }

    public static void requestUpdateCheck(Context context, UpdateResultReceiver.UpdateCallback callback) {
        Logger.debug("UpdateService", "checkUpdate");
        Intent sendIntent = new Intent();
        sendIntent.setAction(ACTION_CHECK_UPDATE);
        if (callback != null) {
            UpdateResultReceiver receiver = new UpdateResultReceiver(new Handler(context.getMainLooper()));
            receiver.setListener(callback);
            sendIntent.putExtra("result_receiver", receiver);
        }
        enqueue(context, sendIntent);
    }

    private void deactivate() {
        SettingsHandler sh = SettingsHandler.getInstance(appContext);
        sh.saveBoolean("application_activated", false, true);
        NotificationHandler.getInstance(appContext).showActivationRequiredNotification();

        DbHandler dbh = DbHandler.getInstance(appContext);
        dbh.getProfileDao().turnOffAllProfiles();
    }

    private void initUpdateUrl() {
        appContext = getApplicationContext();
        updateUrl = appContext.getResources().getString(R.string.update_url);
        Logger.debug("UpdateService", "Application check version url : " + updateUrl);
    }

    private void onActivationResult(ActivationResponseData data) {
        if (data.getResultCode().intValue() == -1) {
            Logger.info("UpdateService", "Activation don't exist.");
            deactivate();
        } else {
            Logger.info("UpdateService", "Check activation result: " + data.getResultCode() + " " + data.getResultDescription());
        }
    }

    private void onLicenceResult(CheckLicenceResponseData data) {
        Logger.info("UpdateService", "Check License Order Status result: " + data.toString());

        if (!data.getSuccess()) {
            Logger.info("UpdateService", "Activation don't exist.");
            deactivate();
        }
    }

    private static void logActivationError(VolleyError error) {
        Logger.warn("UpdateService", "Error check activation : " + error.getMessage());
    }
    private static void logLicenceError(VolleyError error) {
        Logger.warn("UpdateService", "Error check activation : " + error.getMessage());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initUpdateUrl();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        Logger.debug("UpdateService", "onHandleWork action " + action);
        if (ACTION_CHECK_UPDATE.equals(action)) {
            checkUpdate(intent.getParcelableExtra("result_receiver"));
        } else if (CHECK_ACTIVATION_DATA.equals(action)) {
            checkActivation();
            checkLicenceOrder();
        }
    }

    private static void enqueue(Context context, Intent intent) {
        enqueueWork(context, UpdateService.class, UPDATE_JOB_ID, intent);
    }
}
