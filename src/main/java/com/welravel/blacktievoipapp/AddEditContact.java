/*
 * Screen for creating or editing a phone contact. onCreate reads the intent extras, fills in the
 * name and number fields (from the contact's first stored number when editing), and wires Save and
 * Cancel. Save trims both fields and routes to insertContact or updateContact. Each of these
 * builds one ContentProviderOperation list and applies it in a single applyBatch call.
 * updateContact relies on originalNumber, captured in onCreate, to find the phone row to change,
 * so the two must run in that order on the same instance.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import app.gui.AppLog;

/**
 * Adds a contact or edits one through ContactsContract. Extras: "action" ("add" or "edit"), "id"
 * (the contact id to edit), "name", "numbertoadd" (a number put into the number field, added to
 * the contact on save). Save inserts a raw contact with its name and phone rows, or updates the
 * name row and the first phone number of the contact.
 */
public class AddEditContact extends Activity {
    /**
     * Anything other than "edit" is treated as adding, both for the title and on save.
     */
    public String action = "add";
    /**
     * Contact id as text. Edit mode needs it to find the raw contact, and an empty id matches no
     * row, so save then fails.
     */
    public String contactId = "";
    /** The contact's first phone number when editing, "" when it has none or a number is added. */
    public String originalNumber = "";
    public EditText nameInput = null;
    public EditText numberInput = null;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            Intent intent = getIntent();
            // Missing extras become defaults, so later equals and length calls never meet null.
            // The id and numbertoadd are trimmed, but the name is not.
            action = intent.getStringExtra("action") == null ? "add" : intent.getStringExtra("action");
            contactId = intent.getStringExtra("id") == null ? "" : intent.getStringExtra("id").trim();
            String name = intent.getStringExtra("name") == null ? "" : intent.getStringExtra("name");
            String numberToAdd = intent.getStringExtra("numbertoadd") == null ? "" : intent.getStringExtra("numbertoadd").trim();
            AppLog.getInstance().prepareScreen(this, getString(action.equals("edit") ? R.string.addeditcontact_edit_title : R.string.addeditcontact_add_title));
            setContentView(R.layout.add_edit_contact);
            AppLog.applyTheme(this);
            AppLog.getInstance().log(5, "EVENT, addeditcontact onCreate action: " + action + "; id: " + contactId + "; name: " + name + "; numbertoadd: " + numberToAdd);

            nameInput = (EditText) findViewById(R.id.ae_name);
            numberInput = (EditText) findViewById(R.id.ae_number);
            nameInput.setText(name);
            // A number handed in wins over the stored one, and originalNumber then stays "". An
            // edit save therefore inserts it as a new phone row rather than replacing the first.
            if (numberToAdd.length() > 0) {
                numberInput.setText(numberToAdd);
            } else if (action.equals("edit")) {
                // The first row's first column becomes originalNumber, so a contact with several
                // numbers has only that one shown and edited.
                String[][] phoneNumbers = AppLog.getContactPhoneNumbers(contactId);
                if (phoneNumbers.length > 0) {
                    originalNumber = phoneNumbers[0][0];
                }
                numberInput.setText(originalNumber);
            }

