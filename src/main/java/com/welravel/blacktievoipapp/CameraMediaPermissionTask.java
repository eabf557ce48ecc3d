/*
 * Runnable that requests camera, media image read and external storage write permissions together
 * on the shared settings activity; failures are logged, not thrown.
 */
package com.welravel.blacktievoipapp;


import app.gui.AppLog;
import permissions.PermissionRequester;

public final class CameraMediaPermissionTask implements Runnable {
    public CameraMediaPermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Uses the same request code 190 as the legacy-storage camera task, so results from
            // both arrive under one code.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.CAMERA",
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 190);
        } catch (Throwable e) {
            AppLog log = AppLog.getInstance();
            log.logError(2, "request permission inner run: 190", e);
        }
    }
}
