/*
 * Click listener that cancels the stored rating dialog; any exception is logged at level 3 instead
 * of escaping the click handler.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;

public final class CancelRateAppListener implements View.OnClickListener
{
    public final AlertDialog dialog;

    public CancelRateAppListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        try
        {
            dialog.cancel();
        }
        catch (Throwable aaaaaaa3f)
        {
            AppLog.getInstance().logError(3, "set onclick for view aaaaaaa3f", aaaaaaa3f);
        }
    }
}
