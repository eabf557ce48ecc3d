/*
 * Dialog button listener whose only effect is cancelling the dialog it belongs to.
 */
package app.gui;

import android.content.DialogInterface;

public final class CancelOnClickListenerT implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }
}
