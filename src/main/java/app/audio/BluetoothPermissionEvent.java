/*
 * Logs a level-5 event through the shared AppFlags instance once bluetooth permission is granted.
 */
package app.audio;

import callbacks.PermissionCallback;

public final class BluetoothPermissionEvent extends PermissionCallback {
    @Override // callbacks.PermissionCallback
    public final void onGranted() {
        AppFlags.getInstance().log(5, "EVENT, bluetooth permission granted", false);
    }
}
