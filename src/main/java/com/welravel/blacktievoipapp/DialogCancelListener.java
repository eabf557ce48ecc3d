/*
 * Button click handler that cancels its dialog, whichever button was pressed.
 */
package com.welravel.blacktievoipapp;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialog, int which) {dialog.cancel();}
}
