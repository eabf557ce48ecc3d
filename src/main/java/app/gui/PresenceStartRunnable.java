/*
 * Runnable that sends the StartPresence command to the current TabAct, but only when a TabAct
 * exists and presence is enabled; failures are logged at level 2.
 */
package app.gui;

import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.TabAct;

public final class PresenceStartRunnable implements Runnable
{
    public void run()
    {
        try
        {
            if (TabAct.instance != null)
            {
                if (AppLog.getInstance().isPresenceEnabled())
                    TabAct.instance.handleCommand("", "StartPresence");

            }
        }
        catch (Throwable throwable)
        {
            AppLog.getInstance().logError(2, "handlerPresDelayed", throwable);
        }
    }
}
