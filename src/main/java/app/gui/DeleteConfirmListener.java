/*
 * Runs when the delete confirmation is accepted: it removes every raw contact row that belongs to
 * the chosen contact id and logs how many rows went. It then closes the dialog and starts a fresh
 * load of the fragment's contact list.
 */
package app.gui;

import android.content.DialogInterface;
import android.provider.ContactsContract;

/**
 * OK of the contacts tab's delete confirmation: deletes the contact (its raw contacts) through
 * ContactsContract and reloads the list.
 */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    public final ContactListFragment fragment;
    public final String contactId;

    public DeleteConfirmListener(ContactListFragment fragment, String contactId)
    {
        this.fragment = fragment;
        this.contactId = contactId;
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
        try
        {
            // The id is trimmed and passed as a selection argument; count is the number of raw
            // contact rows deleted, and is 0 if none matched.
            int count = fragment.getActivity().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId.trim()});
            AppLog.getInstance().log(4, "EVENT, contactlist DeleteContact id: " + contactId + "; rows: " + count);
            dialog.dismiss();
            ContactListFragment.LoadContactsTask task = fragment.new LoadContactsTask();
            fragment.loadTask = task;
            task.fragment = fragment;
            task.execute("");
        }
        catch (Throwable th)
        {
            AppLog.getInstance().logError(2, "contactlist DeleteContact", th);
        }
    }
}
