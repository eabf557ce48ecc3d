package app.gui;

import android.Manifest;

import com.welravel.blacktievoipapp.TabAct;

import permissions.PermissionRequester;

public final class ContactsPermissionRunnable implements Runnable
{
    @Override
    public void run()
    {
        try
        {
            // Read and write contacts are requested together under code 17, the number also passed
            // to the error log.
            PermissionRequester.requestPermissions(TabAct.instance, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 17);
        }
        catch (Throwable e)
        {
            android.support.v4.media.a_2.f(17, new StringBuilder("request permission inner run: "), AppLog.getInstance(), 2, e);
        }
    }

}
