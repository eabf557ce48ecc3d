package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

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
            assertEquals(i == 0, tab.isSelected());
        }
        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (int key : keys) {
            assertTrue(activity.findViewById(key).isShown());
        }
    }
}
