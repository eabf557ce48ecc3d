/*
 * Lets the user choose a file and a destination, then passes the file's name as chat text to the
 * running PhoneService's SipStack. onCreate reads the "destination" extra and shows either that
 * destination or the pick button. The file button starts the system document picker, and
 * onActivityResult turns the returned Uri into a name through getFileName and puts it in the input
 * field. send checks destination, name and service in that order before it calls sendChat. Only
 * the name is passed on, never the file's bytes.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.gui.AppLog;

/**
 * Sends a file name to a destination through the SipStack. Extra destination (the number picked
 * in the contacts tab); without one the screen offers the pick, and the contacts tab opens this
 * screen again with the picked number. The file is chosen with the system picker or typed in.
 */
public class FileTransfer extends Activity {
    /**
     * REQUEST_DESTINATION goes to the contacts pick and REQUEST_FILE to the document picker;
     * onActivityResult acts only on REQUEST_FILE, because this screen finishes right after it
     * starts the contacts pick.
     */
    public static final int REQUEST_DESTINATION = 1;
    public static final int REQUEST_FILE = 2;

    /**
     * Never null once onCreate has read the extra: a missing extra becomes "" and the value is
     * trimmed, so send can test its length directly.
     */
    public String destination = "";

    public TextView destinationView = null;
    public TextView statusView = null;
    public EditText fileNameInput = null;
    public Button pickDestinationButton = null;
    public Button chooseFileButton = null;
    public Button sendButton = null;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            AppLog.getInstance().prepareScreen(this, "");
            setContentView(R.layout.file_transfer);
            AppLog.applyTheme(this);

            // getExtras is null when the intent carries no extras, and getString returns null when
            // the key is absent; both cases become "" below.
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                destination = extras.getString("destination");
            }
            if (destination == null) {
                destination = "";
            }
            destination = destination.trim();
            AppLog.getInstance().log(5, "EVENT, filetransfer created, destination: " + destination);

            destinationView = (TextView)findViewById(R.id.ft_destination);
            statusView = (TextView)findViewById(R.id.ft_status);
            fileNameInput = (EditText)findViewById(R.id.ft_file_name);
            pickDestinationButton = (Button)findViewById(R.id.ft_pick_destination);
            chooseFileButton = (Button)findViewById(R.id.ft_choose_file);
            sendButton = (Button)findViewById(R.id.ft_send);
            AppLog.getInstance().styleButton(this, pickDestinationButton, 0);
            AppLog.getInstance().styleButton(this, chooseFileButton, 0);
            AppLog.getInstance().styleButton(this, sendButton, 0);

            // Example: the extra " 1234 " becomes "1234" and hides the pick button, while an
            // all-blank extra trims to "" and shows it.
            if (destination.length() > 0) {
                destinationView.setText(getResources().getString(R.string.filetransfer_to) + " " + destination);
                pickDestinationButton.setVisibility(View.GONE);
            }
            else {
                destinationView.setText(getResources().getString(R.string.filetransfer_no_destination));
                pickDestinationButton.setVisibility(View.VISIBLE);
            }

            pickDestinationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AppLog.getInstance().log(5, "EVENT, filetransfer pick destination onclick");
                    // The contacts tab opens a new FileTransfer with the picked destination, so
                    // this one is closed.
                    AppLog.getInstance().pickContact(FileTransfer.this, "filetransfer", REQUEST_DESTINATION);
                    finish();
                }
            });
            chooseFileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AppLog.getInstance().log(5, "EVENT, filetransfer choose file onclick");
                    // Any MIME type is accepted, and CATEGORY_OPENABLE limits the choice to
                    // documents that can be opened as a stream; the chosen Uri comes back to
                    // onActivityResult with REQUEST_FILE.
                    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, REQUEST_FILE);
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AppLog.getInstance().log(5, "EVENT, filetransfer send onclick");
                    send();
                }
            });
        }
        catch (Throwable th) {
            // A failure anywhere while the screen is built is only logged, and the screen stays
            // open with whatever was set up before the failure.
            AppLog.getInstance().logError(2, "filetransfer onCreate", th);
        }
    }

    /** Hands the file name to the SipStack for the destination; needs both. */
    public final void send() {
        try {
            // Read when the button is clicked, so a name typed by hand and one filled in by the
            // picker are handled alike; trimming makes an all-space entry count as empty.
            final String fileName = fileNameInput.getText().toString().trim();
            // The destination is checked first, so with both missing the user sees only the
            // no-destination text.
            if (destination.length() <= 0) {
                statusView.setText(getResources().getString(R.string.filetransfer_no_destination));
                return;
            }
            if (fileName.length() <= 0) {
                statusView.setText(getResources().getString(R.string.filetransfer_no_file));
                return;
            }
            // Both the service and its stack are shared statics; when either is null the failed
            // text is shown and nothing is sent.
            if (PhoneService.instance == null || PhoneService.instance.sipStack == null) {
                AppLog.getInstance().log(2, "ERROR, filetransfer phone service not running");
                statusView.setText(getResources().getString(R.string.filetransfer_failed));
                return;
            }
            // The destination is the recipient and the file name is the message text.
            PhoneService.instance.sipStack.sendChat(destination, fileName);
            AppLog.getInstance().log(4, "EVENT, filetransfer sent " + fileName + " to " + destination);
            statusView.setText(getResources().getString(R.string.filetransfer_sent) + " " + fileName);
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "filetransfer send", th);
        }
    }

    /** The display name of the picked document, or its last path segment when it has none. */
    public final String getFileName(final Uri uri) {
        String name = null;
        try {
            // Only the display name column is requested, so column index 0 below is that column; a
            // null cursor leaves name null and falls through to the Uri fallback.
            final Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                }
                finally {
                    // Closed in finally, so an exception from moveToFirst or getString does not
                    // leave the cursor open.
                    cursor.close();
                }
            }
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(4, "filetransfer getFileName", th);
        }
        // Example: a Uri whose path ends in "report.pdf" and has no display name gives
        // "report.pdf"; a Uri with no path gives "" rather than null.
        if (name == null || name.length() <= 0) {
            name = uri.getLastPathSegment();
        }
        return name == null ? "" : name;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled pick returns a result other than RESULT_OK or no data, so the name
            // already in the field is kept.
            if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
                fileNameInput.setText(getFileName(data.getData()));
            }
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "filetransfer onActivityResult", th);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();
            AppLog.getInstance().log(5, "EVENT, filetransfer destroyed");
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "filetransfer onDestroy", th);
        }
    }
}
