/*
 * Once a reconnect attempt has ended, updates the tab screen's subtitle with the phone's current
 * registration status and logs the result.
 */
package app.gui;

import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.TabAct;

/**
 * Posted after ReConnectTask: puts the registration state into TabAct's header subtitle.
 */
public final class ReconnectFinishRunnable implements Runnable
{
    @Override
    public void run()
    {
        try
        {
            TabAct tab = TabAct.instance;
            // With no tab screen instance there is nothing to update, so the result is not logged
            // either.
            if (tab == null) return;
            boolean registered = PhoneService.isRegistered();
            AppLog.getInstance().log(5, "EVENT, phone ReConnect finished, registered: " + Boolean.toString(registered));
            tab.setHeader(TabAct.titleText, tab.getString(registered ? R.string.status_registered : R.string.status_not_registered));
        }
        catch (Throwable e)
        {
            AppLog.getInstance().logError(2, "phone ReConnectFinish run", e);
        }
    }
}
