/*
 * Negative button of the clear-history dialog. It only logs the tap through DialogLogger, and the
 * AlertDialog closes itself after the click.
 */
package com.welravel.blacktievoipapp;

import app.util.DialogLogger;

import android.content.DialogInterface;

public final class ClearHistoryCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface d, final int which) {
		DialogLogger.log(d, 5, "EVENT, smsinboxlist ClearAllHistory cancel onclick");
	}
}
