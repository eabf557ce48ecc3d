/*
 * Runnable that requests camera, external storage read and external storage write permissions
 * together on the shared settings activity; failures are logged, not thrown.
 */
package com.welravel.blacktievoipapp;


import app.gui.AppLog;
import permissions.PermissionRequester;

public final class CameraLegacyStoragePermissionTask implements Runnable {
    public CameraLegacyStoragePermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Request code 190 is shared with the media-permission camera task.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.CAMERA",
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 190);
        } catch (Throwable e) {
            AppLog log = AppLog.getInstance();
            log.logError(2, "request permission inner run: 190", e);
        }
    }
}
