/*
 * Star button on the contact details screen. It toggles the favourite state held in
 * ContactDetails' static fields, swapping the star image and saving the new state through
 * AppLog.setFavorite.
 */
package com.welravel.blacktievoipapp;

import android.view.View;

import app.gui.AppLog;

public final class StarToggleClickListener implements View.OnClickListener {
	@Override
	public final void onClick(final View v) {
		try {
			if (ContactDetails.isStarred) {
				ContactDetails.starImageView.setImageResource(R.drawable.btn_star_off_normal_holo_light);
				AppLog.getInstance().setFavorite(ContactDetails.contactId, false);
			}
			else {
				ContactDetails.starImageView.setImageResource(R.drawable.btn_star_on_normal_holo_light);
				AppLog.getInstance().setFavorite(ContactDetails.contactId, true);
			}
			// Flipped last, after the image and favourite were set from the old value; an
			// exception before this line leaves isStarred unchanged.
			ContactDetails.isStarred = !ContactDetails.isStarred;
		}
		catch (Throwable th) {
			AppLog.getInstance().logError(3, "contactdetails setOnClickListenerA", th);
		}
	}
}
