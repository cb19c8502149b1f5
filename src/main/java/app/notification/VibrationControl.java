package app.notification;

import android.content.Context;

/**
 * Puts back the vibration settings RingerManager saved before it silenced the phone.
 */
public interface VibrationControl {

    void restoreVibration(Context context);
}
