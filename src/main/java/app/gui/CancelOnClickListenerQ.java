/*
 * Dialog button listener that cancels the dialog for any button it is attached to.
 */
package app.gui;

import android.content.DialogInterface;

public final class CancelOnClickListenerQ implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }
}
