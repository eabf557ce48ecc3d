/*
 * Runnable that requests external storage read and write permissions on the shared settings
 * activity, and logs any failure instead of throwing it.
 */
package com.welravel.blacktievoipapp;


import app.gui.AppLog;
import permissions.PermissionRequester;

public final class CallRecordingStoragePermissionTask implements Runnable {
    public CallRecordingStoragePermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Uses request code 16, the same code as the media-permission task.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 16);
        } catch (Throwable e) {
            AppLog log = AppLog.getInstance();
            log.logError(2, "settings call recording request permission inner run: 16", e);
        }
    }
}
