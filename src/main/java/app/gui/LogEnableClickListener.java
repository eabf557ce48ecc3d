/*
 * Click listener that turns logging on. It dismisses the dialog, hides the first layout and shows
 * the other three, hiding the second again in build variant 59. It then raises the stored level to
 * at least 5, saves it together with the log flag and a timestamp, and applies it to AppLog. It
 * refreshes the settings screen when available and reconnects the phone fragment when the activity
 * is TabAct.
 */
package app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.Settings;

import config.Globals;

public final class LogEnableClickListener implements View.OnClickListener
{
    public final AlertDialog dialog;
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final LinearLayout layout4;
    public final Activity activity;

    public LogEnableClickListener(AlertDialog dialog,
                           LinearLayout layout1,
                           LinearLayout layout2,
                           LinearLayout layout3,
                           LinearLayout layout4,
                           Activity activity)
    {
        this.dialog=dialog;
        this.layout1=layout1;
        this.layout2=layout2;
        this.layout3=layout3;
        this.layout4=layout4;
        this.activity=activity;
    }

    public void onClick(View v)
    {
        int i=5;
        // step is reported in the error log to show where the failure happened
        int step=5;
        try
        {
            step=1;
            dialog.dismiss();
            step=2;
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
            layout3.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.VISIBLE);

            step=3;
            if (Globals.buildVariant==59)
            {
                step=4;
                layout2.setVisibility(View.GONE);
            }

            step=5;
            i = AppLog.parseInt(AppLog.getInstance().getSetting("loglevel", false), 5);
            // Lower levels are raised to 5: a stored 3 becomes 5, while a stored 7 stays 7.
            if (i < 5) i = 5;

            step=7;
            AppLog.getInstance().putSetting("log", "true");
            AppLog.getInstance().putSetting("loglevel", Integer.toString(i));
            AppLog.logLevel = i;
            // elapsedRealtime counts from boot rather than wall-clock time, so this value is
            // comparable only with other elapsedRealtime readings.
            AppLog.getInstance().putSetting("loglastusage", Long.toString(SystemClock.elapsedRealtime()));

            step=8;
            if ((Settings.instance != null) && (PhoneService.serviceStarted))
                Settings.instance.refresh(0);

            step=9;
            String simpleName = activity.getClass().getSimpleName();
            step=10;
            // Only an activity whose simple class name is exactly TabAct triggers the reconnect.
            if (simpleName.equals("TabAct"))
                if (PhoneFragment.instance != null)
                {
                    step=11;
                    PhoneFragment.instance.reConnect();
                }
        }
        catch (Throwable log_enableLayouts)
        {
            // The step number shows which stage threw; for example, step 11 means reConnect
            // failed.
            AppLog.getInstance().logError(3, "set onclick for view log_enableLayout "+Integer.toString(step), log_enableLayouts);
        }
    }
}
