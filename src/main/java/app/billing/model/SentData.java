/*
 * Holds a mutable summary of a sending run: profile and run ids, start and end times, message
 * text, contact details, a contact bitmap and many separate outcome counters. Values go in through
 * setters and come back either as numbers or, through the ...String getters, as decimal text for
 * display. No method derives one counter from another, so every total is stored exactly as given.
 */
package app.billing.model;

import android.graphics.Bitmap;

public class SentData {
	private int recordId;
	/**
	 * profileId is a long while recordId and runId are int; setProfileId and getProfileId keep the
	 * long width.
	 */
	private long profileId;
	private String profileName;
	private int runId;
	private int sentType;
	private long startTime;
	private int sendingCount;
	private int sentCount;
	private int errorCount;
	private int cancelCount;
	private int mmsCount;
	private int status;
	private String sentText;
	private String phoneNumber;
	private String contactLookup;

	private String displayName;
	/**
	 * Keeps a decoded image in memory with the data; toString prints only the Bitmap object's
	 * default text, not its pixels.
	 */
	private Bitmap bitmap;
	private int totalCount;
	private long endTime;
	private int retryCount;
	private int failedSendCount;
	/**
	 * skipCount and skippedCount are separate fields with their own setters and getters, so
	 * setting one leaves the other unchanged.
	 */
	private int skipCount;
	private int pendingCount;
	private int queuedCount;
	/**
	 * mmsSentCount is kept apart from mmsCount, and failedSendCount apart from errorCount; each
	 * pair is set independently.
	 */
	private int mmsSentCount;
	private int blockedCount;
	/**
	 * Boxed and defaulted to FALSE, so getActive returns false until set. After setActive(null) it
	 * returns null, and unboxing that value throws NullPointerException.
	 */
	private Boolean active = Boolean.FALSE;
	private int ignoredCount;
	private int partialCount;
	private int deliveryType;
	private int skippedCount;
	private int maxRetry;
	private int deliveredCount;
	private int readCount;
	private int smsCount;

	/**
	 * Covers the fields from recordId through bitmap in declaration order; totalCount and every
	 * field declared after it are left out.
	 */
	@Override public String toString() {
		StringBuilder strb = new StringBuilder("SentData");
		strb.append(" : ");
		strb.append("id=").append(recordId);
		strb.append(" profileId=").append(profileId);
		strb.append(" profileName=").append(profileName);
		strb.append(" runId=").append(runId);
		strb.append(" sentType=").append(sentType);
		strb.append(" startSendingTime=").append(startTime);
		strb.append(" sendingCount=").append(sendingCount);
		strb.append(" sentCount=").append(sentCount);
		strb.append(" errorCount=").append(errorCount);
		strb.append(" cancelCount=").append(cancelCount);
		strb.append(" mmsCount=").append(mmsCount);
		strb.append(" status=").append(status);
		strb.append(" sentText=").append(sentText);
		strb.append(" phoneNumber=").append(phoneNumber);
		strb.append(" contactLookup=").append(contactLookup);
		strb.append(" displayName=").append(displayName);
		strb.append(" bitmap=").append(bitmap);
		return strb.toString();
	}

	public Boolean getActive() {
		return active;
	}

	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public int getMmsCount() {
		return mmsCount;
	}

	public void setStartTime(long startSendingTime) {
		this.startTime = startSendingTime;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Each ...String getter returns String.valueOf of its counter, e.g. totalCount 120 gives "120"
	 * and a fresh object gives "0".
	 */
	public String getTotalCountString() {
		return String.valueOf(totalCount);
	}

	public void setQueuedCount(int queuedCount) {
		this.queuedCount = queuedCount;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setBlockedCount(int blockedCount) {
		this.blockedCount = blockedCount;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setMmsSentCount(int mmsSentCount) {
		this.mmsSentCount = mmsSentCount;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setSmsCount(int smsCount) {
		this.smsCount = smsCount;
	}

	public int getRunId() {
		return runId;
	}

	public int getSendingCount() {
		return sendingCount;
	}

	public String getSendingCountString() {
		return String.valueOf(sendingCount);
	}

	public int getSentCount() {
		return sentCount;
	}

	public String getSentCountString() {
		return String.valueOf(sentCount);
	}

	public int getSentType() {
		return sentType;
	}

	public int getPartialCount() {
		return partialCount;
	}

	public String getPartialCountString() {
		return String.valueOf(partialCount);
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public String getPendingCountString() {
		return String.valueOf(pendingCount);
	}

	public int getQueuedCount() {
		return queuedCount;
	}

	public String getQueuedCountString() {
		return String.valueOf(queuedCount);
	}

	public int getBlockedCount() {
		return blockedCount;
	}

	public String getBlockedCountString() {
		return String.valueOf(blockedCount);
	}

	public int getMmsSentCount() {
		return mmsSentCount;
	}

	public String getMmsSentCountString() {
		return String.valueOf(mmsSentCount);
	}

	public int getSmsCount() {
		return smsCount;
	}

	public String getSmsCountString() {
		return String.valueOf(smsCount);
	}
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getCancelCount() {
		return cancelCount;
	}

	public void setContactLookup(String contactLookup) {
		this.contactLookup = contactLookup;
	}

	public String getCancelCountString() {
		return String.valueOf(cancelCount);
	}

	/**
	 * Stored as given; nothing here compares maxRetry with retryCount.
	 */
	public void setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
	}

	public String getContactLookup() {
		return contactLookup;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getMaxRetry() {
		return maxRetry;
	}

	/**
	 * Stored as given, with no check against startTime.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getMaxRetryString() {
		return String.valueOf(maxRetry);
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDeliveryType(int deliveryType) {
		this.deliveryType = deliveryType;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setSkippedCount(int skippedCount) {
		this.skippedCount = skippedCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getErrorCountString() {
		return String.valueOf(errorCount);
	}

	public void setDeliveredCount(int deliveredCount) {
		this.deliveredCount = deliveredCount;
	}

	public int getDeliveryType() {
		return deliveryType;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public String getSkippedCountString() {
		return String.valueOf(skippedCount);
	}

	public void setIgnoredCount(int ignoredCount) {
		this.ignoredCount = ignoredCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setSkipCount(int skipCount) {
		this.skipCount = skipCount;
	}

	public String getRetryCountString() {
		return String.valueOf(retryCount);
	}

	public void setFailedSendCount(int failedSendCount) {
		this.failedSendCount = failedSendCount;
	}

	public int getDeliveredCount() {
		return deliveredCount;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getDeliveredCountString() {
		return String.valueOf(deliveredCount);
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getReadCount() {
		return readCount;
	}

	/**
	 * Takes a long to match the field's width.
	 */
	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public String getReadCountString() {
		return String.valueOf(readCount);
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public int getIgnoredCount() {
		return ignoredCount;
	}

	public void setRunId(int runId) {
		this.runId = runId;
	}

	public String getIgnoredCountString() {
		return String.valueOf(ignoredCount);
	}

	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}

	public int getSkipCount() {
		return skipCount;
	}

	public void setMmsCount(int mmsCount) {
		this.mmsCount = mmsCount;
	}

	public String getSkipCountString() {
		return String.valueOf(skipCount);
	}

	public void setSentText(String sentText) {
		this.sentText = sentText;
	}

	public int getFailedSendCount() {
		return failedSendCount;
	}

	public void setSentType(int sentType) {
		this.sentType = sentType;
	}

	public String getFailedSendCountString() {
		return String.valueOf(failedSendCount);
	}

	public void setPartialCount(int partialCount) {
		this.partialCount = partialCount;
	}

	public long getStartTime() {
		return startTime;
	}
}
