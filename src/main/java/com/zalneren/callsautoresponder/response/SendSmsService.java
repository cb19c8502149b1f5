/*
 * Sends queued auto-response messages, SMS or MMS, on an IntentService worker thread and records
 * each outcome through the sending DAO. Static starters queue an intent with one of the action
 * strings. onHandleIntent loads the matching SendingMmsMessage rows, and sendNextMessage routes
 * sentType 1 to sendSms and 2 to sendMms. sendSms enforces a shared minimum gap through the stored
 * sms_timeout_end time and the usage monitors, deferring with an alarm when it must wait. MMS
 * sending writes a PDU file for SmsManager, and its result comes back through MmsReceiver as the
 * MMS-delivered action.
 */
package com.zalneren.callsautoresponder.response;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.android.mms.util.MmsUtils;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.SendConf;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.AlarmReceiver;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.MmsContentProvider;
import com.zalneren.callsautoresponder.mms.MmsReceiver;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.billing.model.PlaceholderReplacer;
import app.billing.model.ResponseTextBuilder;
import app.billing.model.SendingMmsMessage;
import app.billing.model.SettingsHandler;
import app.db.DbHandler;
import app.notification.NotificationHandler;
import app.notification.NotificationRecord;
import app.notification.ResponseHandler;

import mms.MmsUtils2;

import sms.CustomSmsUsageMonitor;
import sms.NativeSmsMonitor;
import sms.SmsUsageMonitor;

import device.DeviceStateChecker;

public class SendSmsService extends IntentService {
    /**
     * Used in two roles: as the service action that sends one row by id, and as the broadcast
     * action on the sent PendingIntents delivered to SmsSentReceiver.
     */
    public static String sentAction = "com.zalneren.intent.action.SENT";
    private static String arraySentAction = "com.zalneren.intent.action.ARRAY_SENT";
    public static String smsDeliveredAction = "com.zalneren.intent.action.SMS_DELIVERED";
    public static String mmsDeliveredAction = "com.zalneren.intent.action.MMS_DELIVERED";
    private static String waitResendAction = "com.zalneren.intent.action.ACTION_SMS_SENT_AFTER_WAIT";

    /**
     * Fixed request code, so every scheduleResend call addresses the same alarm PendingIntent.
     */
    private static int alarmRequestCode = 111;

    private static final String TAG = "SendSmsService";

    private DbHandler dataManager;
    /**
     * Application context assigned in onCreate. Every helper reads this field, so they depend on
     * onCreate having run, which IntentService does before any onHandleIntent.
     */
    private Context context;
    private NotificationHandler settings;

    public SendSmsService() {
        super(TAG);
    }

