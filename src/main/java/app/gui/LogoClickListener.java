/*
 * Click listener that forwards a tap on the logo to the current TabAct header handler, logging
 * failures at level 3.
 */
package app.gui;

import android.view.View;

import com.welravel.blacktievoipapp.TabAct;

public final class LogoClickListener implements View.OnClickListener
{

    public void onClick(View v)
    {
        try
        {
            TabAct tabAct = TabAct.instance;
            // With no live TabAct instance, the tap is ignored.
            if (tabAct == null) return;
            tabAct.onHeaderClick();

        }
        catch (Throwable throwable)
        {
            AppLog.getInstance().logError(3, "set onclick for view logoLayout", throwable);
        }
    }
}
