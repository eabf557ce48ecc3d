/*
 * Dialog button handler that cancels its dialog, so the dialog's cancel listener also runs.
 */
package com.welravel.blacktievoipapp;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		dialog.cancel();
	}
}
