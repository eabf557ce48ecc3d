/*
 * Button listener that cancels its dialog whichever button was pressed, so any cancel listener set
 * on it runs.
 */
package app.gui;

import android.content.DialogInterface;

/**
 * Cancels the dialog it belongs to, whichever button was pressed.
 */
public final class DeleteCancelListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }
}
