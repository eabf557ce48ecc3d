/*
 * Dialog button listener whose click does nothing.
 */
package app.gui;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
