package com.welravel.blacktievoipapp;

import android.support.v4.media.a_2;
import android.support.v4.media.b_2;

import app.gui.AppLog;
import permissions.PermissionRequester;

public final class BluetoothConnectPermissionTask implements Runnable {
    public BluetoothConnectPermissionTask() {
    }

    @Override
    public final void run() {
        try {
            // Code 17 is used only here among these tasks. A failure is logged, and no request is
            // made.
            PermissionRequester.requestPermissions(Settings.activity,
                    new String[]{
                            "android.permission.BLUETOOTH_CONNECT"}, 17);
        } catch (Throwable e) {
            AppLog log = AppLog.getInstance();
            a_2.f(17, b_2.b("call bluetooth request permission inner run: "), log, 2, e);
        }
    }
}
