/*
 * Checks notification policy access and opens system settings screens. Each screen is started with
 * startActivityForResult, so the calling Activity sees the outcome in onActivityResult under the
 * requestCode it passed. The request methods return true only when a screen was launched, and the
 * exceptions they catch are logged and turned into false. The check path runs from
 * checkNotificationPermissionIfRequired to checkNotificationPermission. That method queries
 * NotificationManager only when getAppType() returns 11; otherwise it takes the result of
 * isLegacyPermissionGranted.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import logging.Logger;

public class PermissionUtils {

    /**
     * Ignores the context and always returns true, so every path through
     * checkNotificationPermission except app type 11 passes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isLegacyPermissionGranted(Context context) {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasNotificationPolicyAccessApi23(Context context) {
        // Stays false if the service call throws, so a failed lookup counts as not granted.
        boolean isHasNotificationPermission = false;
        try {
            // isNotificationPolicyAccessGranted exists from API 23, matching the TargetApi
            // annotation.
            isHasNotificationPermission = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
            Logger.debug("SettingsUtils", "isHasNotificationManagerPermissionsAPI23 hasNotificationPermission="+isHasNotificationPermission);

        } catch (Exception ex) {
            Logger.error("SettingsUtils", "isHasNotificationManagerPermissionsAPI23 exception "+ex.getMessage(), ex);
        }
        return isHasNotificationPermission;
    }

    private static boolean checkNotificationPermission(Context context) {
        // Only this value of getAppType() triggers the real policy-access query.
        if (CallsAutoresponderApplication.getAppType() == 11) {
            return hasNotificationPolicyAccessApi23(context);
        }
        return isLegacyPermissionGranted(context);

    }

    public static boolean checkNotificationPermissionIfRequired(Context context, boolean isReadProfileGranted) {
        // A false flag skips the check entirely and reports the permission as satisfied.
        if (!isReadProfileGranted) return true;

        return checkNotificationPermission(context);
    }

    public static boolean requestUnrestrictedDataAccess(Activity activity, int requestCode) {
        Logger.info("SettingsUtils", "openAppInUnrestrictedDataUsageSettings");
        boolean hasError = false;
        try {
            // The action is given as a literal string, and the package URI targets this app's own
            // entry. Only ActivityNotFoundException is caught, so other exceptions reach the
            // caller.
            activity.startActivityForResult(new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS",
                            Uri.parse("package:" + activity.getApplicationContext().getPackageName())),
                    requestCode);
        } catch (ActivityNotFoundException e) {
            hasError = true;
            Logger.info("SettingsUtils", "openAppInUnrestrictedDataUsageSettings exception " + e.getMessage());
        }
        return !hasError;
    }

    public static boolean requestNotificationPolicyAccess(Activity activity, int requestCode) {
        try {
            String MANUFACTURER = Build.MANUFACTURER;
            Logger.debug("SettingsUtils", "addNotificationManagerPermissions MANUFACTURER=" + MANUFACTURER.toUpperCase() + " SDK_INT=" + android.os.Build.VERSION.SDK_INT);
            // On API 23 devices whose manufacturer name contains "LG" in any case, no screen is
            // opened. The interruption filter is set directly and the method falls through to
            // return false. Any exception there, including one from setInterruptionFilter, is
            // logged and also yields false.
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M && MANUFACTURER.toUpperCase().contains("LG")) {
                Logger.debug("SettingsUtils", "addNotificationManagerPermissions setInterruptionFilter");
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            } else {
                Logger.debug("SettingsUtils", "addNotificationManagerPermissions GET_NOTIFICATION_POLICY_ACCESS");
                activity.startActivityForResult(new Intent(
                                android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                        requestCode);
                return true;
            }

        } catch (Exception ex) {
            Logger.error("SettingsUtils", "addNotificationManagerPermissions exception:"+ex.getMessage(), ex);
        }
        return false;
    }

    public static boolean requestIgnoreBatteryOptimization(Activity activity, int requestCode) {
        boolean hasError = false;
        try {
            Intent intent = new Intent();
            // Opens the general battery optimization list. No package URI is set, so the user has
            // to find the app in it.
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            hasError = true;
            Logger.info("SettingsUtils", "openIgnoreButteryNativeSettiongs exception " + e.getMessage());
        }
        return !hasError;
    }

    public static boolean requestWriteSettingsAccess(Activity activity, int requestCode) {
        boolean success = false;
        try {
            Logger.debug("SettingsUtils", "addWriteSettingsPermissions sdk=" + android.os.Build.VERSION.SDK_INT);
            Logger.debug("SettingsUtils", "addWriteSettingsPermissions GET_WRITE_SETTINGS_ACCESS");
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
            activity.startActivityForResult(intent, requestCode);
            // Set only after startActivityForResult returns without throwing. Unlike the two
            // settings methods above, this one catches any Exception, not just
            // ActivityNotFoundException.
            success = true;
        } catch (Exception ex) {
            Logger.error("SettingsUtils", "addWriteSettingsPermissions exception:" + ex.getMessage(), ex);
        }
        return success;
    }

}
