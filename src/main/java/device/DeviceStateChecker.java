package device;

import android.content.Context;

import compat.DeviceUnlockChecker;

/**
 * Device state checks made before work that needs the credential-encrypted storage.
 */
public class DeviceStateChecker {

    /**
     * True in direct boot, before the user's first unlock.
     */
    public static boolean isStorageLocked(Context context) {
        return !DeviceUnlockChecker.isUserUnlocked(context);
    }
}
