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
            // CALL_PHONE is requested with code 10 on the given activity; the same code goes into
            // the failure log.
            PermissionRequester.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 10);
        }
        catch (Throwable e)
        {
            android.support.v4.media.a_2.f(10, new StringBuilder("request permission inner run: "), AppLog.getInstance(), 2, e);
        }
    }

}
