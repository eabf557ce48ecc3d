/*
 * Builds the details screen for one contact, or for a bare number, from the extras. onCreate
 * gathers the numbers, then draws the photo, star, number rows and presence line from them. A
 * contact's numbers come from AppLog's phone and other-number lookups. The extra number is used
 * only when those give none. The starred state, star view and contact id are static and hold the
 * screen shown last; each onCreate overwrites them. Calls go to the in-app Call screen or the
 * native dialer, and messages go to Chat or the contacts tab.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.gui.AppLog;
import app.gui.ContactListFragment;
import settings.AppSettings;

/**
 * Shows one contact (extras "contact_id", "is_contact" "true"/"false", "name", "number"): photo,
 * name, star (StarToggleClickListener), and one row per number with a call and a message button.
 * With presence on, a presence line shows the contact's state; a tap opens a dialog whose My
 * profile button is OpenProfileClickListener. A number that is not a contact shows without star.
 */
public class ContactDetails extends Activity {
    /** Starred state of the contact shown, switched by StarToggleClickListener. */
    public static boolean isStarred = false;
    /** The star of the screen shown last. */
    public static ImageView starImageView = null;
    /** Contact id of the screen shown last, "" for a number that is not a contact. */
    public static String contactId = "";

    public String name = "";
    public String number = "";
    public boolean isContact = false;
    /**
     * Row order is phone numbers first, then other numbers, each taken from the first column of
     * its lookup. Duplicates are kept.
     */
    public final ArrayList<String> numbers = new ArrayList<String>();

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            AppLog.getInstance().prepareScreen(this, getString(R.string.contactdetails_title));
            setContentView(R.layout.contact_details);
            AppLog.applyTheme(this);
            AppLog.getInstance().applyBackground(this, findViewById(R.id.contact_details_layout), 0);

            Intent intent = getIntent();
            // Only the exact string "true" marks a contact. Any other value, or none, shows the
            // number as a non-contact.
            isContact = "true".equals(intent.getStringExtra("is_contact"));
            name = intent.getStringExtra("name") == null ? "" : intent.getStringExtra("name");
            number = intent.getStringExtra("number") == null ? "" : intent.getStringExtra("number");
            // A non-contact always gets "", which overwrites the id left by an earlier screen.
            contactId = isContact && intent.getStringExtra("contact_id") != null ? intent.getStringExtra("contact_id").trim() : "";
            AppLog.getInstance().log(5, "EVENT, contactdetails onCreate ctID: " + contactId + "; name: " + name + "; nr: " + number);

            numbers.clear();
            if (isContact) {
                String[][] phoneNumbers = AppLog.getContactPhoneNumbers(contactId);
                String[][] otherNumbers = AppLog.getContactOtherNumbers(contactId);
                for (int i = 0; i < phoneNumbers.length; i++) {
                    numbers.add(phoneNumbers[i][0]);
                }
                for (int i = 0; i < otherNumbers.length; i++) {
                    numbers.add(otherNumbers[i][0]);
                }
            }
            // A contact with no numbers found still shows the number it was opened with.
            if (numbers.isEmpty() && number.length() > 0) {
                numbers.add(number);
            }

