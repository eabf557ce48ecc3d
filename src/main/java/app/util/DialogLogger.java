/*
 * Logs a message at the given level through the app log, then cancels the passed dialog.
 */
package app.util;

import android.content.DialogInterface;

import app.gui.AppLog;

/**
 * Shared body of the dialogs' cancel buttons: logs the event, then cancels the dialog.
 */
public final class DialogLogger {
    private DialogLogger() {
    }

    public static void log(DialogInterface dialog, int level, String text) {
        AppLog.getInstance().log(level, text);
        dialog.cancel();
    }
}
