/*
 * Click listener for the rating dialog's later option: it records the moment of the click, cancels
 * the dialog and logs at level 5, with failures logged at level 3.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;

public final class RemindRateLaterListener implements View.OnClickListener
{
    public final AlertDialog dialog;

    public RemindRateLaterListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        try
        {
            // AppLog.now() is stored as lastratedate before cancelling; a throw while
            // storing leaves the dialog open.
            AppLog.getInstance().putSetting("lastratedate", Long.toString(AppLog.now()));
            dialog.cancel();
            AppLog.getInstance().log(5, "EVENT, CommonGUI RateApp remind onclick");}
        catch (Throwable lkjhd5c)
        {
            AppLog.getInstance().logError(3, "set onclick for view lkjhd5c", lkjhd5c);
        }
    }
}
