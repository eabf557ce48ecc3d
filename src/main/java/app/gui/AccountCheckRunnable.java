/*
 * Sends the user to the settings screen to enter an account if the account is still empty when
 * this runs, and records the outcome in the shared static TabAct.accountCheckState. The account is
 * read through the AppLog singleton. Any failure is logged, not thrown, including a fragment whose
 * getActivity() returns null.
 */
package app.gui;

import android.app.Activity;
import android.content.Intent;

import com.welravel.blacktievoipapp.Settings;
import com.welravel.blacktievoipapp.TabAct;

/**
 * Runs 2 s after the phone tab is created when no account was known: with still no stored
 * account the check state becomes 2 and Settings opens so one can be entered; otherwise the
 * state becomes 1.
 */
public final class AccountCheckRunnable implements Runnable
{
    public final PhoneFragment fragment;

    public AccountCheckRunnable(PhoneFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        try
        {
            // getAccount returns AppSettings.username as last loaded, not a fresh read of the
            // stored settings.
            String account = AppLog.getInstance().getAccount();
            if (account == null || account.length() <= 0)
            {
                // The state is set before starting the activity, so it is already 2 even if
                // startActivity then fails.
                TabAct.accountCheckState = 2;
                AppLog.getInstance().log(3, "EVENT, phone CheckAccount: no account, open settings");
                Activity activity = fragment.getActivity();
                activity.startActivity(new Intent(activity, Settings.class));
            }
            else
            {
                TabAct.accountCheckState = 1;
            }
        }
        catch (Throwable e)
        {
            AppLog.getInstance().logError(3, "phone CheckAccount run", e);
        }
    }
}
