/*
 * Handles a choice from the call log's per-row menu. The chosen entry's text is compared with
 * three string resources. Edit and save both open the contact editor, each with different extras.
 * Delete removes the row from both in-memory lists, writes the log for the current account and
 * refreshes the fragment. Text that matches none of them only closes the dialog.
 */
package app.gui;

import android.content.DialogInterface;
import android.content.Intent;

import com.welravel.blacktievoipapp.AddEditContact;
import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;

import java.util.List;

/**
 * The call log's long-press menu: edit the contact that has the number, save the number as a new
 * contact, or delete the row (position in CallLogFragment.historyList) and store the log.
 */
public final class ItemOptionsListener implements DialogInterface.OnClickListener
{
    public final CallLogFragment fragment;
    public final CharSequence[] items;
    public final String number;
    /**
     * Index into CallLogFragment.historyList, taken when the menu was opened.
     */
    public final int position;

    public ItemOptionsListener(CallLogFragment fragment, CharSequence[] items, String number, int position)
    {
        this.fragment = fragment;
        this.items = items;
        this.number = number;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            // Items are matched by their text, as the menu was built from the same strings.
            String item = items[which].toString();
            AppLog.getInstance().log(5, "EVENT, calloglist ListItemOptionsMenu selected: " + item + "; number: " + number);
            if (item.equals(fragment.getContext().getString(R.string.calllog_edit_ct).trim()))
            {
                Intent intent = new Intent(fragment.getActivity(), AddEditContact.class);
                intent.putExtra("action", "edit");
                // Edit mode passes the contact id and name looked up from the number, and an empty
                // number to add.
                intent.putExtra("id", Call.findContactId(number));
                intent.putExtra("name", Call.getContactName(number, false));
                intent.putExtra("numbertoadd", "");
                fragment.startActivity(intent);
            }
            else if (item.equals(fragment.getContext().getString(R.string.calllog_save_to_ct).trim()))
            {
                Intent intent = new Intent(fragment.getActivity(), AddEditContact.class);
                // Add mode leaves the name blank and puts the call log's number in numbertoadd.
                intent.putExtra("action", "add");
                intent.putExtra("name", "");
                intent.putExtra("numbertoadd", number);
                fragment.startActivity(intent);
            }
            else if (item.equals(fragment.getContext().getString(R.string.calllog_delete).trim()))
            {
                // A position outside the list deletes nothing, and the dialog is still dismissed.
                if (position >= 0 && position < CallLogFragment.historyList.size())
                {
                    // historyList holds the same row objects as PhoneService.callLogList.
                    List<String> row = CallLogFragment.historyList.remove(position);
                    PhoneService.callLogList.remove(row);
                    // The whole remaining list is written for the current account before the
                    // screen is redrawn, so the stored log matches what is shown.
                    AppLog.saveCallLogs(AppLog.getInstance().getAccount(), PhoneService.callLogList);
                    fragment.refreshList();
                }
            }
            // An exception thrown earlier skips this and leaves the dialog open; the exception is
            // only logged.
            dialog.dismiss();
        }
        catch (Throwable th)
        {
            AppLog.getInstance().logError(2, "calloglist ListItemOptionsMenu onclick", th);
        }
    }
}
