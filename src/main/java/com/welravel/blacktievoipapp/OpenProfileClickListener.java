/*
 * Dialog button that closes its dialog and opens TabAct's "settings_my_profile" screen. When
 * TabAct has no instance, it only logs an error.
 */
package com.welravel.blacktievoipapp;

import android.content.DialogInterface;

import app.gui.AppLog;

public final class OpenProfileClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		AppLog.getInstance().log(5, "EVENT, contactdetails PresencePerUser open My profile");
		dialog.dismiss();
		if (TabAct.instance == null) {
			AppLog.getInstance().log(5, "ERROR, contactdetails PresencePerUser open My profile TabAct instance is NULL");
		}
		else {
			TabAct.instance.openScreen("settings_my_profile");
		}
	}
}
