/*
 * Ends the whole process with System.exit(0), but only while PhoneService.exitPending is still set
 * when it runs.
 */
package com.welravel.blacktievoipapp;

import app.gui.AppLog;

public final class ExitAppTask implements Runnable {
    @Override public final void run(){
        if (PhoneService.exitPending == true){
            PhoneService.exitPending = false;
            AppLog.getInstance().log(2,"EVENT, PhoneService HandleExit App exit, KILL main process");
            System.exit(0);
        }
    }
}
