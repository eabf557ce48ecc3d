/*
 * Button listener that cancels its dialog no matter which button fired.
 */
package app.gui;

import android.content.DialogInterface;

public final class CancelOnClickListenerW implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }
}
