/*
 * Permission helper for support Fragments: requests and rationale checks go through the fragment
 * itself, so results come back to that fragment, and the rationale dialog goes into its child
 * FragmentManager.
 */
package permissions;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

class FragmentPermissionHelper extends SupportFragmentPermissionHelper<Fragment> {

    @Override
    public Context getContext() {
        // The context is the hosting activity, so it is null while the fragment is detached.
        return getHost().getActivity();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        getHost().requestPermissions(perms, requestCode);
    }

    @Override
    public FragmentManager getFragmentManager() {
        return getHost().getChildFragmentManager();
    }

    public FragmentPermissionHelper(Fragment host) {
        super(host);
    }
}
