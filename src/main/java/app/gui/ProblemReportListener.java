/*
 * Dialog button listener for a problem report. It may save the entered e-mail address as a
 * setting, then sends the trimmed message with a Problem report prefix through the phone service
 * if one is running.
 */
package app.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.welravel.blacktievoipapp.PhoneService;

import app.opus.EditTextHelper;

public final class ProblemReportListener implements DialogInterface.OnClickListener
{
    public final EditText emailField;
    public final EditText messageField;
    public final Activity activity;

    public ProblemReportListener(EditText emailField, EditText messageField, Activity activity)
    {
        this.emailField = emailField;
        this.messageField = messageField;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int whichButton)
{
    String text = EditTextHelper.getTrimmedText(emailField);
    if((emailField.getVisibility()==View.VISIBLE)&&(text!=null)&&(text.length()>5)&&(text.contains("@"))&&(text.contains(".")))AppLog.getInstance().putSetting("email",text);

    // An empty message is still sent, as just the prefix.
    text = "Problem report: " + messageField.getText().toString().trim();


    if (text != null)
    {
        if (PhoneService.instance != null)
            PhoneService.instance.sendReport(text);//send to PS
    }
    else
    {
        if (PhoneService.instance != null)
            PhoneService.instance.sendReport("");//send to PS


    }

    }
}
