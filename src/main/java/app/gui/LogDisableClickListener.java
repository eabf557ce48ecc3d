/*
 * Click listener that turns logging off. It dismisses the dialog, shows the first layout and hides
 * the other three, then stores log false and loglevel 1 and sets AppLog's static level to 1 at
 * once. The settings screen is refreshed only when it exists and the phone service has started.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.Settings;

public final class LogDisableClickListener implements View.OnClickListener
{
    public final AlertDialog dialog;
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final LinearLayout layout4;

    public LogDisableClickListener(AlertDialog dialog,
                            LinearLayout layout1,
                            LinearLayout layout2,
                            LinearLayout layout3,
                            LinearLayout layout4)
    {
        this.dialog=dialog;
        this.layout1=layout1;
        this.layout2=layout2;
        this.layout3=layout3;
        this.layout4=layout4;
    }

    public void onClick(View v)
    {
        try
        {
            dialog.dismiss();
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);

            AppLog.getInstance().putSetting("log", "false");
            AppLog.getInstance().putSetting("loglevel", "1");
            AppLog.logLevel = 1;

            if ((Settings.instance != null) && (PhoneService.serviceStarted))
                Settings.instance.refresh(0);
        }
        catch (Throwable t523tcrwfqw)
        {
            // Failures are logged at level 3; steps already done, such as the dismissal, stay in
            // effect.
            AppLog.getInstance().logError(3, "set onclick for view t523tcrwfqw", t523tcrwfqw);
        }
    }
}
