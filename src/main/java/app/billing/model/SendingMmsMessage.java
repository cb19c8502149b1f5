/*
 * Holds a snapshot of one outgoing message row, filled once from a database cursor and read
 * through getters. The constructor logs the main fields when logging is on, and describe builds a
 * similar text on demand.
 */
package app.billing.model;

import android.database.Cursor;

import logging.Logger;

public class SendingMmsMessage {
	private int recordId;
	private int messageId;
	private String contactLookup;
	private String phoneNumber;
	private long time;
	private int status;
	private int retryIndex;
	private int profileId;
	private int runId;
	private int sentType;
	private int errorType;
	private int statusType;
	private boolean test;

	/**
	 * Reads columns by position, not in index order: 0 id, 1 profile, 2 contact lookup, 3 phone
	 * number, 4 sent type, 5 message id, 6 retry index, 7 time, 8 error type, 9 status, 11 run id,
	 * 14 status type, 15 test flag. Columns 10, 12 and 13 are not read, and the query must keep
	 * these positions.
	 */
	public SendingMmsMessage(Cursor cur) {
		this.recordId = cur.getInt(0);
		this.contactLookup = cur.getString(2);
		this.phoneNumber = cur.getString(3);
		this.messageId = cur.getInt(5);
		this.retryIndex = cur.getInt(6);
		this.errorType = cur.getInt(8);
		this.time = cur.getLong(7);
		this.status = cur.getInt(9);
		this.profileId = cur.getInt(1);
		this.runId = cur.getInt(11);
		this.statusType = cur.getInt(14);
		this.sentType = cur.getInt(4);
		// Only the value 1 marks a test message; any other integer reads as false.
		this.test = cur.getInt(15) == 1;
		if (Logger.enabled) {
			Logger.info("SendingMmsMessage",
					"SendingMmsMessage id:" + recordId + " status " + status + " contactLookup " + contactLookup
							+ " phone_number:" + phoneNumber + " message id:" + messageId + " retry index:"
							+ retryIndex + " time " + time + " status_type=" + statusType + " sent_type=" + sentType
							+ " is_test=" + test);
		}

	}

	/**
	 * profileId, runId, statusType and test are left out of this dump.
	 */
	public String describe() {
		StringBuilder sb = new StringBuilder("SendingMmsMessage");
		sb.append(" id").append("=").append(recordId);
		sb.append(" message_id").append(this.messageId);
		sb.append(" sent_type").append("=").append(sentType);
		sb.append(" contactLookup").append("=").append(contactLookup);
		sb.append(" phone_number").append("=").append(phoneNumber);
		sb.append(" retry_index").append("=").append(retryIndex);
		sb.append(" error_type").append("=").append(errorType);
		sb.append(" time").append("=").append(time);
		sb.append(" status").append("=").append(status);
		return sb.toString();
	}

	public int getRecordId() {
		return recordId;
	}

	public boolean isTest() {
		return test;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public int getProfileId() {
		return profileId;
	}

	public int getRunId() {
		return runId;
	}

	public int getSentType() {
		return sentType;
	}

	public int getStatus() {
		return status;
	}

	public int getStatusType() {
		return statusType;
	}

	public long getTime() {
		return time;
	}
}
