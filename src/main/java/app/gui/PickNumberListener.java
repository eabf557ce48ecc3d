/*
 * Acts on the number chosen from a contact that has several numbers, according to the pick action
 * stored in PhoneService. Chat and message actions open the chat screen. Sending a contact, adding
 * to a group chat and the call actions return the number to the calling activity as a result and
 * close it. File transfer opens that screen. The dialog is dismissed first, and any exception is
 * only logged.
 */
package app.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.Chat;
import com.welravel.blacktievoipapp.ContactDetails;
import com.welravel.blacktievoipapp.FileTransfer;
import com.welravel.blacktievoipapp.PhoneService;

/**
 * The contacts tab's number chooser in pick mode: the chosen number goes through the same action
 * switch as a contact with a single number (PhoneService.pickContactAction), and is called when
 * no known action is set.
 */
public final class PickNumberListener implements DialogInterface.OnClickListener
{
    public final ContactListFragment fragment;
    /**
     * Labels of the dialog's entries; the text of the clicked entry is used as the number exactly
     * as it is.
     */
    public final CharSequence[] numbers;
    public final String name;

    public PickNumberListener(ContactListFragment fragment, CharSequence[] numbers, String name)
    {
        this.fragment = fragment;
        this.numbers = numbers;
        this.name = name;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            String number = numbers[which].toString();
            // Read when the click happens rather than when the dialog was built, so the latest
            // setting applies.
            String action = PhoneService.pickContactAction;
            AppLog.getInstance().log(4, "EVENT, contactlist PickNumber action: " + action + "; name: " + name + "; number: " + number);
            dialog.dismiss();
            Activity activity = fragment.getActivity();
            // All six chat and message actions share one path: the action string is passed on as
            // the action extra, together with an empty message.
            if (action.equals("chat") || action.equals("sms") || action.equals("apisms") || action.equals("nativesms") || action.equals("voipsms") || action.equals("voipchat"))
            {
                Intent chatIntent = new Intent(activity, Chat.class);
                chatIntent.putExtra("action", action);
                chatIntent.putExtra("tofrom", number);
                chatIntent.putExtra("tofromname", name);
                chatIntent.putExtra("message", "");
                fragment.startActivity(chatIntent);
            }
            else if (action.equals("chatsms_sendcontact"))
            {
                Intent sendContactIntent = new Intent(activity, Chat.class);
                sendContactIntent.putExtra("ct_number", number);
                sendContactIntent.putExtra("ct_name", name);
                // The result intent carries only extras; the activity that started this picker
                // receives it, and this one finishes.
                activity.setResult(Activity.RESULT_OK, sendContactIntent);
                activity.finish();
            }
            else if (action.equals("group_chatsms"))
            {
                Intent groupIntent = new Intent(activity, Chat.class);
                groupIntent.putExtra("groupchat_number", number);
                groupIntent.putExtra("groupchat_name", name);
                activity.setResult(Activity.RESULT_OK, groupIntent);
                activity.finish();
            }
            else if (action.equals("conference") || action.equals("transfer") || action.equals("newcall") || action.equals("forwardcall"))
            {
                // The Call screen reads the number from the extra named after the action.
                String extra = action.equals("conference") ? "conference_number" : action.equals("transfer") ? "transfer_number"
                        : action.equals("newcall") ? "newcall_number" : "forward_number";
                // Example: transfer puts the number under transfer_number, while forwardcall falls
                // through to forward_number.
                Intent callIntent = new Intent(activity, Call.class);
                callIntent.putExtra(extra, number);
                activity.setResult(Activity.RESULT_OK, callIntent);
                activity.finish();
            }
            else if (action.equals("filetransfer"))
            {
                // The number is sent as destination, and this activity stays open underneath.
                Intent fileIntent = new Intent(activity, FileTransfer.class);
                fileIntent.putExtra("destination", number);
                fragment.startActivity(fileIntent);
            }
            else
            {
                // Any other action, including an empty one, places a call to the number.
                ContactDetails.callNumber(activity, number);
            }
        }
        catch (Throwable th)
        {
            AppLog.getInstance().logError(2, "contactlist PickNumber onclick", th);
        }
    }
}
