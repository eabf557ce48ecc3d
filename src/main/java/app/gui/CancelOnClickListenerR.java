/*
 * Cancels the owning dialog on any button click, ignoring which button it was.
 */
package app.gui;

import android.content.DialogInterface;

public final class CancelOnClickListenerR implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }
}
