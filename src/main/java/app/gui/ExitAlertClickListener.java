/*
 * Handles the exit alert's confirm button by combining the checked radio option with the current
 * SIP registration state. Choosing notification while registered stores exitnotify true and calls
 * openActivityFromMenu with onexitalert. Any other choice, or any choice while unregistered,
 * stores exitnotify false, sets the global exit flag, unregisters the SIP stack when one exists
 * and opens helpmenu instead. A missing PhoneService or SIP stack is logged rather than treated as
 * an error, and the dialog is cancelled on both paths.
 */
package app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;

import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;

import config.Globals;

public final class ExitAlertClickListener implements View.OnClickListener
{
    public final AppLog commonGui;
    public final RadioGroup radioGroup;
    public final Activity activity;
    public final AlertDialog dialog;

    public ExitAlertClickListener(AppLog commonGui, RadioGroup radioGroup, Activity activity, AlertDialog dialog)
    {
        this.commonGui = commonGui;
        this.radioGroup = radioGroup;
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        try
        {
            int rgId = radioGroup.getCheckedRadioButtonId();

            // Starts as false, so a missing service or stack counts as unregistered and forces the
            // unregister-and-exit branch below.
            boolean isRegistered = false;
            if (PhoneService.instance == null)
                AppLog.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: PhoneService instance is NULL");
            else if (PhoneService.instance.sipStack != null)
            {
                isRegistered = PhoneService.instance.sipStack.isRegistered();
                AppLog.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: is registered: " + Boolean.toString(isRegistered));
            }
            else
                AppLog.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: SipStack instance is NULL");

            // Notify is honoured only while registered; radio_notify with isRegistered false fails
            // this test and falls to the next branch, where !isRegistered holds.
            if (rgId == R.id.radio_notify && isRegistered)
            {
                AppLog.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: Notify me on incoming calls");
                commonGui.putSetting("exitnotify", "true");
            }
            else if (rgId == R.id.radio_unregexit || !isRegistered)
            {
                AppLog.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: Unregister and Exit");
                commonGui.putSetting("exitnotify", "false");
                Globals.exitRequested=true;

                if (PhoneService.instance == null)
                    AppLog.getInstance().log(2, "ERROR, Unregister and exit: Phoneservice instance is NULL");
                else if (PhoneService.instance.sipStack != null)
                    PhoneService.instance.sipStack.unregister(0, "");
                else
                    AppLog.getInstance().log(2, "EVENT, Unregister and exit: sipStack instance is NULL");

                // This branch uses the AppLog singleton rather than the commonGui field, and its
                // return skips the onexitalert call below.
                AppLog.getInstance().openActivityFromMenu(activity, "helpmenu", activity);

                dialog.cancel();
                return;
            }

            // Reached only while registered, either with radio_notify checked or with an id
            // matching neither option.
            commonGui.openActivityFromMenu(activity, "onexitalert", activity);

            dialog.cancel();
        }
        catch (Throwable ysssk8)
        {
            AppLog.getInstance().logError(3, "set onclick for view ysssk8", ysssk8);
        }
    }
}
