/*
 * Activity that shows no screen: onCreate logs an event and finishes it immediately, with errors
 * only logged.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.os.Bundle;

import app.gui.AppLog;

public class Exiter extends Activity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			AppLog.getInstance().log(2, "EVENT, Exiter onCreate and finish");
			finish();
		}
		catch (Throwable th) {
			AppLog.getInstance().logError(2, "create Exiter", th);
		}
	}
}
