/*
 * Turns telephony broadcasts into autoresponder actions. For SMS_RECEIVED intents, the PDUs are
 * decoded into a sender number and one joined body, which go to StatusHandlerUtils.startSmsAction.
 * Phone-state intents are mapped to CALL_STATE values and compared with the previous state kept in
 * static fields. RINGING then IDLE counts as missed, RINGING then OFFHOOK as answered, and IDLE
 * after an answered incoming call as ended. The static fields carry over between receiver
 * instances only while the process lives.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import compat.DeviceUnlockChecker;

import logging.Logger;

/**
 *
 * PhoneStateReceiver BroadcastReceiver
 *
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	protected final String tag = "PhoneStateReceiver";

    /**
     * Static because each broadcast may reach a new receiver instance. It starts at 0, which
     * equals CALL_STATE_IDLE, so an initial IDLE broadcast is ignored.
     */
    private static int lastState;
	/**
	 * True from RINGING until an OFFHOOK that did not follow RINGING. This lets IDLE tell an
	 * answered incoming call from an outgoing one.
	 */
	private static boolean incomingCallActive;
	/**
	 * The last non-null incoming number, used when the IDLE broadcast itself carries no number.
	 */
	private static String callerNumber;

	private int parseCallState(String state) {
		// Null, empty and unrecognised strings all map to IDLE.
		if (TextUtils.isEmpty(state)) return TelephonyManager.CALL_STATE_IDLE;

		int callState = TelephonyManager.CALL_STATE_IDLE;
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            callState = TelephonyManager.CALL_STATE_IDLE;
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        }

		return callState;
	}

	public PhoneStateReceiver() {
	}

	private void handleSms(Context context, Bundle bundle) {
		if (Logger.enabled) Logger.debug(tag, "onReceive SMS");
        // Ends up holding the originating address of the last PDU that decoded successfully.
        String smsNumber = null;
		SmsMessage[] msgs;
		StringBuffer smsMessageStr = new StringBuffer();

		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			if (pdus == null || pdus.length == 0) {
				if (Logger.enabled) Logger.debug(tag, "Received empty SMS. pdus is null");
				return;
			}
			msgs = new SmsMessage[pdus.length];

			if (Logger.enabled) Logger.debug(tag, "onReceive pdus.length="+pdus.length);
			for (int i = 0; i < msgs.length; i++) {
				if (pdus[i] != null) {
					try {
						// Each part's body is appended in PDU order, so a three-part message
						// yields one string of three bodies. A PDU that throws is logged and
						// skipped.
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						if (msgs[i] != null) {
							smsNumber = msgs[i].getOriginatingAddress();
							if (Logger.enabled) {
                                Logger.debug(tag, "onReceive PDU " + i + " smsNumber=" + smsNumber + " Body=" + msgs[i].getMessageBody());
                            }
							smsMessageStr.append(msgs[i].getMessageBody());
						}
					} catch(Exception e){
						if (Logger.enabled) Logger.error(tag, "onReceiveSms i="+i+" exception="+e.getMessage());
					}
				}
			}

			String smsMessage = smsMessageStr.toString();
			// This runs even when every PDU failed, in which case smsNumber is null and the body
			// is empty.
			StatusHandlerUtils.startSmsAction(true, context, smsNumber, smsMessage);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug(tag, "PhoneStateReceiver onReceive : "+action+", user unlocked: " + DeviceUnlockChecker.isUserUnlocked(context));

		if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
			handleSms(context, intent.getExtras());
			return;
		}

        Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String strIncomingState = bundle.getString(TelephonyManager.EXTRA_STATE);
            int state = parseCallState(strIncomingState);
            Logger.debug(tag, "---- onReceive "+strIncomingState+" : "+state+" lastState="+lastState);

			String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			Logger.debug(tag, "phonenumber : " + phoneNumber);

			// remember the last known caller number
			if (phoneNumber != null) {
                // Updated before the duplicate-state check, so a repeated broadcast that adds the
                // number still records it.
                callerNumber = phoneNumber;
            }

			// don't do anything if there is no state change
			if (lastState == state) {
                // A repeated broadcast of the same state returns here, so each transition is acted
                // on once.
                return;
            }

			if (state == TelephonyManager.CALL_STATE_RINGING) {
				incomingCallActive = true;
				if (Logger.enabled) Logger.debug(tag, "-- START INCOMING CALL");
				StatusHandlerUtils.startRingAction(true, context, phoneNumber);

            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// if coming from ringing, then it's an answered call, otherwise it's an outbound call
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					if (Logger.enabled) Logger.debug(tag, "-- ANSWERED CALL");
					StatusHandlerUtils.stopCallingAction(true, context);
					callerNumber = null;
				}
				// Trace: RINGING then OFFHOOK keeps incomingCallActive true, so the later IDLE
				// reports an ended incoming call. IDLE then OFFHOOK clears the flag, so the later
				// IDLE counts as an outgoing call.
				if (lastState != TelephonyManager.CALL_STATE_RINGING) {
					incomingCallActive = false;
				}
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					if (Logger.enabled) Logger.debug(tag, "-- MISSED CALL");
					// Falls back to the remembered number when this broadcast has none.
					StatusHandlerUtils.missedCallAction(true, context, phoneNumber != null ? phoneNumber: callerNumber);
					callerNumber = null;
				} else {
					if (incomingCallActive) {
						// incoming inbound call has been recently ended
						if (Logger.enabled) Logger.debug(tag, "-- INCOMING CALL ENDED");

						StatusHandlerUtils.incomingCallEnded(true, context, phoneNumber);
						callerNumber = null;
					} else {
						// outbound call has been finished
						if (Logger.enabled) Logger.debug(tag, "-- OUTGOING CALL ENDED");
					}
				}
            }

            // Recorded only on a state change. The SMS path and intents without extras leave it
            // unchanged.
            lastState = state;
        }
	}
}
