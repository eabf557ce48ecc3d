/*
 * Click listener that forwards a tap on the custom layout to the current TabAct header handler.
 */
package app.gui;

import android.view.View;

import com.welravel.blacktievoipapp.TabAct;

public final class CustomLayoutClickListener implements View.OnClickListener
{
    public void onClick(View v)
    {
        try
        {
            TabAct tabAct = TabAct.instance;
            // With no live TabAct instance, the click does nothing.
            if (tabAct == null) return;
            tabAct.onHeaderClick();

        }
        catch (Throwable throwable)
        {
            AppLog.getInstance().logError(3, "set onclick for view customLayout", throwable);
        }
    }
}
