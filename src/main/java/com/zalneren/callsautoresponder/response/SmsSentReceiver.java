package com.zalneren.callsautoresponder.response;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

import app.notification.ResponseHandler;

import app.billing.model.SendingMmsMessage;
import app.billing.model.AppConfig;

import app.db.DbHandler;
import v4.SendingDao;

/**
 * BroadcastReceiver that receives the status of the SentMessage
 */
public class SmsSentReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsSentReceiver";
    
	private static final String[] messageColumns = new String[]{
	        "_id",
	        "thread_id",
	        "address",
	        "body",	        
	        "status"
	    };

	/**
     * Handle sms sent data from the db
     * @param context
     * @param messageId
     * @param sendingDao
     * @param message_id
     */
	private void handleSmsSent(Context context, long messageId, SendingDao sendingDao, int message_id){
	    // Runs on a successful (or unrecognised) send result. Nothing happens until every part of
	    // message_id is marked sent. After that the row is finished through
	    // ResponseHandler.finishSending.
	    Logger.e(TAG, "handleSmsSentSucessfull id="+messageId);
		// check all sms if sent or failed
        if( sendingDao.isSentAllParts(message_id) ){
            // all message (parts) sent successful
            SendingMmsMessage sendingMessage = sendingDao.getSendingMessage(messageId);
            // If the sending row is missing, nothing is updated or finished for this message.
            if( null == sendingMessage ){
                // error;
                return;
            }
            // The text gets the save_to_native_prefix string in front of it. It stays null when no
            // stored message matches.
            Message m = DbHandler.getInstance(context).getMessageDao().getMessage( sendingMessage.getMessageId() );
            String message = null;
            // toNumber is filled in only when saving to the native store is enabled; otherwise it
            // stays null.
            if( null != m ){
                message = context.getString(R.string.save_to_native_prefix)+ m.getText();
            }
            String toNumber = null;
            if( AppConfig.isSaveSmsInNative(context) ){
                toNumber = sendingMessage.getPhoneNumber();
            }
            // getErrorType returns the row's error_type. 1 means an earlier part of this message
            // failed, so the message is recorded as failed and not counted. Only the other branch
            // increments the widget counter.
            if( sendingDao.getErrorType(message_id) != 1 ){
                if( AppConfig.isSaveSmsInNative(context) ){
                    sendNotification(context, toNumber, message, 64);
                }
                sendingDao.updateStatus(message_id, 2, 0);
                // update widget
                StatusHandlerUtils.incrementAndUpdateWidget(context, messageId);
            }else{
                // an earlier message part failed
                if( AppConfig.isSaveSmsInNative(context) ){
                    sendNotification(context, toNumber, message, 0);
                }
                sendingDao.updateStatus(message_id, 3, 1);
            }
            // finish sending message
            ResponseHandler.finishSending(context, sendingMessage);
        }
	}
	
	private void sendNotification(Context context, String toNumber, String message, int alarmDelay) {
	    
    }
	
	/**
	 * Handle a result
	 * 
	 * @param context it is context
	 * @param intent it is intent
	 * @see BroadcastReceiver
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
		// These defaults apply if reading the result or the extras throws. RESULT_CANCELED matches
		// no case below, so it ends up in the default branch and is handled as sent.
		int result = Activity.RESULT_CANCELED;
		long id = -1;
		int partId = -1;
		try{
		    result = getResultCode();
            id = intent.getLongExtra("messageid", -1);
            partId = intent.getIntExtra("messagePartId", -1);
        }catch(Exception e){
            if( Logger.LOG ) Logger.logException(TAG, "onReceive Exception "+e.getMessage(), e);
        }
        if( Logger.LOG ) Logger.e(TAG, "onReceive result "+result+" sending id="+id+" partId="+partId);
        SendingDao sendingDao = DbHandler.getInstance(context).getSendingDao();
        // The part is marked before the switch, so the isSentAllParts checks below already count
        // it, whatever the result was.
        if( partId >= 0 ){
            // mark as sent
            sendingDao.markAsSentMessagePart( (int)id, partId);
        }
        // The cast keeps only the low 32 bits of id.
        int message_id = (int)id;
        switch (result) {
        case Activity.RESULT_OK:
            // Exceptions here are only logged, so a failure while handling a sent message does not
            // escape onReceive.
            try{
                handleSmsSent(context, id, sendingDao, message_id );
                if( Logger.LOG ) Logger.e(TAG, "Sms sent. RESULT_OK");
            }catch(Exception e){
                if( Logger.LOG ) Logger.e(TAG, "Sms sent ERROR: "+e.getMessage());
            }
            break;
        // each error logs only its own name, the failure handling below is shared
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            Logger.e(TAG, "onReceive RESULT_ERROR_GENERIC_FAILURE"); 
        case SmsManager.RESULT_ERROR_NO_SERVICE:
            if( result == SmsManager.RESULT_ERROR_NO_SERVICE ) Logger.e(TAG, "onReceive RESULT_ERROR_NO_SERVICE");
        case SmsManager.RESULT_ERROR_NULL_PDU:
            if( result == SmsManager.RESULT_ERROR_NULL_PDU ) Logger.e(TAG, "onReceive RESULT_ERROR_NULL_PDU");
        case SmsManager.RESULT_ERROR_RADIO_OFF:
            if( result == SmsManager.RESULT_ERROR_RADIO_OFF ) Logger.e(TAG, "onReceive RESULT_ERROR_RADIO_OFF");
           // mark as failed
            if( partId < 0 || sendingDao.isSentAllParts(message_id) ){ 
                sendingDao.updateStatus(message_id, 3, 1);
                SendingMmsMessage sendingMessage = sendingDao.getSendingMessage(id);
                // Only status type 2 checks whether the whole batch is done before the working
                // profile is finished.
                if( null != sendingMessage && sendingMessage.getStatusType() == 2){
                    // check each parts by message id
                    boolean isSentAllParts = DbHandler.getInstance(context).isMessageSent(sendingMessage.getProfileId(), sendingMessage.getRunId());
                    if( isSentAllParts ){
                        // finish turned on autoreply
                        StatusHandlerUtils.finishWorkingProfile(false, context, sendingMessage.getProfileId(), 2);
                    }
                }
            }else{
                sendingDao.updateMessageErrorType(message_id, 1);
            }
            break;
        default:
            if( Logger.LOG ) Logger.e(TAG, "Unknown sms sent status received. Treat us sucessfull.");
            // handle as sent successful
            handleSmsSent(context, id, sendingDao, message_id);
            break;
        }
	}
}
