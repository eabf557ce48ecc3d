package com.welravel.blacktievoipapp;

import android.support.v4.media.a_2;
import android.support.v4.media.b_2;

import app.gui.AppLog;
import permissions.PermissionRequester;

public final class CallRecordingStoragePermissionTask implements Runnable {
    public CallRecordingStoragePermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Older storage permission pair, sent under the same code 16 as the media variant.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 16);
        } catch (Throwable e) {
            // Same log text as the media variant, so the log does not show which list failed.
            AppLog log = AppLog.getInstance();
            a_2.f(16, b_2.b("settings call recording request permission inner run: "), log, 2, e);
        }
    }
}
