/*
 * Broadcast receiver that, on any broadcast it gets, logs a warning and asks the system to start
 * PhoneService; a failure to start it is logged rather than thrown.
 */
package com.welravel.blacktievoipapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.gui.AppLog;

// A class to restart the Phone Service
public class RestartPhoneService extends BroadcastReceiver {
    @Override
        public final void onReceive(Context context, Intent intent) {
        try {
            AppLog.getInstance().log(2,"WARNING, RestartPhoneService onReceive: RestartPhoneService: Service Stops!");
            // If the service is already running, startService delivers a new start request instead
            // of creating a second instance.
            context.startService(new Intent(context, PhoneService.class));
        }
        catch(Throwable t){AppLog.getInstance().logError(2,"RestartPhoneService onReceive", t);}
    }
}
