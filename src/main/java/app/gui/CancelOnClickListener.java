/*
 * Dialog button listener that cancels its dialog, whichever button was pressed.
 */
package app.gui;

import android.content.DialogInterface;

public final class CancelOnClickListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }
}
