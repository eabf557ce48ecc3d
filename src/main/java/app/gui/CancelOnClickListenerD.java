package app.gui;

import android.content.DialogInterface;

/**
 * Cancels the dialog it belongs to, whichever button was pressed.
 */
public final class CancelOnClickListenerD implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }
}
