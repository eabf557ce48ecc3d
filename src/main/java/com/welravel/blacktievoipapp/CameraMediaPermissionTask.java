package com.welravel.blacktievoipapp;

import android.support.v4.media.a_2;
import android.support.v4.media.b_2;

import app.gui.AppLog;
import permissions.PermissionRequester;

public final class CameraMediaPermissionTask implements Runnable {
    public CameraMediaPermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Code 190 is also used by the legacy-storage camera task, so a result for it may
            // cover either list.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.CAMERA",
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 190);
        } catch (Throwable e) {
            // A failure is only logged, and the camera permission is then not requested.
            AppLog log = AppLog.getInstance();
            a_2.f(190, b_2.b("request permission inner run: "), log, 2, e);
        }
    }
}
