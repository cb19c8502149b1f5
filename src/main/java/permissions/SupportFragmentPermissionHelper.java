/*
 * Shared rationale step for hosts that use the support fragment library: subclasses only supply
 * the FragmentManager, and the dialog is shown as a RationaleDialogFragmentCompat under a fixed
 * tag.
 */
package permissions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

public abstract class SupportFragmentPermissionHelper<T> extends PermissionHelper<T> {
    @Override
    public void showRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        FragmentManager fm = getFragmentManager();
        // Finding a dialog under this tag means one is already shown, so repeated calls do not
        // stack dialogs.
        Fragment prevRationaleFragment = fm.findFragmentByTag("RationaleDialogFragmentCompat");
        if (prevRationaleFragment instanceof RationaleDialogFragmentCompat) {
            // already added
            return;
        }

        RationaleDialogFragmentCompat.newInstance(rationale, positiveButton, negativeButton, theme, requestCode, perms)
                .showAllowingStateLoss(fm, "RationaleDialogFragmentCompat");
    }

    /**
     * Activity hosts return their support manager and fragment hosts their child manager.
     */
    public abstract FragmentManager getFragmentManager();

    public SupportFragmentPermissionHelper(T host) {
        super(host);
    }
}
