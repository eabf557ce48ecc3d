/*
 * Closes the Call screen if one exists and is not already finishing, logging the event; any error
 * is logged instead of thrown.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;

import app.gui.AppLog;

public final class CloseCallTask implements Runnable{
    @Override public final void run(){
        try{
            Activity callActivity = Call.instance;
            if(callActivity != null && !callActivity.isFinishing()) {
                AppLog.getInstance().log(3, "EVENT, call finishing activity due to incoming video call handling");
                Call.instance.finish();
            }
        }catch (Throwable t){AppLog.getInstance().logError(2, "phoneservice closecall handler inner run", t);}
    }
}
