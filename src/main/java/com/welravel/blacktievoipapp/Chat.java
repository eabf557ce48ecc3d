/*
 * Shows one conversation read from its file in the app's files directory and sends new messages to
 * a list of recipients. onCreate reads the extras and puts the cleaned peer into recipients.
 * showTitle and showHistory then render from recipients and the file. send, the add-to-group
 * result and onResume change that shared state and redraw. Sending writes the line to each
 * recipient's file before handing the text to SmsManager or the SipStack, so a message is stored
 * even when no stack is running. showHistory reads only the first recipient's file, so group
 * recipients get files this screen does not display.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.gui.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One conversation. Extras: action (chat, voipchat for chat; sms, apisms, nativesms, voipsms for
 * sms), tofrom (the peer, empty for a new message), tofromname and message (prefills the text).
 * The conversation is the file chata___own___peer.txt or smsa___own___peer.txt in getFilesDir(),
 * which ChatInboxList lists. Each line is one message: "out" or "in", the time in ms and the text,
 * separated by ";". Send appends a line for each recipient and hands the text to the SipStack, or
 * to SmsManager for nativesms.
 */
public class Chat extends Activity {
    /**
     * These are the request codes passed to AppLog.pickContact. onActivityResult handles only the
     * send-contact and group codes; after the recipient pick this screen is already finished.
     */
    public static final int REQUEST_RECIPIENT = 1;
    public static final int REQUEST_SEND_CONTACT = 2;
    public static final int REQUEST_GROUP = 3;

    /**
     * Decides the file name prefix and how send delivers. onCreate replaces a null or empty value
     * taken from the extras.
     */
    public String action = "";
    public String peerName = "";
    /** The peer first, then the numbers added through add to group. */
    public final ArrayList<String> recipients = new ArrayList<String>();

    public TextView titleView = null;
    public TextView historyView = null;
    public EditText recipientInput = null;
    public EditText messageInput = null;
    public Button sendButton = null;
    public Button pickRecipientButton = null;
    public Button sendContactButton = null;
    public Button addGroupButton = null;

    /** nativesms, sms, apisms and voipsms are sms actions; all others are chat actions. */
    public static boolean isSmsAction(final String action) {
        // Null counts as a chat action.
        return action != null && (action.equals("sms") || action.equals("apisms") || action.equals("nativesms") || action.equals("voipsms"));
    }

    /** The conversation file name, e.g. "chata___123___555.txt" for own number 123 and peer 555. */
    public static String getChatFileName(final String action, final String peer) {
        // PhoneService.ownNumber is read at each call. The peer goes in unchanged, which is why
        // sms peers are cleaned first, so that one number always maps to one file.
        return (isSmsAction(action) ? "smsa___" : "chata___") + PhoneService.ownNumber + "___" + peer + ".txt";
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            AppLog.getInstance().prepareScreen(this, "");
            setContentView(R.layout.chat);
            AppLog.applyTheme(this);

            String peer = "";
            String message = "";
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                action = extras.getString("action");
                peer = extras.getString("tofrom");
                peerName = extras.getString("tofromname");
                message = extras.getString("message");
            }
            // Bundle.getString gives null for an extra that is not there, so each value falls back
            // to "".
            if (peer == null) {
                peer = "";
            }
            if (peerName == null) {
                peerName = "";
            }
            if (message == null) {
                message = "";
            }
            // An empty action is picked from the number, as the contacts tab does.
            if (action == null || action.length() <= 0) {
                action = AppLog.getChatAction(peer);
            }
            // cleanPeer reads the action field, so this must come after the action is settled
            // above.
            peer = cleanPeer(peer.trim());
            if (peer.length() > 0) {
                recipients.add(peer);
            }
            AppLog.getInstance().log(5, "EVENT, chat created, action: " + action + ", peer: " + peer);

            titleView = (TextView)findViewById(R.id.chat_title);
            historyView = (TextView)findViewById(R.id.chat_history);
            recipientInput = (EditText)findViewById(R.id.chat_recipient);
            messageInput = (EditText)findViewById(R.id.chat_message);
            sendButton = (Button)findViewById(R.id.chat_send);
            pickRecipientButton = (Button)findViewById(R.id.chat_pick_recipient);
            sendContactButton = (Button)findViewById(R.id.chat_send_contact);
            addGroupButton = (Button)findViewById(R.id.chat_add_group);
            AppLog.getInstance().styleButton(this, sendButton, 0);
            AppLog.getInstance().styleButton(this, pickRecipientButton, 0);
            AppLog.getInstance().styleButton(this, sendContactButton, 0);
            AppLog.getInstance().styleButton(this, addGroupButton, 0);

