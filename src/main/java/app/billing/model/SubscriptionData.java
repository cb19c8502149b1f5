/*
 * Pairs a subscription type and status id with keyword text and a reply message. The constructors
 * build entries from a cursor row or from values, and the static helpers scan a list for the first
 * entry of a given type.
 */
package app.billing.model;

import android.database.Cursor;

import java.util.ArrayList;

public class SubscriptionData {
	private int recordId;
	private int type;
	private int statusId;
	private String keywords;
	private String message;

	/**
	 * Scans the list in order and returns the keywords of the first entry whose type matches, or
	 * null when none does, so a later entry with the same type is never reached. A null list
	 * throws NullPointerException.
	 */
	public static String findKeywordsByType(ArrayList<SubscriptionData> data, int type) {
		for (SubscriptionData item : data) {
			if (type == item.getType()) {
				return item.getKeywords();
			}
		}

		return null;
	}

	/**
	 * Uses the same first-match scan as findKeywordsByType but returns the message.
	 */
	public static String findMessageByType(ArrayList<SubscriptionData> data, int type) {
		for (SubscriptionData item : data) {
			if (type == item.getType()) {
				return item.getMessage();
			}
		}

		return null;
	}

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder("SubscriptionData");
		strb.append(" id=").append(recordId).append(" type=").append(type).append(" statusId=").append(statusId)
				.append(" keywords=").append(keywords).append(" message=").append(message);
		return strb.toString();
	}

	/**
	 * recordId stays 0 for entries built from values.
	 */
	public SubscriptionData(int type, int statusId, String keywords, String message) {
		super();
		this.type = type;
		this.statusId = statusId;
		this.keywords = keywords;
		this.message = message;
	}

	/**
	 * Reads columns 0 to 4 in order: id, type, status id, keywords, message.
	 */
	public SubscriptionData(Cursor cur) {
		this.recordId = cur.getInt(0);
		this.type = cur.getInt(1);
		this.statusId = cur.getInt(2);
		this.keywords = cur.getString(3);
		this.message = cur.getString(4);
	}

	/**
	 * Leaves keywords null, so findKeywordsByType returns null for this entry even when its type
	 * matches.
	 */
	public SubscriptionData(int type, int statusId, String message) {
		super();
		this.type = type;
		this.statusId = statusId;
		this.message = message;
	}

	public int getRecordId() {
		return recordId;
	}

	public String getKeywords() {
		return keywords;
	}

	public String getMessage() {
		return message;
	}

	public int getStatusId() {
		return statusId;
	}

	public int getType() {
		return type;
	}

}
