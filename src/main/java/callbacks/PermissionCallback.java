/*
 * Abstract hook whose onGranted runs after a permission is granted.
 */
package callbacks;

/**
 * Callback run when a requested permission was granted.
 */
public abstract class PermissionCallback {
    public abstract void onGranted();
}