    /**
     * Each part gets its own request code from the hash of "sendingId_index". That way the part
     * PendingIntents do not replace one another, and each carries its own messagePartId.
     * FLAG_ONE_SHOT lets each fire once.
     */
    private PendingIntent createPartPendingIntent(Context context, long sendingId, int i) {
        if (Logger.enabled) Logger.d(TAG, "createMutipartPendingIntent sendingId=" + sendingId + " i=" + i);

        Intent sendIntent = new Intent(sentAction, null, context, SmsSentReceiver.class);
        sendIntent.putExtra("messageid", sendingId);
        sendIntent.putExtra("messagePartId", i);
        String requestId = new String(sendingId + "_" + i);
        int pendingId = requestId.hashCode();

        return PendingIntent.getBroadcast(context, pendingId, sendIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The request code is the hash of the decimal id, for example "42".hashCode() = 52 * 31 + 50 =
     * 1662, so different rows normally get separate sent PendingIntents.
     */
    private static PendingIntent createPendingIntent(Context context, long sendingId) {
        Intent sendIntent = new Intent(sentAction, null, context, SmsSentReceiver.class);
        sendIntent.putExtra("messageid", sendingId);
        int pendingId = String.valueOf(sendingId).hashCode();
        return PendingIntent.getBroadcast(context, pendingId, sendIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An empty reply number uses the default manager. Otherwise the SIM whose number matches is
     * used, with the default as fallback when none matches.
     */
    private SmsManager getSmsManager(String fromNumber) {
        if (Logger.enabled) Logger.d(TAG, "getSmsManager fromNumber=" + fromNumber + " API=" + Build.VERSION.SDK_INT);
        if (TextUtils.isEmpty(fromNumber)) {
            return SmsManager.getDefault();
        } else {
            return getSmsManagerForSubscription(fromNumber);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private SmsManager getSmsManagerForSubscription(String fromNumber) {
        int subscriptionId = findSubscriptionId(fromNumber);
        // No SIM matches the number: fall back to the default manager
        if (subscriptionId < 0) {
            return SmsManager.getDefault();
        }
        return SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
    }

    /**
     * The custom monitor is used only when has_sms_responder_max_wait_time is true; any exception
     * while reading the setting also falls back to the native monitor.
     */
    private SmsUsageMonitor getResponderMaxWaitMonitor() {
        try {
            boolean hasResponderMaxWaitTimeLimit = SettingsHandler.getInstance(context).
                    getBoolean("has_sms_responder_max_wait_time", false);
            if (Logger.enabled)
                Logger.d(TAG, "getSmsMonitor hasResponderMaxWaitTimeLimit=" + hasResponderMaxWaitTimeLimit);

            return hasResponderMaxWaitTimeLimit ? CustomSmsUsageMonitor.getInstance(context) : NativeSmsMonitor.getInstance();
        } catch (Exception e) {
            if (Logger.enabled)
                Logger.e(TAG, "getSmsResponderMaxWaitTimeMonitor Exception " + e.getMessage(), e);

            return NativeSmsMonitor.getInstance();
        }
    }

    /**
     * Same choice keyed on has_sms_limit; sendSms asks this monitor for getAllowWaitTime before
     * sending.
     */
    private SmsUsageMonitor getSmsLimitMonitor() {
        boolean hasLimit = SettingsHandler.getInstance(context).getBoolean("has_sms_limit", false);
        if (Logger.enabled) Logger.d(TAG, "getSmsMonitor hasLimit=" + hasLimit);

        return hasLimit ? CustomSmsUsageMonitor.getInstance(context) : NativeSmsMonitor.getInstance();
    }

    /**
     * Keyed on has_sms_wait_time; sendSms uses it after a dispatch to get the interval added to
     * sms_timeout_end.
     */
    private SmsUsageMonitor getSmsWaitTimeMonitor() {
        boolean hasLimit = SettingsHandler.getInstance(context).getBoolean("has_sms_wait_time", false);
        if (Logger.enabled) Logger.d(TAG, "getSmsMonitor hasLimit=" + hasLimit);

        return hasLimit ? CustomSmsUsageMonitor.getInstance(context) : NativeSmsMonitor.getInstance();
    }

    /**
     * Returns the id of the first active subscription whose reported number equals the argument
     * exactly, else -1. A SecurityException or other failure while listing leaves the list null
     * and returns -1. Numbers written differently, for example with and without a country prefix,
     * do not match.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private int findSubscriptionId(String subscriptionNumber) {
        SubscriptionManager localSubscriptionManager = SubscriptionManager.from(getApplicationContext());
        if (localSubscriptionManager != null) {
            List<SubscriptionInfo> localList = null;
            try {
                localList = localSubscriptionManager.getActiveSubscriptionInfoList();
            } catch (SecurityException se) {
                Logger.e(TAG, "getActiveSubscriptionInfoList SecurityException=" + se.getMessage(), se);
            } catch (Exception e) {
                Logger.e(TAG, "getActiveSubscriptionInfoList exception=" + e.getMessage(), e);
            }
            if (localList == null) {
                return -1;
            }
            for (Iterator<SubscriptionInfo> localIterator = localList.iterator(); localIterator.hasNext(); ) {
                SubscriptionInfo localSubscriptionInfo = localIterator.next();
                if (localSubscriptionInfo != null) {
                    int subscriptionId = localSubscriptionInfo.getSubscriptionId();
                    if (Logger.enabled) Logger.d(TAG, "subscriptionId=" + subscriptionId);
                    String number = localSubscriptionInfo.getNumber();
                    if ((number != null) && (number.equals(subscriptionNumber))) {
                        if (Logger.enabled)
                            Logger.d(TAG, "getSubscriptionId found subscriptionId=" + subscriptionId + " for number=" + subscriptionNumber);
                        return subscriptionId;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns false for a null row or a sentType other than 1 or 2. Only the array action looks at
     * the result, and it only logs it.
     */
    private boolean sendNextMessage(SendingMmsMessage sendingMessage) {
        Logger.d(TAG, "send nextMessage=" + sendingMessage);

        if (sendingMessage == null) return false;

        if (sendingMessage.getSentType() == 1) {
            return sendSms(sendingMessage);
        } else if (sendingMessage.getSentType() == 2) {
            return sendMms(sendingMessage);
        }

        return false;
    }

    /**
     * The date is in seconds. Any exception from building or sending the PDU returns false without
     * a status change here. sendPduToManager sets the error status itself when the file cannot be
     * written.
     */
    private boolean sendMms(SendingMmsMessage nextMessage) {
        Logger.d(TAG, "sendMms nextMessage=" + nextMessage.describe());
        long date = System.currentTimeMillis() / 1000L;

        MmsUtils2 mmsUtils = new MmsUtils2();
        String phoneNumber = nextMessage.getPhoneNumber();

        try {
            sendPduToManager(mmsUtils.buildPdu(context, nextMessage.getMessageId(), phoneNumber), nextMessage.getRecordId(), date);

        } catch (Exception e) {
            Logger.e(TAG, "#### sendMms exception=" + e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * All parts go in one sendMultipartTextMessage call, with one sent PendingIntent per part at
     * the same index as its text.
     */
    private void sendMultipartSms(Context context, String number, SmsManager manager, DbHandler dataManager, ArrayList<String> parts, long sendingId) {
        if (Logger.enabled) Logger.d(TAG, "sendMultipartSms phoneNo=" + number + " sendingId=" + sendingId);

        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();

        Intent sendIntent = new Intent(smsDeliveredAction);
        sendIntent.putExtra("messageid", sendingId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_IMMUTABLE);

        for (int i = 0; i < parts.size(); i++) {
            sentPendingIntents.add(i, createPartPendingIntent(context, sendingId, i));
            deliveredPendingIntents.add(i, pendingIntent);
        }

        // The part count is stored before the send starts, so it is in place before any per-part
        // sent broadcast can arrive.
        dataManager.getSendingDao().setPartCount((int) sendingId, parts.size());

        manager.sendMultipartTextMessage(number, null, parts,
                sentPendingIntents, null);
    }


    /**
     * The PDU goes to a file named send_<id>_mms.dat in the MMS directory, and SmsManager gets a
     * content URI with the same name under MmsContentProvider's authority. The result broadcast
     * goes to MmsReceiver with the id, date and URI, and MmsReceiver forwards it back here as the
     * MMS-delivered action. SmsManager is called only after a complete write; otherwise the row is
     * stopped with an error and false is returned.
     */
    private boolean sendPduToManager(byte[] pdu, long messageId, long date) throws IOException {
        String fileName = "send_" + messageId + "_" + "mms" + ".dat";
        Logger.d(TAG, "#### sendPduToManager fileName=" + fileName);

        File sendFile = new File(MmsUtils.getMmsDirectory(), fileName);

        Uri uri = new Uri.Builder()
                .authority(MmsContentProvider.getAuthority())
                .path(fileName)
                .scheme(ContentResolver.SCHEME_CONTENT)
                .build();
        Uri writerUri = uri;

        Intent intent = new Intent("com.zalneren.action.MMS_SENT", null, context, MmsReceiver.class);
        intent.putExtra("messageId", messageId);
        intent.putExtra("date", date);
        intent.putExtra("mms_uri", writerUri.toString());
        // Keeps the request code within int range; an id of 2147483650 gives 3, while ids below
        // Integer.MAX_VALUE map to themselves. Each such row then gets its own PendingIntent and
        // keeps its own extras.
        int alarmId = (int) (messageId % Integer.MAX_VALUE);
        Logger.d(TAG, "#### sendMMS messageId=" + messageId + " requestCode=" + alarmId + " writerUri=" + writerUri.toString());
        // Mutable, so the system can add SmsManager.EXTRA_MMS_DATA (the M-Send.conf) to the result.
        PendingIntent pendingIntentSentMms = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_MUTABLE);

        boolean needSend = false;
        FileOutputStream out = null;

        try {
            // createNewFile returns false when the file already exists; the stream below
            // overwrites it either way.
            Logger.d(TAG, "#### created=" + sendFile.createNewFile());
            out = new FileOutputStream(sendFile);
            out.write(pdu);
            needSend = true;
        } catch (Exception e) {
            Logger.e(TAG, "#### Error writing send file", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        if (needSend) {
            Logger.d(TAG, "#### sendMultimediaMessage sendMultimediaMessage start requestCode=" + alarmId);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendMultimediaMessage(context, writerUri, null, null, pendingIntentSentMms);

        } else {
            Logger.w(TAG, "#### Error writing sending Mms");
            stopSendingWithError(messageId);
            return false;
        }

        return true;
    }

    /**
     * Queues one pass over every row returned by getSendingMessages.
     */
    public static void sendPendingSmsArray(Context context) {
        if (Logger.enabled) Logger.d(TAG, "sendSmsArr");
        Intent intent = new Intent(context, SendSmsService.class);
        intent.setAction(arraySentAction);
        startSendService(context,intent);
    }

    /**
     * Queues the sending of one row; onHandleIntent reads it back through the sending_id extra.
     */
    public static void startSendingMessage(Context context, long sendingId) {
        Logger.d(TAG, "sendSmsOrMms sendingId=" + sendingId);
        Intent intent = new Intent(context, SendSmsService.class);
        intent.setAction(sentAction);
        intent.putExtra("sending_id", sendingId);
        startSendService(context,intent);
    }


    /**
     * Writes status 4 and finishes the row; checkResponderTimeout calls this when a responder
     * window has run out.
     */
    private void setErrorStatus(DbHandler dataManager, long sendingId) {
        if (Logger.enabled) Logger.d(TAG, "setErrorStatus  sendingId=" + sendingId);
        dataManager.getSendingDao().updateStatus((int) sendingId, 4, 1);
        SendingMmsMessage sendingMessage = dataManager.getSendingDao().getSendingMessage(sendingId);
        ResponseHandler.finishSending(context, sendingMessage);
    }

    /**
     * Like setErrorStatus but writes status 3, the same value stopSendingWithError and send
     * exceptions use; onHandleIntent calls it when device storage is locked.
     */
    private void setFailedStatus(DbHandler dataManager, long sendingId) {
        if (Logger.enabled) Logger.d(TAG, "setErrorStatus  sendingId=" + sendingId);
        dataManager.getSendingDao().updateStatus((int) sendingId, 3, 1);
        SendingMmsMessage sendingMessage = dataManager.getSendingDao().getSendingMessage(sendingId);
        ResponseHandler.finishSending(context, sendingMessage);
    }

    /**
     * On API 26 and later this must be a foreground-service start; onCreate then calls
     * startForeground.
     */
    public static void startSendService(Context context, Intent i) {
        Logger.i(TAG, "#### SendSmsService.startIt");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT means a later call reuses and updates the
     * same PendingIntent instead of adding another one. AlarmReceiver.scheduleAlarm sets it for
     * runTime.
     */
    private void scheduleResend(long runTime) {
        if (Logger.enabled) Logger.d(TAG, "waitAndResend runTime=" + new Date(runTime).toString());
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.actionStartResendSms);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

        AlarmReceiver.scheduleAlarm(context, alarmIntent, runTime);

    }

    /**
     * A null response leaves respStatus at 128 and counts as success. A non-null response must
     * parse to a SendConf whose status is 128; anything else stops the row with an error, and a
     * parse exception reaches onHandleIntent, which does the same. On success the row gets status
     * 2, the widget count is incremented and sending is finished.
     */
    public void receiveSendPduResponse(long mMessageId, byte[] response, SendingMmsMessage sendingMessage) throws Exception {
        Logger.i(TAG, "receiveSendPduResponse mMessageId=" + mMessageId);

        int respStatus = 128;

        if (response != null) {
            GenericPdu pdu = CallsAutoresponderApplication.createPduParser(response).parse();
            if ((pdu == null) || (!(pdu instanceof SendConf))) {
                if (Logger.enabled) Logger.w(TAG, "No M-Send.conf received.");
                stopSendingWithError(mMessageId);
                return;
            }
            respStatus = ((SendConf) pdu).getResponseStatus();

        }

        if (respStatus != 128) {
            stopSendingWithError(mMessageId);
            return;
        }

        DbHandler dataManager = DbHandler.getInstance(context);
        dataManager.getSendingDao().updateStatus((int) mMessageId, 2, 0);

        if (Logger.enabled) Logger.d(TAG, "Delivery sucessfull.");
        StatusHandlerUtils.incrementAndUpdateWidget(context, mMessageId);
        ResponseHandler.finishSending(context, sendingMessage);
    }

    /**
     * Writes status 5 before the hand-off. One part goes through sendTextMessage with the row's
     * single sent PendingIntent, and more than one part goes through sendMultipartSms. Any
     * exception from the manager writes status 3 and finishes sending at once.
     */
    protected void dispatchSms(SendingMmsMessage nextMessage, String phoneNumber, String text, SmsManager manager, ArrayList<String> parts) {
        if (Logger.enabled)
            Logger.d(TAG, "sendProcess sendingId=" + nextMessage.getRecordId() + " start.");
        dataManager.getSendingDao().updateStatus(nextMessage.getRecordId(), 5, 0);

        if (parts.size() > 1) {
            try {
                if (Logger.enabled) Logger.d(TAG, "Send multipart sms");
                sendMultipartSms(context, phoneNumber, manager, dataManager, parts, nextMessage.getRecordId());
            } catch (Exception e) {
                if (Logger.enabled)
                    Logger.e(TAG, "Error send multipart SMS : " + e.getMessage(), e);
                dataManager.getSendingDao().updateStatus(nextMessage.getRecordId(), 3, 1);
                ResponseHandler.finishSending(context, nextMessage);
            }
        } else {
            try {

                PendingIntent pendingIntent = createPendingIntent(context, nextMessage.getRecordId());
                if (Logger.enabled)
                    Logger.d(TAG, "Send sendingId=" + nextMessage.getRecordId() + " text=" + text + " to phoneNum=" + phoneNumber);
                manager.sendTextMessage(phoneNumber, null, text, pendingIntent, null);
            } catch (Exception e) {
                if (Logger.enabled) Logger.e(TAG, "Error send SMS : " + e.getMessage(), e);
                dataManager.getSendingDao().updateStatus(nextMessage.getRecordId(), 3, 1);
                ResponseHandler.finishSending(context, nextMessage);
            }
        }
    }


    /**
     * Returns false only when the message is deferred, either by the stored timeout or by the
     * monitor's wait time. Every other outcome returns true, including skipped rows. Only rows
     * with status 1 are sent.
     */
    protected boolean sendSms(SendingMmsMessage nextMessage) {
        if (nextMessage == null) {
            Logger.d(TAG, "Sending message Object NULL. Don't send.");
            return true;
        }
        if (nextMessage.getStatus() != 1) {
            Logger.d(TAG, "Sending message sendingId=" + nextMessage.getRecordId() + " status=" + nextMessage.getStatus() + " not inserted. Don't send.");
            return true;
        }

        Logger.d(TAG, "sendSms " + nextMessage.describe());

        SharedPreferenceData prefs = new SharedPreferenceData(context, nextMessage.getProfileId());
        prefs.applySmsLimits(context);
        SmsUsageMonitor smsUsageMonitor = getSmsLimitMonitor();

        String replayNumber = prefs.replyNumber;

        long now = System.currentTimeMillis();

        String phoneNumber = nextMessage.getPhoneNumber();
        Profile profile = dataManager.getProfile(nextMessage.getProfileId(), false);
        if (profile == null) {
            Logger.d(TAG, "sendSms NULL profile. Return.");
            return true;
        }
        Status status = profile.getStatus();
        long minTimeoutExpiredTime = SettingsHandler.getInstance(context).getLong("sms_timeout_end", 0L);


        if (Logger.enabled)
            Logger.d(TAG, "onHandleIntent minTimeoutExpiredTime=" + new Date(minTimeoutExpiredTime).toString() + " now" + new Date(now).toString());
        // sms_timeout_end is the earliest time the next SMS may go. While it lies ahead, the row
        // is either failed by checkResponderTimeout, judged at that future time, or a resend alarm
        // is set for it. For example, a saved value of 1,005,000 with now at 1,002,000 defers to
        // 1,005,000. Once that time is reached, the value is cleared to 0.
        if ((minTimeoutExpiredTime > 0) && (minTimeoutExpiredTime > now)) {
            if (!checkResponderTimeout(nextMessage, minTimeoutExpiredTime, status)) {
                scheduleResend(minTimeoutExpiredTime);
            }
            if (Logger.enabled) Logger.d(TAG, "wait min timeout");
            return false;
        } else {
            SettingsHandler.getInstance(context).saveLong("sms_timeout_end", 0L, true);
            if (Logger.enabled) Logger.d(TAG, "clear SMS_TIMEOUT_END");
        }

        String responseText = dataManager.getMessageDao().getMessage(nextMessage.getMessageId()).getText();

        String resolvedResponseText = PlaceholderReplacer.replacePlaceholders(context, responseText, phoneNumber);

        String messageText = ResponseTextBuilder.buildResponseText(context, status, resolvedResponseText);

        // Picked from the profile's reply number, so the SIM with that number does the sending.
        SmsManager manager = getSmsManager(replayNumber);
        long waitTime = smsUsageMonitor.getAllowWaitTime(context);

        if (Logger.enabled) {
            Logger.d(TAG, "waitTime=" + new Date(waitTime).toString());
        }
        // A wait over 3000 ms is not slept in this worker. The row is deferred with an alarm
        // instead, unless its responder window has already run out. Shorter waits block the single
        // worker thread and delay every queued intent.
        if (waitTime > 3000) {
            if (Logger.enabled)
                Logger.d(TAG, "waitTime=" + new Date(waitTime).toString() + " wait max in period exided.");
            if (!checkResponderTimeout(nextMessage, waitTime, status)) {
                scheduleResend(waitTime);
            }
            return false;
        }

        try {
            if (Logger.enabled) Logger.d(TAG, "slepp waitTime=" + waitTime);
            Thread.sleep(waitTime);
        } catch (Exception ignore) {
        }

        ArrayList<String> parts;
        try {
            // If splitting throws, the whole text is sent as one part.
            parts = manager.divideMessage(messageText);
        } catch (Exception e) {
            parts = new ArrayList<String>();
            parts.add(messageText);
        }

        if (parts == null) {
            if (Logger.enabled) Logger.d(TAG, "NULL sms. Return.");
            return true;
        }

        // Checked again right before sending, so a row whose responder window has passed is failed
        // instead of being sent late.
        if (checkResponderTimeout(nextMessage, now, status)) return true;
        dispatchSms(nextMessage, phoneNumber, messageText, manager, parts);


        // Sets the next earliest send time; now at 1,000,000 plus a 5000 ms interval saves
        // 1,005,000. The base is the time taken at the start of this call, not after the sleep or
        // the send.
        now = now + getSmsWaitTimeMonitor().getMinSmsSentInterval();
        SettingsHandler.getInstance(context).saveLong("sms_timeout_end", now, true);

        if (Logger.enabled)
            Logger.d(TAG, "sendSms sendingId=" + nextMessage.getRecordId() + " stop. Set timeout to " + new Date(now).toString() + " now" + new Date(System.currentTimeMillis()).toString());
        return true;
    }

    /**
     * Caches the context, DB handler and notification handler that every action uses. It enters
     * the foreground only when showSendingNotification returns a record.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Logger.enabled) Logger.d(TAG, "onCreate");
        context = getApplicationContext();

        dataManager = DbHandler.getInstance(context);

        settings = NotificationHandler.getInstance(context);

        NotificationRecord data = settings.showSendingNotification();
        if (data != null) {
            this.startForeground(data.getId(), data.getNotification());
        }

    }

    /**
     * IntentService runs these intents one at a time on one worker thread. The array action tries
     * every row and only logs failures. The wait-resend action calls sendSms directly and stops at
     * the first deferred row, because the following rows would meet the same shared timeout. The
     * sent action fails the row outright when device storage is locked.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (Logger.enabled) Logger.d(TAG, "onHandleIntent action=" + action);

        if (arraySentAction.equals(action)) {
            SendingMmsMessage[] sendingMsgs = dataManager.getSendingDao().getSendingMessages();
            if ((sendingMsgs == null) || (sendingMsgs.length == 0)) {
                if (Logger.enabled) Logger.d(TAG, "sendingMsgObjs is NULL. Stop sending with delay.");
                return;
            } else {

                for (SendingMmsMessage nextMessage : sendingMsgs) {

                    if (!sendNextMessage(nextMessage)) {
                        if (Logger.enabled)
                            Logger.d(TAG, "Error sending nextMessage id=" + nextMessage.getMessageId());
                    }
                }
            }
        } else if (sentAction.equals(action)) {
            long sendingId = intent.getLongExtra("sending_id", -1);
            if (Logger.enabled) Logger.d(TAG, "onHandleIntent sendingId=" + sendingId);

            if (!DeviceStateChecker.isStorageLocked(context)) {
                SendingMmsMessage nextMessage = dataManager.getSendingDao().getSendingMessage(sendingId);
                sendNextMessage(nextMessage);
            } else {
                setFailedStatus(dataManager, sendingId);
            }
        } else if (waitResendAction.equals(action)) {
            SendingMmsMessage[] sendingMsgs = dataManager.getSendingDao().getSendingMessages();
            if ((sendingMsgs == null) || (sendingMsgs.length == 0)) {
                if (Logger.enabled) Logger.d(TAG, "sendingMsgObjs is NULL. Stop sending with delay.");
                return;
            } else {
                for (SendingMmsMessage nextMessage : sendingMsgs) {
                    boolean sentResult = sendSms(nextMessage);
                    if (!sentResult) {

                        Logger.d(TAG, "Error sending nextMessage after wait id=" + nextMessage.getMessageId());
                        return;
                    }
                }
            }
        } else if (mmsDeliveredAction.equals(action)) {
            long mMessageId = intent.getLongExtra("messageId", 0);
            String mmsUriString = intent.getStringExtra("mms_uri");
            byte[] response = intent.getByteArrayExtra("mms_response");

            Logger.d(TAG, "ACTION_MMS_DELIVERED messageId=" + mMessageId + " mmsUriString=" + mmsUriString);

            // The row is loaded before parsing so finishSending receives it. Any exception from
            // handling the response ends the row through stopSendingWithError.
            SendingMmsMessage sendingMessage = DbHandler.getInstance(context).getSendingDao().getSendingMessage(mMessageId);

            Logger.i(TAG, "Create SendRequest from mMsUri");
            Uri mmsUri = Uri.parse(mmsUriString);
            try {
                receiveSendPduResponse(mMessageId, response, sendingMessage);
            } catch (Exception e) {
                Logger.e(TAG, "MmsException " + e.getMessage(), e);
                stopSendingWithError(mMessageId);
            }

        }

    }

    /**
     * Applies only to status types 1 and 3. With a positive max wait, a row whose time plus that
     * wait is before now gets setErrorStatus and true is returned. For example, time 1,000,000,
     * max 60,000 and now 1,070,000 give 1,060,000 < 1,070,000, so the row is failed. Callers pass
     * a future time to ask whether the row will have expired by then.
     */
    protected boolean checkResponderTimeout(SendingMmsMessage nextMessage, long now, Status status) {
        if ((status.getType() == 1) || (status.getType() == 3)) {
            long maxResponderWaitTime = getResponderMaxWaitMonitor().getSmsResponderMaxWaitTime();
            if ((maxResponderWaitTime > 0) && (nextMessage.getTime() + maxResponderWaitTime < now)) {
                if (Logger.enabled)
                    Logger.d(TAG, "setErrorForResponderOutOfTime sendingId=" + nextMessage.getRecordId() + " set error status.");
                setErrorStatus(dataManager, nextMessage.getRecordId());
                return true;
            }

        }
        return false;
    }

    /**
     * Writes status 3 with 1 as the second updateStatus value, reloads the row and finishes it;
     * used for MMS file-write, response and parse failures.
     */
    protected void stopSendingWithError(long msgId) {
        Logger.w(TAG, "#### stopSendingWithErrorStatus msgId=" + msgId);

        DbHandler.getInstance(context).getSendingDao().updateStatus((int) msgId, 3, 1);

        SendingMmsMessage sendingMessage = DbHandler.getInstance(context).getSendingDao().getSendingMessage(msgId);

        ResponseHandler.finishSending(context, sendingMessage);
    }
}
