/*
 * Intercepts calls the system is about to place. It reads the number, checks the dialerintegration
 * setting and whether a native call is already under way, then cancels the system call and hands
 * the number to the NativeCall screen. Any failure is only logged, and the system call goes ahead
 * unless its result data had already been cleared.
 */
package com.welravel.blacktievoipapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.audio.AppFlags;
import app.gui.AppLog;

/**
 * Receives NEW_OUTGOING_CALL for numbers dialled outside the app. With "dialerintegration" 1 to 3
 * and no NativeCall screen open, the system call is cancelled and NativeCall is opened with the
 * number as extra "callednumber", so the user (or the setting) chooses how it is placed.
 */
public class OutgoingCallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) return;
            // getResultData holds the number as an earlier receiver of the ordered broadcast left
            // it; the original EXTRA_PHONE_NUMBER is used only when that is null.
            String number = getResultData();
            if (number == null) number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (number == null || number.length() <= 0) return;

            // A missing or unparseable setting gives 0. Example: "2" passes the range test below,
            // while "0" or "4" return and leave the system call untouched.
            int integrate = AppLog.parseInt(AppLog.getInstance().getSetting("dialerintegration", false), 0);
            AppLog.getInstance().log(4, "EVENT, outgoingcall receiver number: " + number + "; dialerintegration: " + integrate);
            if (integrate < 1 || integrate > 3) return;
            // NativeCall.current stays set until the screen is destroyed, so the native call that
            // NativeCall itself places (while it waits to finish) goes through.
            if (AppFlags.nativeCallActive || NativeCall.current != null) return;

            // Only an ordered broadcast has a result to cancel; null data cancels the system call.
            if (isOrderedBroadcast()) setResultData(null);

            Intent nativeCall = new Intent(context, NativeCall.class);
            nativeCall.putExtra("callednumber", number);
            // Required because the receiver's context is not an Activity, and starting an activity
            // from such a context without NEW_TASK fails.
            nativeCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(nativeCall);
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "outgoingcall receiver onReceive", t);
        }
    }
}
