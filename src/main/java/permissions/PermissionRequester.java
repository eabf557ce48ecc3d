/*
 * Static helpers that forward permission requests and the rationale query to the given Activity. A
 * request is asynchronous: the call returns at once and the outcome arrives later in the
 * activity's callback.
 */
package permissions;

import android.app.Activity;

/**
 * Runtime permission requests and the rationale check, through the Activity's own API.
 */
public final class PermissionRequester {
    private PermissionRequester() {
    }

    // The result comes back to the activity's onRequestPermissionsResult with requestCode
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * True when the activity should explain why it needs the permission before asking again.
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
