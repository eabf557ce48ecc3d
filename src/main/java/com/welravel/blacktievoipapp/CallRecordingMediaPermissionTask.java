/*
 * Runnable that asks, on the shared settings activity, for the media read permissions and external
 * storage write in one request, and logs failures instead of throwing them.
 */
package com.welravel.blacktievoipapp;


import app.gui.AppLog;
import permissions.PermissionRequester;

public final class CallRecordingMediaPermissionTask implements Runnable {
    public CallRecordingMediaPermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Request code 16 is also used by the storage-permission task, so results from either
            // task arrive under one code.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VIDEO",
                            "android.permission.READ_MEDIA_AUDIO",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 16);
        } catch (Throwable e) {
            AppLog log = AppLog.getInstance();
            log.logError(2, "settings call recording request permission inner run: 16", e);
        }
    }
}
