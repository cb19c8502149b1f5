package compat;

import android.content.Context;

import androidx.core.os.UserManagerCompat;

/**
 * Whether the user has unlocked the device since boot (always true before API 24).
 */
public class DeviceUnlockChecker {

    public static boolean isUserUnlocked(Context context) {
        return UserManagerCompat.isUserUnlocked(context);
    }
}
