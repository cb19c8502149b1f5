/*
 * Enforces a sliding-window SMS rate limit from stored settings. Each permitted send leaves a
 * timestamp in a list, which is saved as a semicolon-joined string under "sms_time_stamps" and
 * reloaded when the monitor is built. getAllowWaitTime drops stamps older than the window, then
 * either records a new stamp and returns 0 or returns an absolute time to retry. The constructor
 * must call initSettings before loadTimeStamps, because loading reads through the settings handler
 * that the constructor sets first. getInstance shares one lazily created monitor.
 */
package sms;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import logging.Logger;
import app.billing.model.SettingsHandler;

public class CustomSmsUsageMonitor implements SmsUsageMonitor {
	private static CustomSmsUsageMonitor instance;

	private int maxAllowed;
	private long checkPeriod;
	/**
	 * Stamps are appended in send order and removed from the front, so the list stays sorted
	 * oldest first, which the pruning loop relies on.
	 */
	private final ArrayList<Long> smsTimeStamps;
	private int minWaitTimeSec;
	private int responderMaxWaitingPeriod;
	
	private SettingsHandler settings;

	private CustomSmsUsageMonitor(final Context context) {
		this.settings = SettingsHandler.getInstance(context);
		initSettings();
		
		this.smsTimeStamps = new ArrayList<Long>();
		loadTimeStamps();
	}

	/**
	 * The context is only used on the first call; later calls return the existing instance and
	 * ignore their context.
	 */
	public static CustomSmsUsageMonitor getInstance(final Context context) {
		if (instance == null) {
			instance = new CustomSmsUsageMonitor(context);
		}

		return instance;
	}

	/**
	 * Each stamp is followed by a separator, so [100, 200] becomes "100;200;".
	 */
	private String serializeTimeStamps() {
		final StringBuilder sb = new StringBuilder();

		for (final Long time : smsTimeStamps) {
			sb.append(time).append(";");
		}

		return sb.toString();
	}

	private void loadTimeStamps() {
		final String packedTimeStamps = settings.getString("sms_time_stamps", "");
		if (!TextUtils.isEmpty(packedTimeStamps)) {
			// split drops trailing empty strings, and the emptiness check below skips empty pieces
			// such as the one between ";;"; non-numeric text makes Long.valueOf throw out of the
			// constructor.
			final String[] times = packedTimeStamps.split(";");
			for (final String aTime : times) {
				final String trimmedTime = aTime.replaceAll(";", "");
				if (!TextUtils.isEmpty(trimmedTime)) {
					smsTimeStamps.add(Long.valueOf(trimmedTime));
				}
			}
		}
	}

	private void saveTimeStamps() {
		final String packedTimeStamps = serializeTimeStamps();
		settings.saveString("sms_time_stamps", packedTimeStamps, true);
	}

	@Override
	public int getSmsResponderMaxWaitTime() {
		if (Logger.enabled) Logger.debug("CustomSmsUsageMonitor", "getSmsResponderMaxWaitTime mResponderMaxWaitingPeriod=" + responderMaxWaitingPeriod);
		// Converts the stored minutes to milliseconds, so 5 gives 300000.
		return responderMaxWaitingPeriod * 60 * 1000;	// minutes
	}

	@Override
	public long getAllowWaitTime(final Context context) {
		final Long currentTime = System.currentTimeMillis();

		final long sinceTime = currentTime - checkPeriod;
		// With checkPeriod 60000 and now at 1,000,000, stamps before 940,000 are removed.
		while (!smsTimeStamps.isEmpty() && smsTimeStamps.get(0) < sinceTime) {
			smsTimeStamps.remove(0);
		}

		// The count includes this send, so with maxAllowed 3 and two stamps in the window, 3 <= 3
		// allows it.
		if (smsTimeStamps.size() + 1 <= maxAllowed) {
			smsTimeStamps.add(currentTime);
			saveTimeStamps();
			if (Logger.enabled) Logger.debug("CustomSmsUsageMonitor", "getAllowWaitTime return 0");
			return 0;
		}

		// Saved even when refused, so that the stamps pruned above are not reloaded later.
		saveTimeStamps();

		// An empty list only reaches here when maxAllowed is below 1, and then 0 is returned
		// without recording a stamp.
		if (smsTimeStamps.isEmpty()) {
			if (Logger.enabled) Logger.debug("CustomSmsUsageMonitor","mSmsStamp isEmpty");
			return 0;
		}
		
		final long firstStampTime = smsTimeStamps.get(0);
		// The oldest stamp leaves the window at this point, plus 10 ms; oldest 1000 with period
		// 60000 gives 61010.
		final long retryTime = firstStampTime + checkPeriod + 10L;
		if (Logger.enabled) Logger.debug("CustomSmsUsageMonitor","getAllowWaitTime" +
				" firstStampTime=" + new Date(firstStampTime).toString() + 
				" retryTime=" + new Date(retryTime).toString());
		return retryTime;
	}

	@Override
	public long getMinSmsSentInterval() {
		if (Logger.enabled) Logger.debug("CustomSmsUsageMonitor", "getMinSmsSentInterval mMinWaitTimeSec=" + minWaitTimeSec);
		// Converts seconds to milliseconds, so 2 gives 2000.
		return minWaitTimeSec * 1000;	// seconds
	}

	/**
	 * Any key missing from settings yields 0 for its field.
	 */
	public void initSettings() {
		maxAllowed = settings.getInt("sms_limit", 0);	// number of sms
		checkPeriod = settings.getLong("sms_limit_period", 0L);
		minWaitTimeSec = settings.getInt("sms_min_period", 0);	// seconds
		responderMaxWaitingPeriod = settings.getInt("sms_resp_max_period", 0); // minutes
		if (Logger.enabled) Logger.debug("CustomSmsUsageMonitor", "initSettings mMaxAllowed="+maxAllowed+" mCheckPeriod="+checkPeriod
				+" mMinWaitTimeSec="+minWaitTimeSec+" mResponderMaxWaitingPeriod="+responderMaxWaitingPeriod);
	}
}