            ((TextView) findViewById(R.id.cd_name)).setText(name.length() > 0 ? name : number);
            showPhoto();
            showStar();
            showNumbers();
            showPresence();
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactdetails onCreate", th);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A details screen opened after this one has already replaced starImageView, so only this
        // screen's own star is cleared.
        if (starImageView != null && starImageView.getContext() == this) {
            starImageView = null;
        }
    }

    public final void showPhoto() {
        ImageView photoView = (ImageView) findViewById(R.id.cd_photo);
        // A non-contact skips the photo lookup. Without a photo, the default picture matches the
        // theme, dark or light.
        Uri uri = isContact ? AppLog.getInstance().getContactPhotoUri(AppLog.parseLong(contactId, -1L)) : null;
        if (uri != null) {
            photoView.setImageURI(uri);
        } else if (AppLog.getInstance().isDarkTheme(this)) {
            photoView.setImageResource(R.drawable.default_contact_img_black);
        } else {
            photoView.setImageResource(R.drawable.default_contact_img_white);
        }
    }

    /** The star shows the stored starred state; numbers that are not contacts have none. */
    public final void showStar() {
        // Set before the contact check, so the static points at this screen's star even when that
        // star is hidden.
        starImageView = (ImageView) findViewById(R.id.cd_star);
        if (!isContact) {
            // Reset so that the starred state of an earlier contact does not carry over.
            isStarred = false;
            starImageView.setVisibility(View.GONE);
            return;
        }
        isStarred = AppLog.getInstance().isFavorite(contactId);
        starImageView.setImageResource(isStarred ? R.drawable.btn_star_on_normal_holo_light : R.drawable.btn_star_off_normal_holo_light);
        starImageView.setOnClickListener(new StarToggleClickListener());
    }

    public final void showNumbers() {
        LinearLayout container = (LinearLayout) findViewById(R.id.cd_numbers);
        // Cleared first, so a second call rebuilds the rows instead of adding to them.
        container.removeAllViews();
        findViewById(R.id.cd_empty).setVisibility(numbers.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < numbers.size(); i++) {
            // A final copy for each row, so each row's buttons act on their own number.
            final String rowNumber = numbers.get(i);
            View row = inflater.inflate(R.layout.contact_details_row, container, false);
            AppLog.getInstance().applyRowBackground(this, row, 3);
            ((TextView) row.findViewById(R.id.cd_number)).setText(rowNumber);
            Button callButton = (Button) row.findViewById(R.id.cd_call);
            Button messageButton = (Button) row.findViewById(R.id.cd_message);
            AppLog.getInstance().styleButton(this, callButton, 1);
            AppLog.getInstance().styleButton(this, messageButton, 0);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.getInstance().log(5, "EVENT, contactdetails call onclick: " + rowNumber);
                    callNumber(ContactDetails.this, rowNumber);
                }
            });
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.getInstance().log(5, "EVENT, contactdetails message onclick: " + rowNumber);
                    startChat(rowNumber);
                }
            });
            container.addView(row);
        }
    }

    /** The presence line shows only with presence on: the state of the first number that has one. */
    public final void showPresence() {
        View line = findViewById(R.id.cd_presence_line);
        if (!AppLog.getInstance().isPresenceEnabled()) {
            line.setVisibility(View.GONE);
            return;
        }
        String state = "";
        // Stops at the first non-empty state. For example, number A with none and number B with
        // "3" show "3". When no number has a state, the image is the spacer and the text is the
        // none string.
        for (int i = 0; i < numbers.size() && state.length() == 0; i++) {
            state = presenceState(numbers.get(i));
        }
        ((ImageView) findViewById(R.id.cd_presence_img)).setImageResource(presenceImage(state));
        ((TextView) findViewById(R.id.cd_presence)).setText(getString(R.string.contactdetails_presence) + " " + presenceText(state));
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresenceDialog();
            }
        });
    }

    /** Each number's state and note, with the My profile button (OpenProfileClickListener). */
    public final void showPresenceDialog() {
        try {
            AppLog.getInstance().log(5, "EVENT, contactdetails PresencePerUser");
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < numbers.size(); i++) {
                String value = PhoneService.presence.get(numbers.get(i));
                message.append(numbers.get(i)).append(": ").append(presenceText(presenceState(numbers.get(i))));
                // The note is the text after "_#_", e.g. "2_#_away" adds " - away". A value
                // without "_#_", or with nothing after it, adds no note.
                if (value != null && value.indexOf("_#_") >= 0 && value.substring(value.indexOf("_#_") + 3).length() > 0) {
                    message.append(" - ").append(value.substring(value.indexOf("_#_") + 3));
                }
                message.append("\n");
            }
            message.append("\n").append(getString(R.string.contactdetails_presence_hint));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(name.length() > 0 ? name : number);
            builder.setMessage(message.toString());
            builder.setPositiveButton(getString(R.string.contactdetails_my_profile), new OpenProfileClickListener());
            // OK only closes the dialog. My profile goes to OpenProfileClickListener.
            builder.setNegativeButton(getString(R.string.btn_ok), new DismissClickListener());
            builder.create().show();
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactdetails PresencePerUser", th);
        }
    }

    /** The state in PhoneService.presence ("0" to "5", the part before "_#_"), "" when none. */
    public static String presenceState(String peer) {
        // A value without "_#_" is returned whole as the state.
        String state = PhoneService.presence.get(peer);
        if (state != null && state.indexOf("_#_") >= 0) {
            state = state.substring(0, state.indexOf("_#_"));
        }
        return state == null ? "" : state;
    }

    /**
     * Any value outside "0" to "5", including "", shows the none text.
     */
    public final String presenceText(String state) {
        if (state.equals("0")) return getString(R.string.presence_state_0);
        if (state.equals("1")) return getString(R.string.presence_state_1);
        if (state.equals("2")) return getString(R.string.presence_state_2);
        if (state.equals("3")) return getString(R.string.presence_state_3);
        if (state.equals("4")) return getString(R.string.presence_state_4);
        if (state.equals("5")) return getString(R.string.presence_state_5);
        return getString(R.string.presence_state_none);
    }

    /** The same drawables as the recents rows use for the states. */
    public static int presenceImage(String state) {
        if (state.equals("0")) return R.drawable.presence_offline;
        if (state.equals("1")) return R.drawable.presence_white;
        if (state.equals("2")) return R.drawable.presence_yellow;
        if (state.equals("3")) return R.drawable.presence_orange;
        if (state.equals("4")) return R.drawable.presence_red;
        if (state.equals("5")) return R.drawable.presence_green;
        return R.drawable.spacer;
    }

    /** Opens Chat with the number; the chat type comes from AppLog.getChatAction. */
    public final void startChat(String peer) {
        try {
            // From the contacts tab the chat opens through its own startChatActivity.
            if (ContactListFragment.instance != null) {
                ContactListFragment.instance.startChatActivity("", name, peer);
                return;
            }
            Intent intent = new Intent(this, Chat.class);
            intent.putExtra("action", AppLog.getChatAction(peer));
            intent.putExtra("tofrom", peer);
            intent.putExtra("tofromname", name);
            // An empty message leaves the input in Chat blank.
            intent.putExtra("message", "");
            startActivity(intent);
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactdetails StartChat", th);
        }
    }

    /**
     * Calls the number in the app (Call screen) when in-app calls are on (useVoip above 0) and
     * AppLog.canUseVoip allows one, else natively through AppLog.dialNative.
     */
    public static void callNumber(Activity activity, String peer) {
        try {
            // Both the setting and canUseVoip must allow the in-app call. Otherwise the native
            // dialer is used.
            if (AppSettings.useVoip > 0 && AppLog.canUseVoip(activity)) {
                Intent intent = new Intent(activity, Call.class);
                // The in-app call gets the normalized number, while the native dial gets the
                // number as shown.
                intent.putExtra("number", AppLog.normalizeNumber(peer));
                intent.putExtra("type", "outgoing");
                // These extras are the strings "outgoing" and "false", not typed values.
                intent.putExtra("isvideocall", "false");
                activity.startActivity(intent);
            } else {
                AppLog.getInstance().dialNative(peer, activity);
            }
        } catch (Throwable th) {
            // A failure to start either kind of call is only logged, and the screen stays as it
            // is.
            AppLog.getInstance().logError(2, "contactdetails CallNumber", th);
        }
    }
}
