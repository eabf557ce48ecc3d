/*
 * Listener on a dialog's text field that submits the dialog from the keyboard by clicking the
 * dialog's positive button.
 */
package com.welravel.blacktievoipapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

public final class DialogPositiveEditorActionListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;

    public DialogPositiveEditorActionListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    // "Done" or the Enter key presses the dialog's positive button
    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent event) {
        // 6 matches IME_ACTION_DONE. Only ACTION_DOWN passes for Enter, so the key-up event
        // doesn't click a second time.
        if (i == 6 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Every action is reported as handled, even when nothing was clicked.
        return true;
    }
}
