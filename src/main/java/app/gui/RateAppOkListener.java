/*
 * Click listener that stores wasrated as 999999, cancels the rating dialog and logs the click at
 * level 5; failures are logged at level 3.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;

public final class RateAppOkListener implements View.OnClickListener
{
    public final AlertDialog dialog;

    public RateAppOkListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        try
        {
            AppLog.getInstance().putSetting("wasrated", "999999");
            dialog.cancel();
            AppLog.getInstance().log(5, "EVENT, CommonGUI RateApp no onclick");
        }
        catch (Throwable esxe)
        {
            AppLog.getInstance().logError(3, "set onclick for view essxe", esxe);
        }
    }
}
