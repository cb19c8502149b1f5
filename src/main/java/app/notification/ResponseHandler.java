/*
 * Static entry points that hand stored outgoing messages to SendSmsService and settle a message
 * once sending ends. resendMessage and resendProfileMessages look up stored sendings in DbHandler
 * and pass each id through sendSms, while sendResponse and sendResponseArray call SendSmsService
 * directly and log exceptions instead of throwing them. finishSending removes test sends together
 * with their profile, and for other messages with status type 2 finishes the working profile once
 * the database reports the whole run as sent.
 */
package app.notification;

import android.content.Context;
import android.database.Cursor;

import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.callsautoresponder.screen.ReportsList;

import app.billing.model.SendingMmsMessage;

import app.db.DbHandler;
import v4.SendingDao;

import logging.Logger;

public class ResponseHandler {

    private static final String TAG = "ResponseHadler";

    public static void finishSending(Context context, SendingMmsMessage message){
        if (Logger.enabled){
            Logger.debug(TAG, "finishSending msg " + message);
        }
        // A null message is only logged and then ignored.
        if (message == null){
            return;
        }
        DbHandler db = DbHandler.getInstance(context);

        // Test messages leave no trace: their profile and sent-message records are deleted, and
        // the report call in the other branch is skipped.
        if (message.isTest()) {
            db.getProfileDao().deleteProfile(context, message.getProfileId());
            db.getSendingDao().deleteSentMessagesById(message.getRecordId());
        } else {
            // Only status type 2 can finish the profile; other types go straight to the report
            // call.
            if (message.getStatusType() == 2) {
                if (db.isMessageSent(message.getProfileId(), message.getRunId())) {
                    // All parts of the message were sent
                    StatusHandlerUtils.finishWorkingProfile(true, context, message.getProfileId(), 2);
                }
            }
            // Runs for every non-test message, whatever its status type.
            ReportsList.callNoop();
        }
    }

    public static void resendMessage(Context context, int sendingId){
        // The stored send type is passed along, but sendSms only logs it.
        SendingMmsMessage sendingMessage = DbHandler.getInstance(context).getSendingDao().getSendingMessage(sendingId);
        sendSms(context, sendingMessage.getSentType(), sendingMessage.getRecordId());
    }

    public static void resendProfileMessages(Context context, long profileId, int runId) {
        if (Logger.enabled){
            Logger.debug(TAG, "resend profileId=" + profileId + " runId=" + runId);
        }

        Cursor msgCursor = null;
        try {
            DbHandler db = DbHandler.getInstance(context);
            // Each row is read as the message id in column 0 and the send type in column 1.
            msgCursor = db.getSendingDao().getSendingMessages(SendingDao.idAndSendTypeColumns, profileId, runId);
            if (msgCursor == null) {
                if (Logger.enabled){
                    Logger.debug(TAG, "No messages to resend. Cursor is NULL.");
                }
            }
            while (msgCursor.moveToNext()) {
                int msgId = msgCursor.getInt(0);
                int sendType = msgCursor.getInt(1);
                sendSms(context, sendType, msgId);
            }
        } catch (Exception e) {
            if (Logger.enabled){
                Logger.error(TAG, "resend Exception=" + e.getMessage(), e);
            }
        }
        finally{
            if (msgCursor != null) msgCursor.close();
        }
    }

    /**
     * The send type is used only for logging; SendSmsService receives just the id.
     */
    public static void sendSms(Context context, int sendType, int sendingSmsId) {
        if (Logger.enabled) {
            Logger.debug(TAG, "Send type=" + sendType + " sendingId=" + sendingSmsId);
        }
        SendSmsService.startSendingMessage(context, sendingSmsId);
    }

    public static void sendResponse(Context context, long sendingId) {
        Logger.debug(TAG, "sendResponse sendingId=" + sendingId);
        try {
            SendSmsService.startSendingMessage(context, sendingId);
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.error(TAG, "sendResponse Exception=" + e.getMessage(), e);
            }
        }
    }

    /**
     * sendType is only logged and is not passed on to SendSmsService.
     */
    public static void sendResponseArray(Context context, int sendType) {
        if (Logger.enabled){
            Logger.debug(TAG, "sendResponseArr type " + sendType);
        }
        try {
            SendSmsService.sendPendingSmsArray(context);
        } catch (Exception e) {
            if (Logger.enabled){
                Logger.error(TAG, "sendResponseArr Exception=" + e.getMessage(), e);
            }
        }
    }
}
