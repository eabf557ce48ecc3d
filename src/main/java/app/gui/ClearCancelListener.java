/*
 * Logs the cancel choice of the clear-call-log dialog through DialogLogger and leaves the log
 * unchanged.
 */
package app.gui;

import android.content.DialogInterface;

import app.util.DialogLogger;

public final class ClearCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		DialogLogger.log(dialog, 5, "EVENT, calloglist ClearCallLog cancel onclick");
	}
}
