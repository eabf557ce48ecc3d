/*
 * Tests ChatInboxList, which builds its rows from files in the app's files directory named by a
 * "smsa" or "chata" prefix and two numbers joined by "___". Only files where one of the two
 * numbers is PhoneService.ownNumber become rows, with the other number as the peer. The list is
 * filled by a background task, so openInbox keeps settling until an adapter appears. Rows are read
 * through the adapter's getView, and new-message counts come from PhoneService.smsNewCounts and
 * chatNewCounts. The action a new message opens with is chosen from the chatmode and smsapiurl
 * settings.
 */
package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class ChatInboxListTest extends AppTestBase {

    private static File file(String name) throws Exception {
        // The file is left empty, since only file names drive the list. createNewFile leaves an
        // existing file as it is.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        f.createNewFile();
        return f;
    }

    private static ChatInboxList openInbox() {
        PhoneService.ownNumber = "100";
        ChatInboxList inbox = Robolectric.buildActivity(ChatInboxList.class).setup().get();
        // Up to 20 settle rounds, each giving about 250 ms of real time and 1000 ms of looper
        // time. The inbox is returned even if the adapter is still null after them.
        for (int i = 0; i < 20 && inbox.getListAdapter() == null; i++) settle(); // the list is filled in the background
        return inbox;
    }

    /** Each row's texts (name, count, type) by its peer number. */
    private static Map<String, String> rows(ChatInboxList inbox) {
        ListView list = inbox.getListView();
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are keyed by peer number, with name, count and type joined by "|". A contact's
            // row reads like "Ann - ", then "(3 " plus new_msg plus ")", then the sms type; a peer
            // with no contact and no count has both of the first two fields empty.
            rows.put(text(row, R.id.peer_number), text(row, R.id.name) + "|" + text(row, R.id.new_msg_count) + "|" + text(row, R.id.msg_type));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent newMessage(ChatInboxList inbox, String mode, String url) {
        setting("chatmode", mode);
        setting("smsapiurl", url);
        inbox.findViewById(R.id.new_message).performClick();
        return shadowOf(inbox).getNextStartedActivity();
    }

    @Test
    public void listsOwnConversationsWithNameAndNewCount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        addContact("Ann", "5550201");
        // The file for own number 100 and peer 5550201 and the one for own number and bob become
        // rows. The chat file for 200 and carl involves no own number, and notes.txt matches no
        // prefix, so two rows remain.
        file("smsa___100___5550201.txt");
        file("chata___100___bob.txt");
        file("chata___200___carl.txt");
        file("notes.txt");
        PhoneService.smsNewCounts.put("5550201", 3);
        ChatInboxList inbox = openInbox();
        String newMsg = inbox.getString(R.string.new_msg);
        Map<String, String> rows = rows(inbox);
        assertEquals(2, rows.size());
        assertEquals("Ann - |(3 " + newMsg + ")|" + inbox.getString(R.string.msg_type_sms), rows.get("5550201"));
        assertEquals("||" + inbox.getString(R.string.msg_type_chat), rows.get("bob"));
    }

    @Test
    public void tapOpensConversationAndClearsItsCount() throws Exception {
        file("chata___100___bob.txt");
        PhoneService.chatNewCounts.put("bob", 2);
        ChatInboxList inbox = openInbox();
        ListView list = inbox.getListView();
        // Tapping row 0 opens Chat with action "chat" and the peer as tofrom, and removes that
        // peer's new-message count.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat", chat.getStringExtra("action"));
        assertEquals("bob", chat.getStringExtra("tofrom"));
        assertNull(PhoneService.chatNewCounts.get("bob"));

        // an sms file that names the peer first opens the conversation with the peer
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "chata___100___bob.txt").delete();
        file("smsa___555___100.txt");
        PhoneService.smsNewCounts.put("555", 1);
        inbox = openInbox();
        list = inbox.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("555", shadowOf(inbox).getNextStartedActivity().getStringExtra("tofrom"));
        assertNull(PhoneService.smsNewCounts.get("555"));
    }

    @Test
    public void refillsThatOverlapListEachConversationOnce() throws Exception {
        file("chata___100___bob.txt");
        file("chata___100___carl.txt");
        PhoneService.ownNumber = "100";
        List<Runnable> refills = new ArrayList<>();
        // Background tasks are collected here instead of run. Setup and the two resumes queue
        // three refills, and running them all together must still list bob and carl once each.
        ShadowPausedAsyncTask.overrideExecutor(refills::add);
        // opened, left and reopened twice before the background refills run
        ActivityController<ChatInboxList> controller = Robolectric.buildActivity(ChatInboxList.class).setup();
        controller.pause().resume().pause().resume();
        assertEquals(3, refills.size());
        refills.forEach(Runnable::run);
        settle();
        assertEquals(2, controller.get().getListView().getAdapter().getCount());
    }

    @Test
    public void newMessageFromButtonAndAtOnceWhenEmpty() throws Exception {
        // With chatmode "5" and no conversations, the inbox at once starts Chat with action
        // "voipsms" and an empty tofrom, then finishes. Once a conversation exists, it stays open
        // and only the button starts Chat.
        setting("chatmode", "5");
        ChatInboxList empty = openInbox();
        Intent chat = shadowOf(empty).getNextStartedActivity();
        assertEquals("voipsms", chat.getStringExtra("action"));
        assertEquals("", chat.getStringExtra("tofrom"));
        assertTrue(empty.isFinishing());

        file("chata___100___bob.txt");
        ChatInboxList inbox = openInbox();
        assertEquals(Chat.class.getName(), newMessage(inbox, "5", "").getComponent().getClassName());
        assertFalse(inbox.isFinishing());
    }

    @Test
    public void newMessageTypeRules() throws Exception {
        file("chata___100___bob.txt");
        ChatInboxList inbox = openInbox();
        // chatmode 3 gives "apisms", 4 gives "nativesms", and 0 gives "voipchat" even with a URL
        // set.
        assertEquals("apisms", newMessage(inbox, "3", "").getStringExtra("action"));
        assertEquals("nativesms", newMessage(inbox, "4", "").getStringExtra("action"));
        assertEquals("voipchat", newMessage(inbox, "0", "http://sms").getStringExtra("action"));
        // chatmode unset: an sms API URL of 3 characters or more gives an sms chat
        assertEquals("sms", newMessage(inbox, "-1", "api").getStringExtra("action"));
        // The limit is inclusive: "api", 3 characters, gives "sms", while "ab", 2 characters,
        // falls back to "voipchat".
        assertEquals("voipchat", newMessage(inbox, "-1", "ab").getStringExtra("action"));
    }

    @Test
    public void clearHistoryDeletesOwnConversationsAfterAsking() throws Exception {
        File own = file("chata___100___bob.txt");
        File sms = file("smsa___100___555.txt");
        File other = file("chata___200___carl.txt");
        ChatInboxList inbox = openInbox();
        // Menu item 0 asks for confirmation, and the positive button deletes only files for the
        // own number. A second try with no conversations left shows the err_msg_24 toast.
        shadowOf(inbox).clickMenuItem(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(own.exists() || sms.exists());
        assertTrue(other.exists());
        assertEquals(0, inbox.getListView().getAdapter().getCount());

        shadowOf(inbox).clickMenuItem(0);
        assertEquals(inbox.getString(R.string.err_msg_24), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabMenuOpensInbox() {
        TabAct tab = Robolectric.buildActivity(TabAct.class).setup().get();
        // The menu is built into a RoboMenu and the inbox item is found by its title, so its id
        // does not matter. Selecting it starts ChatInboxList.
        Menu menu = new RoboMenu(tab);
        tab.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(tab.getString(R.string.tabact_menu_chat_inbox)))
                tab.onOptionsItemSelected(menu.getItem(i));
        assertEquals(ChatInboxList.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }
}
