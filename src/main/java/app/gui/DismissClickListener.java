/*
 * Closes the dialog that was clicked; the filter dialog uses it as its cancel button.
 */
package app.gui;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
