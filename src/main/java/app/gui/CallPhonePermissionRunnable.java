/*
 * Runnable that asks for the phone-call permission on behalf of the given activity, passing
 * request code 10.
 */
package app.gui;

import android.Manifest;
import android.app.Activity;

import permissions.PermissionRequester;

public final class CallPhonePermissionRunnable implements Runnable
{
    public final Activity activity;

    public CallPhonePermissionRunnable(Activity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        try
        {
            PermissionRequester.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 10);
        }
        catch (Throwable e)
        {
            // Errors are caught and logged at level 2, so a failing request never reaches the
            // thread running this.
            AppLog.getInstance().logError(2, "request permission inner run: 10", e);
        }
    }

}
