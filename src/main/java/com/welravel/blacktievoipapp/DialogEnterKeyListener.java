/*
 * Editor listener that lets the keyboard confirm an AlertDialog by clicking the dialog's positive
 * button.
 */
package com.welravel.blacktievoipapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

public final class DialogEnterKeyListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;

    public DialogEnterKeyListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    // "Done" or the Enter key presses the dialog's positive button
    @Override
    public final boolean onEditorAction(TextView view, int i, KeyEvent event) {
        // Action 6 is IME_ACTION_DONE. For Enter, only the key-down event passes, so one press
        // clicks the button once.
        if (i == 6 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Returning true consumes every editor action, including actions that click nothing.
        return true;
    }
}
