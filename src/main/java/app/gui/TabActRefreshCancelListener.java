/*
 * Click listener that reconnects the phone fragment when one exists and then cancels the dialog;
 * an exception from reConnect skips the cancel and is logged at level 3.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;

public final class TabActRefreshCancelListener implements View.OnClickListener
{
    public final AlertDialog dialog;

    public TabActRefreshCancelListener(AlertDialog dialog)
    {
        this.dialog=dialog;
    }


    public void onClick(View v)
    {
        try
        {
            if (PhoneFragment.instance != null)
                PhoneFragment.instance.reConnect();

            dialog.cancel();
        }
        catch (Throwable sscccccc)
        {
            AppLog.getInstance().logError(3, "set onclick for view sscccccc", sscccccc);
        }
    }
}
