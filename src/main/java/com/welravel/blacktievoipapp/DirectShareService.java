/*
 * Direct-share provider offering one chooser target per entry of
 * ContactListFragment.contactEntries. Each target points at TabAct's component, with extras asking
 * it to call that contact. Entries are read as "label[ID_]contactId": the label names the target,
 * and the text after the marker becomes the contact id. Any exception silently ends the loop, and
 * the targets built so far are returned.
 */
package com.welravel.blacktievoipapp;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import java.util.ArrayList;
import java.util.List;

import app.gui.ContactListFragment;

public class DirectShareService extends ChooserTargetService {
	
	@Override
	public final List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
		List<ChooserTarget> mTargets = null;
		
		try {
			mTargets = new ArrayList<ChooserTarget>();
			// entries have the form "label[ID_]contactId"
			for (int i = 0; i < ContactListFragment.contactEntries.size(); i++) {
			    String sLabel = ((String)ContactListFragment.contactEntries.get(i)).substring(0, ((String)ContactListFragment.contactEntries.get(i)).indexOf("[ID_]"));
			    Icon icon = Icon.createWithResource(MyApplication.appContext, R.drawable.icon);
			    ComponentName componetName = TabAct.instance.getComponentName();
			    Bundle bundle = new Bundle();
			    bundle.putString("target_chooser_action", "call");
			    // The + 5 skips the five characters of "[ID_]", so "Ann[ID_]42" gives "42".
			    bundle.putString("target_chooser_contact_id", ((String) ContactListFragment.contactEntries.get(i)).substring(((String) ContactListFragment.contactEntries.get(i)).indexOf("[ID_]") + 5));
			    // Every target gets the same app icon and score 0.5.
			    mTargets.add(new ChooserTarget(sLabel, icon, 0.5f, componetName, bundle));
			}
		} catch (Throwable th) { }
		
	    return mTargets;
	}
}
