package sms;

import android.content.Context;

/**
 * 0 means no wait. Any other value is an absolute epoch time.
 */
public interface SmsUsageMonitor {
	/**
	 * @return The time in milliseconds when the package will be allowed to send a new SMS message
	 */
	long getAllowWaitTime(Context context);
	
	/**
	 * @return milliseconds
	 */
	long getMinSmsSentInterval();
	
	/**
	 * @return milliseconds
	 */
	int getSmsResponderMaxWaitTime();
}
