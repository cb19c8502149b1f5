/*
 * Hands the rate-limit decision to the platform's internal telephony SmsUsageMonitor. On each call
 * it builds a new platform monitor and checks one message for the first package mapped to the
 * calling Binder UID. It returns 0 when the check passes and now plus 3000 ms when it fails. The
 * send interval is fixed, and the responder wait is reported as -1. getInstance shares one lazily
 * created instance.
 */
package sms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import logging.Logger;

public class NativeSmsMonitor implements SmsUsageMonitor {

	private static NativeSmsMonitor instance;
	
	public static NativeSmsMonitor getInstance() {
		if (instance == null) {
			instance = new NativeSmsMonitor();
		}
		return instance;
	}
	
	@Override
	public long getAllowWaitTime(Context context) {
		if (Logger.enabled) Logger.debug("NativeSmsMonitor","Check to see if an application is allowed to send new SMS messages.");
		long retryTime = 0;
		try {
			PackageManager pm = context.getPackageManager();
			
			com.android.internal.telephony.SmsUsageMonitor mUsageMonitor = new com.android.internal.telephony.SmsUsageMonitor(context);
			if (Logger.enabled) Logger.debug("NativeSmsMonitor", "mUsageMonitor="+mUsageMonitor);

            String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
            
            if ((packages == null) || (packages.length == 0)) {
                Logger.error("NativeSmsMonitor", "Can't get calling app package name: refusing to send SMS");
                return 0;
            }
            
            PackageInfo appInfo;
            if (Logger.enabled) Logger.debug("NativeSmsMonitor", "getPackageInfo packageName="+packages[0]);
            appInfo = pm.getPackageInfo(packages[0], PackageManager.GET_SIGNATURES);
            
            // The package name checked is the one from the PackageInfo lookup, and the request is
            // for one message.
            boolean check = mUsageMonitor.check(appInfo.packageName, 1);
            if (Logger.enabled) Logger.debug("NativeSmsMonitor", "Native SmsUsageMonitor return check="+check);
            // A refusal at time 50,000 gives a retry at 53,000.
            retryTime = check ? 0 : 3000 + System.currentTimeMillis();
            
        } catch (Throwable re) {
        	if (Logger.enabled) Logger.error("NativeSmsMonitor", "Can't get calling app package info: refusing to send SMS");
        }
		
		return retryTime;
	}

	@Override
	public long getMinSmsSentInterval() {
		return 3000;	// fixed
	}

	@Override
	public int getSmsResponderMaxWaitTime() {
		// A negative value here, unlike the millisecond figure the settings-based monitor returns.
		return -1;
	}

}
