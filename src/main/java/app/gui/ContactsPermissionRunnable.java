/*
 * Runnable that requests the read and write contacts permissions through the current TabAct with
 * request code 17, logging any failure at level 2.
 */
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
            // TabAct.instance is read when the runnable runs, not when it is created.
            PermissionRequester.requestPermissions(TabAct.instance, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 17);
        }
        catch (Throwable e)
        {
            AppLog.getInstance().logError(2, "request permission inner run: 17", e);
        }
    }

}
