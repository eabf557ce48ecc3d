/*
 * Drives the Chat screen and the screens that lead to it under Robolectric, checking what each
 * flow leaves behind: the conversation file in the app's files directory, the String[]{peer,
 * message} pairs recorded in service.sipStack.chats, the SmsManager shadow, or the next started
 * Intent. Helpers build a Chat from "action" and "tofrom" extras, type into chat_message and click
 * chat_send, and walk a contact pick through TabAct so that its result reaches the caller. Tests
 * that expect traffic on the stack start PhoneService first, and contact tests grant the contact
 * permissions before adding the contact.
 */
package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.gui.ContactListFragment;

public class ChatTest extends AppTestBase {

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * A missing file reads as "", so content assertions fail on a mismatch instead of throwing.
     */
    private static String read(String name) throws Exception {
        return file(name).exists() ? new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * The "message" extra is always empty, and setup() takes the activity through create, start
     * and resume before it is returned.
     */
    private static Chat openChat(String action, String peer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class)
                .putExtra("action", action).putExtra("tofrom", peer).putExtra("message", "");
        return Robolectric.buildActivity(Chat.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void send(Chat chat, String message) {
        ((TextView) chat.findViewById(R.id.chat_message)).setText(message);
        chat.findViewById(R.id.chat_send).performClick();
    }

    /** Opens TabAct as AppLog.pickContact started it, taps the first contact and hands any result back. */
    private static TabAct pickFirstContact(Activity caller) {
        // The caller must already have started the picker for a result, and the same Intent object
        // is later passed to receiveResult so that it matches that request.
        Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
        TabAct tab = Robolectric.buildActivity(TabAct.class, pick).setup().get();
        ListView list = tab.findViewById(android.R.id.list);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) settle(); // contacts load in the background
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Only a finished TabAct hands a result back; in the recipient-pick flow TabAct starts the
        // next Chat itself, and the caller reads that Intent from the returned tab.
        if (tab.isFinishing())
            shadowOf(caller).receiveResult(pick, shadowOf(tab).getResultCode(), shadowOf(tab).getResultIntent());
        return tab;
    }

    private static void contact(String name, String number) throws Exception {
        // Both permissions are granted before addContact runs, so the picker can later list the
        // contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        addContact(name, number);
    }

    @Test
    public void showsConversationFileAndSendsThroughStack() throws Exception {
        setting("username", "100");
        PhoneService service = startService();
        // Seeds one incoming line of the form in;<number>;text, which the history view must show
        // as soon as the chat opens.
        Files.write(file("chata___100___alice.txt").toPath(), "in;1700000000000;hi there\n".getBytes(StandardCharsets.UTF_8));
        Chat chat = openChat("chat", "alice");
        assertTrue(text(chat, R.id.chat_history).contains("hi there"));

        send(chat, "hello");
        assertArrayEquals(new String[]{"alice", "hello"}, service.sipStack.chats.get(0));
        // The sent message is appended after the seeded line as an "out" line whose number the
        // test does not fix, and the input box is cleared.
        assertTrue(read("chata___100___alice.txt").matches("in;1700000000000;hi there\nout;\\d+;hello\n"));
        assertTrue(text(chat, R.id.chat_history).contains("hello"));
        assertEquals("", text(chat, R.id.chat_message));
    }

    @Test
    public void sendRules() throws Exception {
        setting("username", "100");
        PhoneService service = startService();
        // sms peers are kept as normalized numbers, a message is one line, an empty one is not sent
        Chat sms = openChat("voipsms", "+1 (555) 010-2");
        // A whitespace-only message creates no file at all.
        send(sms, "  ");
        assertFalse(file("smsa___100___+15550102.txt").exists());
        // The newline in "a\nb" becomes a space, so the single line "a b" reaches the stack and
        // ends the stored line.
        send(sms, "a\nb");
        assertArrayEquals(new String[]{"+15550102", "a b"}, service.sipStack.chats.get(0));
        assertTrue(read("smsa___100___+15550102.txt").endsWith(";a b\n"));
        // nativesms goes to SmsManager, not to the stack
        send(openChat("nativesms", "5550103"), "hi");
        assertEquals("5550103", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // A count still at 1 shows that the native SMS added nothing to service.sipStack.chats.
        assertEquals(1, service.sipStack.chats.size());
        // no peer: the typed recipient is needed
        Chat blank = openChat("chat", "");
        // With an empty peer and no typed recipient the send is dropped; once chat_recipient holds
        // "bob", the same text goes to "bob" as the second stack entry.
        send(blank, "yo");
        assertEquals(1, service.sipStack.chats.size());
        ((TextView) blank.findViewById(R.id.chat_recipient)).setText("bob");
        send(blank, "yo");
        assertArrayEquals(new String[]{"bob", "yo"}, service.sipStack.chats.get(1));
    }

    @Test
    public void pickRecipientOpensChatWithPickedNumber() throws Exception {
        contact("Bob", "5550104");
        Chat chat = openChat("voipsms", "");
        // An empty voipsms peer shows the pick-recipient button, and tapping it closes this Chat
        // and starts the contact picker for a result.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_pick_recipient).getVisibility());
        chat.findViewById(R.id.chat_pick_recipient).performClick();
        assertTrue(chat.isFinishing());
        // The picker, not this Chat, starts the replacement Chat, keeping the voipsms action and
        // passing the contact's number as "tofrom".
        Intent next = shadowOf(pickFirstContact(chat)).getNextStartedActivity();
        assertEquals(Chat.class.getName(), next.getComponent().getClassName());
        assertEquals("voipsms", next.getStringExtra("action"));
        assertEquals("5550104", next.getStringExtra("tofrom"));
    }

    @Test
    public void sendContactAndAddToGroupUsePickedContact() throws Exception {
        contact("Bob", "5550105");
        PhoneService service = startService();
        Chat chat = openChat("chat", "alice");
        // Send-contact puts the picked contact into the message box as "name: number" without
        // sending it.
        chat.findViewById(R.id.chat_send_contact).performClick();
        assertTrue(pickFirstContact(chat).isFinishing());
        assertEquals("Bob: 5550105", text(chat, R.id.chat_message));

        // Add-to-group appends the picked number to the title after a comma, and a later send goes
        // once to each peer in that order, alice first and then 5550105.
        chat.findViewById(R.id.chat_add_group).performClick();
        pickFirstContact(chat);
        assertEquals("alice, 5550105", text(chat, R.id.chat_title));
        send(chat, "hi all");
        assertEquals("alice", service.sipStack.chats.get(0)[0]);
        assertEquals("5550105", service.sipStack.chats.get(1)[0]);
    }

    private static Intent phoneChat(TabAct tab, String mode, String url, String number) {
        // Both settings are written before the click, so btnchat sees this call's mode and URL
        // rather than the previous call's.
        setting("chatmode", mode);
        setting("smsapiurl", url);
        ((TextView) tab.findViewById(R.id.phonenumber)).setText(number);
        tab.findViewById(R.id.btnchat).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

    @Test
    public void phoneTabChatTypeRules() {
        TabAct tab = Robolectric.buildActivity(TabAct.class).setup().get();
        // Each explicit chatmode picks the action on its own, and mode 0 yields voipchat even
        // though an sms API URL is set.
        assertEquals("apisms", phoneChat(tab, "3", "", "555").getStringExtra("action"));
        assertEquals("nativesms", phoneChat(tab, "4", "", "555").getStringExtra("action"));
        assertEquals("voipsms", phoneChat(tab, "5", "", "555").getStringExtra("action"));
        assertEquals("voipchat", phoneChat(tab, "0", "http://sms", "555").getStringExtra("action"));
        // chatmode unset: a phone number goes to an sms chat when an sms API URL is set
        Intent sms = phoneChat(tab, "-1", "http://sms", "+1 555 0106");
        assertEquals("sms", sms.getStringExtra("action"));
        assertEquals("+15550106", sms.getStringExtra("tofrom"));
        assertEquals("voipchat", phoneChat(tab, "-1", "http://sms", "alice").getStringExtra("action"));
        assertEquals("voipchat", phoneChat(tab, "-1", "", "5550106").getStringExtra("action"));
        // An empty number opens ChatInboxList instead of a Chat; this case is checked under
        // chatmode 4.
        assertEquals(ChatInboxList.class.getName(), phoneChat(tab, "4", "", "").getComponent().getClassName());
    }

    @Test
    public void contactsTabAndChatFillEmptyActionFromNumber() throws Exception {
        contact("Ann", "+44 20 7946 0000");
        TabAct tab = Robolectric.buildActivity(TabAct.class).setup().get();
        // The contacts tab is shown before ContactListFragment.instance is used below.
        tab.findViewById(R.id.tabact_tab_contacts).performClick();
        Intent open = new Intent().putExtra("is_contact", "true").putExtra("name", "Ann")
                .putExtra("contact_id", Call.findContactId("+44 20 7946 0000"));
        // ContactDetails is opened for the stored contact's id, and the Intent its message button
        // produces is read from the tab's shadow with action "sms".
        Robolectric.buildActivity(ContactDetails.class, open).setup().get().findViewById(R.id.cd_message).performClick();
        assertEquals("sms", shadowOf(tab).getNextStartedActivity().getStringExtra("action"));
        // An empty action is filled from the number, giving "chat" for "12345", while a given
        // "voipchat" is kept; Chat itself fills an empty action for "5550107" with "sms".
        ContactListFragment.instance.startChatActivity("", "Ann", "12345");
        assertEquals("chat", shadowOf(tab).getNextStartedActivity().getStringExtra("action"));
        ContactListFragment.instance.startChatActivity("voipchat", "Ann", "5550107");
        assertEquals("voipchat", shadowOf(tab).getNextStartedActivity().getStringExtra("action"));
        assertEquals("sms", openChat("", "5550107").action);
    }

    @Test
    public void sendFileMenuPicksDestinationAndSendsChosenFileName() throws Exception {
        contact("Bob", "5550108");
        PhoneService service = startService();
        TabAct tab = Robolectric.buildActivity(TabAct.class).setup().get();
        // The menu path starts a contact pick, and the picked number arrives in the next Intent as
        // "destination", not "tofrom".
        shadowOf(tab).clickMenuItem(16); // Send file
        Intent next = shadowOf(pickFirstContact(tab)).getNextStartedActivity();
        assertEquals("5550108", next.getStringExtra("destination"));

        FileTransfer ft = Robolectric.buildActivity(FileTransfer.class, next).setup().get();
        ft.findViewById(R.id.ft_send).performClick();
        // Sending before a file is chosen only reports filetransfer_no_file in ft_status.
        assertEquals(ft.getString(R.string.filetransfer_no_file), text(ft, R.id.ft_status));
        ft.findViewById(R.id.ft_choose_file).performClick();
        Intent choose = shadowOf(ft).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        // The chooser's result carries a file Uri, and only its name "photo.jpg", without the
        // directory, goes to the stack with the destination.
        shadowOf(ft).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/tmp/photo.jpg"))));
        ft.findViewById(R.id.ft_send).performClick();
        assertArrayEquals(new String[]{"5550108", "photo.jpg"}, service.sipStack.chats.get(0));
    }
}
