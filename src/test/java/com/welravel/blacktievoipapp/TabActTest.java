/*
 * Robolectric tests that build TabAct and check what it does on start: the three labelled tabs
 * with only Phone selected and all ten dial pad keys shown, an account name read back from
 * preferences stored before the app's onCreate, and a share intent naming a contact that makes the
 * activity start a Call with that contact's number. Each test sets up permissions, preferences or
 * contacts before the activity is built, because the checks run right after setup. The helpers
 * settle, addContact, setting and startService come from AppTestBase.
 */
package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class TabActTest extends AppTestBase {

    @Test
    public void startsWithThreeTabsAndThePhoneTabsDialpad() {
        TabAct activity = Robolectric.buildActivity(TabAct.class).setup().get();
        settle();
        int[] tabs = {R.id.tabact_tab_phone, R.id.tabact_tab_contacts, R.id.tabact_tab_calllog};
        String[] names = {"Phone", "Contacts", "Call log"};
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = (TextView) activity.findViewById(tabs[i]);
            assertTrue(tab.isShown());
            assertEquals(names[i], tab.getText().toString());
            // Only index 0, the Phone tab, may be selected; the other two must not be.
            assertEquals(i == 0, tab.isSelected());
        }
        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (int key : keys) {
            assertTrue(activity.findViewById(key).isShown());
        }
    }

    @Test
    public void startShowsTheAccountStoredByAnEarlierRun() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The file name is the default shared preferences name (package name plus _preferences).
        // commit writes it at once, so the onCreate on the next line already sees username 100.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("username", "100").commit();
        app.onCreate(); // the app starting again over its stored settings
        // accountCheckState is static, so a value left by an earlier test in the same run would
        // otherwise carry into this activity.
        TabAct.accountCheckState = 0;
        TabAct activity = Robolectric.buildActivity(TabAct.class).setup().get();
        settle();
        assertEquals("100", ((TextView) activity.findViewById(R.id.tabact_subtitle)).getText().toString());
        // One stored username gives exactly one account.
        assertEquals(1, TabAct.accountCount);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity()); // no Settings for a missing account
    }

    @Test
    public void directShareTargetCallsTheContact() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        long id = addContact("Ann", "555 0101");
        setting("username", "100");
        setting("password", "pw");
        startService();
        // The extras give the call action and, as a string, the contact id returned by addContact.
        // No tap follows, so the Call must be started during setup itself.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra("target_chooser_action", "call")
                .putExtra("target_chooser_contact_id", Long.toString(id));
        TabAct activity = Robolectric.buildActivity(TabAct.class, share).setup().get();
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        // The stored number 555 0101 is expected with its space removed.
        assertEquals("5550101", call.getStringExtra("number"));
    }
}