            messageInput.setText(message);
            // With no peer the recipient is typed in or picked from the contacts.
            if (recipients.isEmpty()) {
                recipientInput.setVisibility(View.VISIBLE);
                pickRecipientButton.setVisibility(View.VISIBLE);
            }
            else {
                recipientInput.setVisibility(View.GONE);
                pickRecipientButton.setVisibility(View.GONE);
            }
            showTitle();
            showHistory();

            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AppLog.getInstance().log(5, "EVENT, chat send onclick");
                    send();
                }
            });
            pickRecipientButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AppLog.getInstance().log(5, "EVENT, chat pick recipient onclick");
                    // The contacts tab opens a new Chat for the picked number with this action,
                    // so this empty one is closed.
                    AppLog.getInstance().pickContact(Chat.this, action, REQUEST_RECIPIENT);
                    finish();
                }
            });
            sendContactButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AppLog.getInstance().log(5, "EVENT, chat send contact onclick");
                    // The action string tells the picker what the pick is for. The result comes
                    // back to onActivityResult with ct_name and ct_number.
                    AppLog.getInstance().pickContact(Chat.this, "chatsms_sendcontact", REQUEST_SEND_CONTACT);
                }
            });
            addGroupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AppLog.getInstance().log(5, "EVENT, chat add to group onclick");
                    AppLog.getInstance().pickContact(Chat.this, "group_chatsms", REQUEST_GROUP);
                }
            });
        }
        catch (Throwable th) {
            // A failure while building the screen is only logged, so the activity stays open with
            // whatever was already set up.
            AppLog.getInstance().logError(2, "chat onCreate", th);
        }
    }

    /** Phone numbers of sms conversations are kept without spaces, dashes, dots and brackets. */
    public final String cleanPeer(final String peer) {
        if (isSmsAction(action)) {
            return AppLog.normalizeNumber(peer);
        }
        return peer;
    }

    public final void showTitle() {
        try {
            String text = "";
            // Joins the recipients with ", ", e.g. "555, 777" for two.
            for (int i = 0; i < recipients.size(); i++) {
                if (text.length() > 0) {
                    text += ", ";
                }
                text += recipients.get(i);
            }
            // The name is shown only when it says more than the number.
            if (recipients.size() == 1 && peerName.length() > 0 && !peerName.equals(recipients.get(0))) {
                text = peerName + " - " + text;
            }
            titleView.setText(text);
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(3, "chat showTitle", th);
        }
    }

    /** Shows the conversation with the first recipient, one message a line. */
    public final void showHistory() {
        try {
            final StringBuilder sb = new StringBuilder();
            if (!recipients.isEmpty()) {
                // Only the first recipient's file is read, even when group members have been
                // added.
                final String peer = recipients.get(0);
                final String me = getResources().getString(R.string.chatscreen_me);
                final String peerLabel = peerName.length() > 0 ? peerName : peer;
                // A missing file gives no lines, so a new conversation shows the empty text.
                final ArrayList<String> lines = readLines(getChatFileName(action, peer));
                for (int i = 0; i < lines.size(); i++) {
                    // "out;1700000000000;hello" splits into direction, time and text; the text
                    // may hold further ";".
                    final String[] parts = lines.get(i).split(";", 3);
                    // A line with fewer than two ";" is skipped rather than shown.
                    if (parts.length < 3) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(parts[0].equals("out") ? me : peerLabel);
                    sb.append(" (").append(AppLog.formatDate(AppLog.parseLong(parts[1], 0))).append("): ");
                    sb.append(parts[2]);
                }
            }
            // Either no recipient or no well-formed line gives the empty-conversation text.
            if (sb.length() <= 0) {
                historyView.setText(getResources().getString(R.string.chatscreen_empty));
            }
            else {
                historyView.setText(sb.toString());
            }
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(3, "chat showHistory", th);
        }
    }

    public final ArrayList<String> readLines(final String fileName) {
        final ArrayList<String> lines = new ArrayList<String>();
        // This is the same directory openFileOutput writes to in appendLine, so both use the plain
        // file name.
        final File file = new File(getFilesDir(), fileName);
        if (!file.exists()) {
            return lines;
        }
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Empty lines are dropped, so the trailing newline of each appended line adds
                    // no message.
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            }
            finally {
                // The finally closes the reader even when a read fails. The failure then reaches
                // the outer catch, and the lines read so far are returned.
                reader.close();
            }
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(3, "chat readLines " + fileName, th);
        }
        return lines;
    }

    /** Appends one message line to the conversation file of the peer. */
    public final void appendLine(final String peer, final String direction, final String text) {
        try {
            // MODE_APPEND creates the file on the first message and adds to its end after that.
            final FileOutputStream out = openFileOutput(getChatFileName(action, peer), MODE_APPEND);
            try {
                // Writes "out;<ms>;<text>". A ";" inside the text stays part of the text, because
                // showHistory splits into at most three parts.
                out.write((direction + ";" + Long.toString(AppLog.now()) + ";" + text + "\n").getBytes(StandardCharsets.UTF_8));
            }
            finally {
                out.close();
            }
        }
        catch (Throwable th) {
            // A write failure is only logged, and send goes on to deliver the message.
            AppLog.getInstance().logError(2, "chat appendLine", th);
        }
    }

    /**
     * Sends the typed message to every recipient. An empty message or no recipient sends nothing.
     */
    public final void send() {
        try {
            // A message is one line in the file, so line breaks become spaces.
            final String text = messageInput.getText().toString().replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').trim();
            // Text that was only whitespace is neither stored nor sent.
            if (text.length() <= 0) {
                AppLog.getInstance().log(4, "EVENT, chat send, empty message not sent");
                return;
            }
            if (recipients.isEmpty()) {
                // A typed number becomes the single recipient. The input is hidden so that later
                // sends reuse it.
                final String typed = cleanPeer(recipientInput.getText().toString().trim());
                if (typed.length() <= 0) {
                    AppLog.getInstance().log(4, "EVENT, chat send, no recipient");
                    recipientInput.setError(getResources().getString(R.string.chatscreen_no_recipient));
                    return;
                }
                recipients.add(typed);
                recipientInput.setVisibility(View.GONE);
                pickRecipientButton.setVisibility(View.GONE);
                showTitle();
            }
            // Each recipient gets its own file line and its own delivery. An exception from one
            // delivery jumps to the catch below, so the remaining recipients are not sent to.
            for (int i = 0; i < recipients.size(); i++) {
                final String peer = recipients.get(i);
                appendLine(peer, "out", text);
                // nativesms goes out through the device SMS. All other actions, chat and sms
                // alike, go to the SipStack's sendChat.
                if (action.equals("nativesms")) {
                    SmsManager.getDefault().sendTextMessage(peer, null, text, null, null);
                }
                else if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                    PhoneService.instance.sipStack.sendChat(peer, text);
                }
                else {
                    // The line is already in the file, so the message shows in the history even
                    // though it was not sent.
                    AppLog.getInstance().log(2, "ERROR, chat send, phone service not running, not sent to: " + peer);
                }
            }
            AppLog.getInstance().log(4, "EVENT, chat sent " + action + " to " + recipients.size() + " recipient(s)");
            // The input is cleared only after the loop ends without an exception, so a failed send
            // keeps the text for another try.
            messageInput.setText("");
            showHistory();
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "chat send", th);
        }
    }

    /**
     * Send contact puts the picked name and number into the message; add to group adds the picked
     * number to the recipients.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            AppLog.getInstance().log(5, "EVENT, chat onActivityResult " + requestCode + " " + resultCode);
            // A cancelled pick or a result without data changes nothing.
            if (resultCode != RESULT_OK || data == null) {
                return;
            }
            if (requestCode == REQUEST_SEND_CONTACT) {
                String name = data.getStringExtra("ct_name");
                final String number = data.getStringExtra("ct_number");
                if (number == null || number.length() <= 0) {
                    return;
                }
                if (name == null) {
                    name = "";
                }
                String text = messageInput.getText().toString();
                // Separates the contact from text already typed, e.g. "call" becomes "call <name>:
                // 555".
                if (text.length() > 0 && !text.endsWith(" ")) {
                    text += " ";
                }
                text += name.length() > 0 ? name + ": " + number : number;
                messageInput.setText(text);
                messageInput.setSelection(text.length());
            }
            else if (requestCode == REQUEST_GROUP) {
                // The group number is cleaned like the peer, so the duplicate check below compares
                // cleaned numbers.
                final String number = cleanPeer(data.getStringExtra("groupchat_number") == null ? "" : data.getStringExtra("groupchat_number").trim());
                if (number.length() > 0 && !recipients.contains(number)) {
                    recipients.add(number);
                    recipientInput.setVisibility(View.GONE);
                    pickRecipientButton.setVisibility(View.GONE);
                    showTitle();
                    // When this is the first recipient, no history was shown yet, so it is loaded
                    // now. Later additions leave the shown conversation as it is.
                    if (recipients.size() == 1) {
                        showHistory();
                    }
                }
            }
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "chat onActivityResult", th);
        }
    }

    @Override
    public final void onResume() {
        try {
            super.onResume();
            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();
            AppLog.getInstance().log(5, "EVENT, chat resumed");
            // Reloading on every resume shows the file as it stands at that moment.
            showHistory();
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "chat resume", th);
        }
    }

    @Override
    public final void onUserInteraction() {
        try {
            // Updated on every touch or key event that reaches this screen.
            PhoneService.lastInteractionTime = SystemClock.elapsedRealtime();
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(3, "chat onUserInteraction", th);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();
            AppLog.getInstance().log(5, "EVENT, chat destroyed");
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "chat onDestroy", th);
        }
    }
}
