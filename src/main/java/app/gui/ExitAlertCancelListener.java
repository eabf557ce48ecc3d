/*
 * Cancel button listener for the exit alert: it logs the click at level 5 and then cancels the
 * dialog, logging any exception at level 3.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;

public final class ExitAlertCancelListener implements View.OnClickListener
{
    public final AlertDialog dialog;

    public ExitAlertCancelListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        try
        {
            AppLog.getInstance().log(5, "EVENT, commongui OnExitAlert cancel onclick");
            dialog.cancel();
        }
        catch (Throwable mmmmnmfa)
        {
            AppLog.getInstance().logError(3, "set onclick for view mmmmnmfa", mmmmnmfa);
        }
    }
}
