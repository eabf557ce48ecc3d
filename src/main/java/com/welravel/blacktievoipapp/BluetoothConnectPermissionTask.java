/*
 * Runnable that asks the user for the Bluetooth connect permission on the shared settings
 * activity, and logs any failure instead of throwing it.
 */
package com.welravel.blacktievoipapp;


import app.gui.AppLog;
import permissions.PermissionRequester;

public final class BluetoothConnectPermissionTask implements Runnable {
    public BluetoothConnectPermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Request code 17 identifies this request when its result comes back.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.BLUETOOTH_CONNECT"}, 17);
        } catch (Throwable e) {
            AppLog log = AppLog.getInstance();
            log.logError(2, "call bluetooth request permission inner run: 17", e);
        }
    }
}
