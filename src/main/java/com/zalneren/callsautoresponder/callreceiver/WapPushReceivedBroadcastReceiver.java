/*
 * Handles WAP push broadcasts that carry MMS notifications: it parses the raw PDU from the "data"
 * extra and, for a notification indication with a sender address, passes the sender and content
 * location to StatusHandlerUtils.mmsLoadAction. Any throwable raised while parsing or handling is
 * caught and logged, so the receiver never propagates it.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import logging.Logger;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;

public class WapPushReceivedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = WapPushReceivedBroadcastReceiver.class
            .getSimpleName();
    public final String action = "android.provider.Telephony.WAP_PUSH_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.enabled)
            Logger.debug(TAG, "onReceive with intent = " + intent);
        String action = intent.getAction();
        // A null or empty action returns before any parsing.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) {
            String type = intent.getType();
            // Only the MMS content type is handled; other push types are ignored.
            if ("application/vnd.wap.mms-message".equals(type)) {
                // Malformed push data may make parsing throw; catching Throwable keeps the
                // broadcast from crashing the app.
                try {
                    Logger.info(TAG, "#### WAP_PUSH_RECEIVED_ACTION ####");

                    byte[] pushData = intent.getByteArrayExtra("data");
                    PduParser parser = CallsAutoresponderApplication.createPduParser(pushData);

                    GenericPdu pdu = parser.parse();
                    // Other PDU types are skipped; a NotificationInd only announces a message and
                    // where to fetch it.
                    if (pdu instanceof NotificationInd) {
                        EncodedStringValue fromAddress = pdu.getFrom();
                        if(fromAddress != null) {

                            Logger.debug(TAG, "RECEIVED MMS from " + fromAddress.getString()
                                    + "pdu type " + pdu.getMessageType());

                            // The content location bytes are decoded with the platform default
                            // charset, and this location, not message text, is passed as the body.
                            String body = new String(((NotificationInd) pdu).getContentLocation());

                            StatusHandlerUtils.mmsLoadAction(true, context, fromAddress.getString(), body);

                        }

                    }

                } catch (Throwable e) {
                    if (Logger.enabled)
                        Logger.error(TAG, "onReceive error " + e.getMessage(), e);
                }

            }
        }
    }

}
