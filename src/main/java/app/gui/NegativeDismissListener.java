package app.gui;

import android.content.DialogInterface;

/**
 * Closes the dialog whichever button was pressed; the index is ignored.
 */
public final class NegativeDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
