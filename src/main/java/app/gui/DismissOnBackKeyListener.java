/*
 * Key listener that dismisses the stored dialog when Back is pressed.
 */
package app.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DismissOnBackKeyListener implements DialogInterface.OnKeyListener
{
    public final AlertDialog dialog;

    public DismissOnBackKeyListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.dialog.dismiss();
        // Returning true for every key, not only Back, consumes all key events sent to the dialog.
        return true;
    }
}