            Button saveButton = (Button) findViewById(R.id.ae_save);
            Button cancelButton = (Button) findViewById(R.id.ae_cancel);
            AppLog.getInstance().styleButton(this, saveButton, 0);
            AppLog.getInstance().styleButton(this, cancelButton, 0);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Throwable th) {
            // Any failure while building the screen is only logged; the activity is not closed.
            AppLog.getInstance().logError(2, "addeditcontact onCreate", th);
        }
    }

    /** Saves the fields; with both empty nothing is saved. Closes the screen when saved. */
    public final void save() {
        // Both fields are trimmed, so whitespace-only input counts as empty.
        String name = nameInput.getText().toString().trim();
        String number = numberInput.getText().toString().trim();
        AppLog.getInstance().log(5, "EVENT, addeditcontact save " + action + ": " + name + "; " + number);
        if (name.length() == 0 && number.length() == 0) {
            Toast.makeText(this, getString(R.string.addeditcontact_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // On failure the screen stays open with its fields and shows a toast; only success closes
        // it.
        try {
            if (action.equals("edit")) {
                updateContact(name, number);
            } else {
                insertContact(name, number);
            }
            Toast.makeText(this, getString(R.string.addeditcontact_saved), Toast.LENGTH_SHORT).show();
            finish();
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "addeditcontact save", th);
            Toast.makeText(this, getString(R.string.addeditcontact_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /** One batch: a raw contact without account, its name row and its phone row (mobile). */
    public final void insertContact(String name, String number) throws Exception {
        // The raw contact insert must stay at index 0, because the data rows below take its new id
        // from that position.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Empty name or number rows are skipped. Save guarantees at least one is non-empty, and
        // the raw contact itself is always inserted.
        if (name.length() > 0) {
            // Back reference 0 fills RAW_CONTACT_ID with the id produced by the batch's first
            // operation.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build());
        }
        if (number.length() > 0) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
        }
        // A provider failure throws out of here, and save catches it to show the failure toast.
        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        AppLog.getInstance().log(4, "EVENT, addeditcontact contact inserted: " + name);
    }

    /**
     * One batch on the contact's raw contact: the name row updated (or added), and the first phone
     * number updated, deleted when the field was emptied, or added when there was none.
     */
    public final void updateContact(String name, String number) throws Exception {
        // Only the first raw contact of the contact is used, so rows on any other raw contact of
        // the same contact are not touched.
        String rawContactId = queryFirst(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId});
        // With no raw contact, no batch is built and save reports failure.
        if (rawContactId == null) {
            throw new IllegalStateException("no raw contact for contact " + contactId);
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String nameRowId = queryFirst(ContactsContract.Data.CONTENT_URI, ContactsContract.Data._ID,
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{rawContactId, StructuredName.CONTENT_ITEM_TYPE});
        // An existing name row is updated even when the new name is empty, which blanks the
        // display name. A missing row is added only for a non-empty name.
        if (nameRowId != null) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data._ID + " = ?", new String[]{nameRowId})
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build());
        } else if (name.length() > 0) {
            // The raw contact already exists here, so its id is parsed and set directly instead of
            // through a back reference; a non-numeric id would throw NumberFormatException.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build());
        }
        // The phone row is matched by raw contact, mimetype and the exact text of originalNumber.
        String phoneSelection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ?";
        String[] phoneArgs = new String[]{rawContactId, Phone.CONTENT_ITEM_TYPE, originalNumber};
        // Emptying the field deletes the row, a changed number updates it, and a number where none
        // existed inserts one. For example, original "555" and field "" delete the row, while an
        // unchanged number adds nothing.
        if (originalNumber.length() > 0 && number.length() == 0) {
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(phoneSelection, phoneArgs)
                    .build());
        } else if (originalNumber.length() > 0 && !number.equals(originalNumber)) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(phoneSelection, phoneArgs)
                    .withValue(Phone.NUMBER, number)
                    .build());
        } else if (originalNumber.length() == 0 && number.length() > 0) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
        }
        // The batch can be empty, for example with no name row, an empty name and an unchanged
        // number.
        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        AppLog.getInstance().log(4, "EVENT, addeditcontact contact updated: " + contactId);
    }

    /** The first row's column, null when no row matches. */
    public final String queryFirst(android.net.Uri uri, String column, String selection, String[] args) {
        // A null sort order leaves the row order to the provider, so "first" is whichever row it
        // returns first.
        Cursor cursor = getContentResolver().query(uri, new String[]{column}, selection, args, null);
        try {
            // A null cursor or no matching row gives null. The finally block closes the cursor on
            // every path, including when getString throws.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
