package app.gui;

import com.welravel.blacktievoipapp.TabAct;

import permissions.PermissionRequester;

/**
 * Posted 3000 ms after the rationale toast to ask again for both contact permissions.
 */
public final class PermissionRequestRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            // Uses the same permissions and request code 13 as askForContactsPermission.
            PermissionRequester.requestPermissions(TabAct.instance, new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}, 13);
        } catch (Throwable th) {
            AppLog appLog = AppLog.getInstance();
            appLog.logError(2, "request permission inner run: 13", th);
        }
    }
}
