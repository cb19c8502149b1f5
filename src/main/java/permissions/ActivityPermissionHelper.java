/*
 * Permission helper for plain framework Activities: ActivityCompat decides whether to show a
 * rationale and sends the requests, and the rationale appears as a framework
 * RationaleDialogFragment. PermissionHelper.forActivity picks it for any Activity that is not an
 * AppCompatActivity.
 */
package permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import pub.devrel.easypermissions.RationaleDialogFragment;

class ActivityPermissionHelper extends PermissionHelper<Activity> {

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public void showRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        // Uses the framework FragmentManager, since the host is a plain Activity without the
        // support one.
        FragmentManager fm = getHost().getFragmentManager();
        Fragment prevRationaleFragment = fm.findFragmentByTag("RationaleDialogFragment");
        // A dialog already under this tag means one is showing, so a repeated request does not
        // stack a second; the tag must match the one passed to show below.
        if (prevRationaleFragment instanceof RationaleDialogFragment) {
            // already added
            return;
        }

        // showAllowingStateLoss lets the dialog be added even after the Activity has saved its
        // state.
        RationaleDialogFragment.newInstance(positiveButton, negativeButton, rationale, theme, requestCode, perms)
                .showAllowingStateLoss(fm, "RationaleDialogFragment");
    }

    public ActivityPermissionHelper(Activity host) {
        super(host);
    }
}
