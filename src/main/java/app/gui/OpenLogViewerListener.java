/*
 * Click listener that dismisses the stored dialog, logs at level 4 and starts the LogViewer
 * activity from the stored activity.
 */
package app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.welravel.blacktievoipapp.LogViewer;

public final class OpenLogViewerListener implements View.OnClickListener
{
    public final AlertDialog dialog;
    public final Activity activity;

    public OpenLogViewerListener(AlertDialog dialog, Activity activity)
    {
        this.dialog=dialog;
        this.activity=activity;
    }


    public void onClick(View v)
    {
        try
        {
            // Dismissing first means the dialog is gone even if starting the viewer then throws;
            // such failures are logged at level 3.
            dialog.dismiss();
            AppLog.getInstance().log(4, "EVENT, CommonGUI start LogWindow 2");

            Intent intent = new Intent(activity, LogViewer.class);
            activity.startActivity(intent);
        }
        catch (Throwable jv5vfffff)
        {
            AppLog.getInstance().logError(3, "set onclick for view jv5vfffff", jv5vfffff);
        }
    }
}
