/*
 * Base for requesting runtime permissions from different kinds of host. forActivity and
 * forFragment pick the subclass that fits the host, and requestPermissionsWithRationale shows that
 * subclass's rationale dialog when any permission needs one, otherwise requests them all directly.
 */
package permissions;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class PermissionHelper<T> {

    private T mHost;

    public abstract void directRequestPermissions(int requestCode, String... perms);

    public abstract Context getContext();

    public T getHost() {
        return mHost;
    }

    public abstract boolean shouldShowRationale(String perm);

    public abstract void showRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms);

    /**
     * AppCompatActivity is tested first because it is also an Activity; only other activities get
     * the framework-fragment helper.
     */
    public static PermissionHelper<? extends Activity> forActivity(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            return new AppCompatActivityPermissionHelper((AppCompatActivity) activity);
        } else {
            return new ActivityPermissionHelper(activity);
        }
    }

    public static PermissionHelper<Fragment> forFragment(Fragment fragment) {
        return new FragmentPermissionHelper(fragment);
    }

    /**
     * Stops at the first permission that needs a rationale; an empty array returns false.
     */
    private boolean anyShowRationale(String... perms) {
        for (String perm : perms) {
            if (shouldShowRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with perms A and B where only B needs a rationale, the dialog is shown for both and
     * no direct request is made here.
     */
    public void requestPermissionsWithRationale(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        if (anyShowRationale(perms)) {
            showRationale(rationale, positiveButton, negativeButton, theme, requestCode, perms);
        } else {
            directRequestPermissions(requestCode, perms);
        }
    }

    public PermissionHelper(T host) {
        mHost = host;
    }
}
