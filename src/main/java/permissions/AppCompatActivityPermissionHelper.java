/*
 * Permission helper for AppCompatActivity hosts: requests and rationale checks go through
 * ActivityCompat, and the rationale dialog inherited from SupportFragmentPermissionHelper is shown
 * in the activity's support FragmentManager.
 */
package permissions;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

class AppCompatActivityPermissionHelper extends SupportFragmentPermissionHelper<AppCompatActivity> {

    @Override
    public FragmentManager getFragmentManager() {
        // Supplies the manager in which the inherited showRationale looks up and adds the dialog.
        return getHost().getSupportFragmentManager();
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    public AppCompatActivityPermissionHelper(AppCompatActivity host) {
        super(host);
    }
}
