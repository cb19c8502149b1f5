/*
 * Schedules and handles app maintenance alarms that return as broadcasts to this receiver, each
 * tagged with an integer "update_type" extra. The static setters build a PendingIntent whose
 * request code names the alarm slot; with FLAG_UPDATE_CURRENT, a repeat call with the same code
 * resolves to the same PendingIntent with refreshed extras. AlarmReceiver.scheduleAlarm then
 * registers it. onReceive dispatches on the type to run update, activation or purchase checks,
 * re-arm recurring checks, end trials or show expiration notifications. The keyword-related
 * setters do nothing unless AppConfig.hasKeywords is true.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.billing.BillingHandler;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.UpdateService;

import app.billing.model.AppConfig;
import app.db.DbHandler;
import app.notification.NotificationHandler;

import logging.Logger;

import java.util.Date;

public class UpdateReceiver extends BroadcastReceiver {

    public static void refreshAlarms(Context context) {

        Logger.debug("UpdateReceiver", "refreshAlarms");


        if (AppConfig.hasKeywords(context)) {
            // The expiration date comes from the result DAO and is passed on as an absolute time.
            long expirationDate = DbHandler.getInstance(context).getResultDao().getExpirationDate();
            UpdateReceiver.setKeywordExpirationAlarm(context, expirationDate);

        }

    }



    public static void setKeywordExpirationAlarm(Context context,  long expirationDate) {

        if (AppConfig.hasKeywords(context)) {

            // alarm set 2 days before keyword expiration
            long twoDaysMillis = 2 * 24 * 60 * 60 * 1000;

            // Example: an expiration at time T yields an alarm at T minus 172,800,000 ms.
            long alarmDate = expirationDate - twoDaysMillis;

            // A fixed code means each call targets the same pending intent slot as the previous
            // expiry alarm.
            int requestCode = 12000;

            Intent intent = new Intent(context, UpdateReceiver.class);
            // Type 9 makes onReceive show the keyword sale expiration notification.
            intent.putExtra("update_type", 9);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmReceiver.scheduleAlarm(context, pendingIntent, alarmDate);

            Logger.debug("UpdateReceiver", "setKeywordExpirationAlarm rqCode="+requestCode+"for date=" + new Date(alarmDate).toString());


        }
    }

    public static void setKeywordQueryAlarm(Context context, long alarmDate, int subscriptionId) {

        if (AppConfig.hasKeywords(context)) {

            Intent intent = new Intent(context, UpdateReceiver.class);
            intent.putExtra("update_type", 7);

            // One slot per subscription, e.g. subscription 5 gives code 10005; alarmDate is an
            // absolute time, unlike the delay taken by the trial and update setters.
            int requestCode = 10000 + subscriptionId;


            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmReceiver.scheduleAlarm(context, pendingIntent, alarmDate);

            Logger.debug("UpdateReceiver", "setKeywordQueryAlarm rqCode="+requestCode+"for date=" + new Date(alarmDate).toString()+" subscriptionId "+subscriptionId);


        }
    }

    public static void setTrialExpirationAlarm(Context context, long time, int type) {

        if (AppConfig.hasKeywords(context)) {

            Intent intent = new Intent(context, UpdateReceiver.class);
            intent.putExtra("update_type", type);

            int requestCode = requestCodeForType(type);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // time is a delay from now, e.g. 86,400,000 fires one day later.
            long alarmTime = System.currentTimeMillis() + time;

            AlarmReceiver.scheduleAlarm(context, pendingIntent, alarmTime);

            Logger.debug("UpdateReceiver", "setTrialExpirationAlarm date=" + new Date(alarmTime).toString() + " in " + time + " millisec");


        }
    }


    /**
     * Unlike the keyword setters, this one is not gated on AppConfig.hasKeywords.
     */
    public static void setUpdateAlarm(Context context, long time, int type) {

        Intent intent = new Intent(context, UpdateReceiver.class);
        intent.putExtra("update_type", type);

        int requestCode = requestCodeForType(type);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long alarmTime = System.currentTimeMillis() + time;

        AlarmReceiver.scheduleAlarm(context, pendingIntent, alarmTime);

        Logger.debug("UpdateReceiver", "setUpdateAlarm for update type " + type + " in " + time + " millisec");
    }

    /**
     * Types 1 to 8 map to fixed request codes; any other type yields -1, so all unmapped types
     * share that code.
     */
    private static int requestCodeForType(final int type) {
        switch (type) {
            case 1:
                return 3000;
            case 2:
                return 4000;
            case 3:
                return 6000;
            case 4:
                return 7000;
            case 5:
                return 8000;
            case 6:
                return 9000;
            case 7:
                return 10000;
            case 8:
                return 11000;
        }
        return -1;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to 0, which matches no type branch; the permission broadcast is identified by
        // its action first.
        int updateType = intent.getIntExtra("update_type", 0);

        Logger.debug("UpdateReceiver", " Receive Update broadcast type " + updateType);

        if (android.app.AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(intent.getAction())) {
            Logger.debug("UpdateReceiver", "ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
            // 604,800,000 ms is seven days; the weekly update check is re-armed when exact-alarm
            // permission changes.
            setUpdateAlarm(context, 604800000L, 2);
        } else if (updateType == 1) {
            // Type 1 starts a menu update and is not re-armed here.
            DynamicMenuService.startMenuUpdate(context, 1);
        } else if (updateType == 2) {

            UpdateService.requestUpdateCheck(context, null);

            // Re-arming after each check makes type 2 a recurring weekly check.
            setUpdateAlarm(context, 604800000L, 2);

        } else if (updateType == 8) {

            UpdateService.requestActivationCheck(context);
            // 259,200,000 ms is three days, so the activation check repeats every three days.
            setUpdateAlarm(context, 259200000L, 8);

        }
        // if end trial
        else if (updateType == 4 || updateType == 5) {


            // Types 4 and 5 are ignored unless the app is a WhatsApp-only responder.
            if (AppConfig.isWhatsappOnlyResponder(context)) {
                Logger.debug("UpdateReceiver", "updateType=" + updateType);

                // Type 4 only shows the warning notification. Type 5 also removes the current
                // responder profile and switches every profile off before notifying.
                boolean endTrial = updateType == 5;

                if(endTrial) {
                    // reset
                    int respProfileId = StatusHandlerUtils.getCurrentRespProfileId(context);
                    // A negative id means no current responder profile to remove.
                    if (respProfileId > -1) {
                        StatusHandlerUtils.removeProfile(true, context, respProfileId);
                    }

                    DbHandler.getInstance(context).getProfileDao().turnOffAllProfiles();

                }
                NotificationHandler.getInstance(context).showWhatsappTrailExpirationNotification(endTrial);


            }


        } else if (updateType == 6) {
            Logger.debug("UpdateReceiver", "Keyword trial period expired.");

            DbHandler dbHandler = DbHandler.getInstance(context);
            CallsAutoresponderApplication app = CallsAutoresponderApplication.getInstance();

            long nowDate = System.currentTimeMillis();

            // The trial is marked expired at the current time before saveTrial persists it.
            app.setTrialExpired(dbHandler, nowDate);

            app.saveTrial(dbHandler);

        } else if (updateType == 7) {
            Logger.debug("UpdateReceiver", "Run keyword query");

            // Purchases are queried with null second and third arguments; type 7 is not re-armed
            // here.
            BillingHandler billingHandler = new BillingHandler(context, null, null);

            billingHandler.queryPurchases();

        } else if (updateType == 9) {
            // notify about keyword expiration
            NotificationHandler.getInstance(context).showKeywordSaleExpirationNotification();

        }

    }
}
