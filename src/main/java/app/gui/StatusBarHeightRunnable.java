/*
 * Runnable that measures the status bar height in pixels for the given activity and stores it as
 * the statusbarheight setting.
 */
package app.gui;

import android.app.Activity;
import android.graphics.Rect;

public final class StatusBarHeightRunnable implements Runnable
{
    public final AppLog commonGui;
    public final Activity activity;

    public StatusBarHeightRunnable(AppLog commonGui, Activity activity)
    {
        this.commonGui = commonGui;
        this.activity = activity;
    }

    public void run()
    {
        int result = 0;
        try
        {
            Rect rectangle = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible display frame can be 0; in that case the platform's
            // status_bar_height dimension is used instead, if it exists.
            int barHeight = rectangle.top;
            if (barHeight < 1)
            {
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0)
                {
                    barHeight = activity.getResources().getDimensionPixelSize(resourceId);
                }
            }
            result = (barHeight >= 0) ? barHeight : 0;
        }
        catch (Throwable throwable)
        {
            commonGui.logError(2, "commongui GetStatusBarHeight inner", throwable);
        }
        // Runs after the try, so the setting is written even on failure; in that case it holds 0.
        commonGui.putSetting("statusbarheight", Integer.toString(result));
    }
}
