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
            // AppLog.getRateTime() is stored as lastratedate before cancelling; a throw while
            // storing leaves the dialog open.
            AppLog.getInstance().setPref("lastratedate", Long.toString(AppLog.getRateTime()));
            dialog.cancel();
            AppLog.getInstance().log(5, "EVENT, CommonGUI RateApp remind onclick");}
        catch (Throwable lkjhd5c)
        {
            AppLog.getInstance().logThrowable(3, "set onclick for view lkjhd5c", lkjhd5c);
        }
    }
}
