/*
 * Handles two broadcasts on the MMS path. When a sent MMS reports back, onReceive copies the
 * message id, content URI, date and raw response bytes into an intent. It then starts
 * SendSmsService with its MMS-delivered action, and the response is parsed there. When an MMS has
 * been downloaded to a file, handleMmsReceived reads the whole file and parses it as a PDU. It
 * passes the sender and the To and Cc numbers from getRecipientNumbers to
 * StatusHandlerUtils.mmsRespondAction, and the file is deleted afterwards in every case.
 */
package com.zalneren.callsautoresponder.mms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.response.SendSmsService;

import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.RetrieveConf;

public class MmsReceiver extends BroadcastReceiver {
	private static final String TAG = "MmsReceiver";
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.enabled) Logger.d(TAG, "onReceive: MMS");

        String action = intent.getAction();
        // The result code is only logged; both branches go ahead whatever its value.
        Integer resultCode = getResultCode();
        Logger.d(TAG, "onReceive: Incoming =" + action + " resultCode=" + resultCode);

        // This is the action SendSmsService.sendPduToManager sets on the PendingIntent it hands to
        // SmsManager, so these extras are the ones it put there; a missing long extra reads as 0.
        if ("com.zalneren.action.MMS_SENT".equals(action)) {
            long messageId = intent.getLongExtra("messageId", 0);
            long date = intent.getLongExtra("date", 0);
            String mmsUriString = intent.getStringExtra("mms_uri");

            Logger.d(TAG, "MMS_SENT: Result code=" + resultCode + " mMessageId=" + messageId + " mmsUri=" + mmsUriString);

            // The response may be null; it is forwarded unchanged and
            // SendSmsService.receiveSendPduResponse decides what a null means.
            byte[] response = intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA);
            if (Logger.enabled)
                Logger.d(TAG, "MMS_SENT: Result response=" + ((response == null) ? "NULL" : " length=" + response.length));

            Intent sendingIntent = new Intent(context, SendSmsService.class);
            sendingIntent.setAction(SendSmsService.mmsDeliveredAction);
            sendingIntent.putExtra("messageId", messageId);
            sendingIntent.putExtra("mms_uri", mmsUriString);
            sendingIntent.putExtra("mms_response", response);
            sendingIntent.putExtra("date", date);

            // On API 26 and later a start from the background must be a foreground-service start;
            // SendSmsService.onCreate posts its sending notification for that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(sendingIntent);
            } else {
                context.startService(sendingIntent);
            }
        } else if ("com.zalneren.action.MMS_DOWNLOADED".equals(action)) {
            String sender = intent.getStringExtra("mms.sender.phone.number");
            String filePath = intent.getStringExtra("mms.file.path");

            Logger.d(TAG, "#### MMS_DOWNLOADED_ACTION filePath=" + filePath);

            handleMmsReceived(context, sender, filePath);
        }
    }

    /**
     * Reads the file with a single read call and parses only when the count equals the file
     * length; a short read, such as from an empty file, is logged as an empty response. Only a
     * RetrieveConf PDU triggers the auto-response. The finally block deletes the file whether
     * parsing succeeded, failed or threw, so each downloaded file is handled once.
     */
    private void handleMmsReceived(Context context, String sender, String path) {
        Logger.w(TAG, "handleMMSReseivedResult for " + path);

        File mmsFile = new File(path);
        try {
            int pduLength = (int) mmsFile.length();
            FileInputStream fileInputStream = new FileInputStream(mmsFile);
            byte[] retrievedData = new byte[pduLength];
            int bytesRead = fileInputStream.read(retrievedData, 0, pduLength);
            if (bytesRead == pduLength) {
                GenericPdu pdu = CallsAutoresponderApplication.createPduParser(retrievedData).parse();
                if (pdu instanceof RetrieveConf) {
                    ArrayList<String> recipientNumbers = getRecipientNumbers(context, (RetrieveConf) pdu);
                    StatusHandlerUtils.mmsRespondAction(context, sender, recipientNumbers);
                } else {
                    Logger.w(TAG, "MMS received, invalid response");
                }
            } else {
                Logger.w(TAG, "MMS received, empty response");
            }
        } catch (FileNotFoundException fnfe) {
            Logger.e(TAG, "MMS received, file not found exception", fnfe);
        } catch (IOException e) {
            Logger.e(TAG, "MMS received, io exception", e);
        } finally {
            mmsFile.delete();
        }
    }

    /**
     * Collects all To numbers first, then all Cc numbers, in PDU order. A null array skips that
     * group and duplicates are kept, so a PDU with no addresses gives an empty list, never null.
     */
    private static ArrayList<String> getRecipientNumbers(Context context, RetrieveConf retrieveConf) {
        ArrayList<String> recipientNumbers = new ArrayList<>();

        EncodedStringValue[] toAddresses = retrieveConf.getTo();
        if (toAddresses != null) {
            for (EncodedStringValue address : retrieveConf.getTo()) {
                Logger.d(TAG, "to number = " + address.getString());
                recipientNumbers.add(address.getString());
            }
        }
        if (retrieveConf.getCc() != null) {
            for (EncodedStringValue address : retrieveConf.getCc()) {
                Logger.d(TAG, "cc number = " + address.getString());
                recipientNumbers.add(address.getString());
            }
        }

        return recipientNumbers;
    }
}
