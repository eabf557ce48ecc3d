/*
 * Activity that places an outgoing SIP call through PhoneService's stack, shows it, and can record
 * the microphone. On the slide gesture it hangs up and writes the call into the shared call log
 * and the recents list. The static instance points at the screen that owns the live call. onCreate
 * checks the previous screen to either take its call over (when opened with no number) or end it
 * before placing a new one. The pick buttons open the contacts tab, and onActivityResult routes
 * the picked number to transfer, conference, forward or a new Call screen.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.gui.AppLog;
import core.SlideButtonListener;
import sip.SipStack;

/**
 * The in-app call screen. Extras: "number", "type", "isvideocall" ("true"/"false"). It shows the
 * contact name and number and asks the SIP stack to call; sliding the SlideButton past 70 ends the
 * call, which goes into the call log and the recents. With the "callrecord" setting "true" the call
 * is recorded to a file. Transfer, Conference, New call and Forward pick a contact through the
 * contacts tab. Opened with an empty number while a call runs (PhoneFragment's onResume), it shows
 * that call again.
 */
public class Call extends Activity
{
    /**
     * Screen holding the current call. It is set in onCreate and onResume, and cleared in
     * onDestroy only once its call has ended.
     */
    public static Call instance = null;
    /** Set by PhoneFragment when it reopens this screen for the call in progress. */
    public static boolean startedFromResume = false;
    /** Names found by getContactName(number, true), by number. */
    public static HashMap<String, String> nameCache = new HashMap<String, String>();

    /**
     * Request codes passed to pickContact and matched in onActivityResult.
     */
    public static final int PICK_TRANSFER = 31;
    public static final int PICK_CONFERENCE = 32;
    public static final int PICK_NEWCALL = 33;
    public static final int PICK_FORWARD = 34;

    public String number = "";
    public String name = "";
    public String type = "";
    public boolean videoCall = false;
    /** AppLog.now() when the call was placed. */
    public long startTime = 0L;
    /**
     * True only when the stack accepted the call; endCall hangs up and measures the duration only
     * in that case.
     */
    public boolean callPlaced = false;
    /**
     * Makes endCall run at most once and tells a later screen that this call is over.
     */
    public boolean ended = false;
    public MediaRecorder recorder = null;
    public String recordingFile = "";

    public TextView nameView;
    public TextView numberView;
    public TextView statusView;
    public SlideButton slideButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // Read before being overwritten, so the screen that owned a call can be taken over or
            // ended below.
            Call previous = instance;
            instance = this;
            setContentView(R.layout.call);
            nameView = (TextView) findViewById(R.id.call_name);
            numberView = (TextView) findViewById(R.id.call_number);
            statusView = (TextView) findViewById(R.id.call_status);
            slideButton = (SlideButton) findViewById(R.id.call_slide);
            slideButton.setSlideButtonListener(new SlideButtonListener()
            {
                public void handleSlide()
                {
                    endCall();
                }
            });
            setPickButton(R.id.btn_call_transfer, "transfer", PICK_TRANSFER);
            setPickButton(R.id.btn_call_conference, "conference", PICK_CONFERENCE);
            setPickButton(R.id.btn_call_newcall, "newcall", PICK_NEWCALL);
            setPickButton(R.id.btn_call_forward, "forwardcall", PICK_FORWARD);

            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                // Absent extras keep the empty defaults, and any isvideocall value other than
                // "true" means a voice call.
                if (extras.getString("number") != null) number = extras.getString("number");
                if (extras.getString("type") != null) type = extras.getString("type");
                videoCall = "true".equals(extras.getString("isvideocall"));
            }
            AppLog.getInstance().log(4, "EVENT, call onCreate number: " + number + "; type: " + type + "; video: " + Boolean.toString(videoCall) + "; from resume: " + Boolean.toString(startedFromResume));

            if (number.length() <= 0)
            {
                // Cleared on both paths, so the flag applies to this one opening only.
                startedFromResume = false;
                // Reopened for the call in progress: this screen takes it over from the one
                // that placed it.
                if (PhoneService.isInCall && previous != null && previous != this && !previous.ended)
                {
                    takeOver(previous);
                    // takeOver marked the old screen ended, so a later endCall on it returns at
                    // once and finishing it leaves the call running.
                    previous.finish();
                    return;
                }
                AppLog.getInstance().log(3, "ERROR, call no number and no call in progress");
                // Marked ended so onDestroy clears instance.
                ended = true;
                finish();
                return;
            }
            startedFromResume = false;
            // A screen closed without the slide (CloseCallTask) left its call running: it ends
            // now, before the new one is placed.
            if (previous != null && previous != this && !previous.ended && previous.isFinishing()) previous.endCall();
            startCall();
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "call onCreate", t);
        }
    }

    public void setPickButton(int id, final String action, final int requestCode)
    {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AppLog.getInstance().log(4, "EVENT, call pick contact for " + action);
                AppLog.getInstance().pickContact(Call.this, action, requestCode);
            }
        });
    }

    /**
     * Keeps the number for the phone tab's redial, shows it with its contact name, asks the stack to
     * call and starts recording when set.
     */
    public void startCall()
    {
        // Stored before placing is tried, so redial keeps the number even when the call fails.
        AppLog.getInstance().putSetting("redial", number);
        name = getContactName(number, true);
        showCall();
        // Taken before the stack call, so the logged duration includes call setup.
        startTime = AppLog.now();
        SipStack stack = PhoneService.instance != null ? PhoneService.instance.sipStack : null;
        // A missing service or stack counts as a failed call. The screen stays open with the
        // failure status, and the slide still logs an entry with duration 00:00.
        callPlaced = stack != null && stack.call(number, videoCall);
        if (!callPlaced)
        {
            AppLog.getInstance().log(2, "ERROR, call could not be placed to " + number);
            statusView.setText(R.string.callscreen_failed);
            return;
        }
        PhoneService.isInCall = true;
        statusView.setText(videoCall ? R.string.callscreen_video_calling : R.string.callscreen_calling);
        if (AppLog.getInstance().getSetting("callrecord", false).equals("true")) startRecording();
    }

    /** Takes the call in progress over from the screen that placed it. */
    public void takeOver(Call previous)
    {
        // Copies every call field, recorder included, so duration, recording file and hangup carry
        // on from the original placement.
        number = previous.number;
        name = previous.name;
        type = previous.type;
        videoCall = previous.videoCall;
        startTime = previous.startTime;
        callPlaced = previous.callPlaced;
        recorder = previous.recorder;
        recordingFile = previous.recordingFile;
        // The previous screen no longer owns the call: finishing it must not end it.
        previous.recorder = null;
        previous.ended = true;
        showCall();
        statusView.setText(recorder != null ? R.string.callscreen_recording : R.string.callscreen_in_call);
    }

    public void showCall()
    {
        // Falls back to the number when no contact name was found.
        nameView.setText(name.length() > 0 ? name : number);
        numberView.setText(number);
    }

    /** Records the microphone into a file in the app's files dir; the name goes into the call log. */
    public void startRecording()
    {
        try
        {
            // The file name comes from the start time, for example startTime 12345 gives
            // callrec_12345.3gp.
            String file = new File(getFilesDir(), "callrec_" + Long.toString(startTime) + ".3gp").getAbsolutePath();
            MediaRecorder mr = new MediaRecorder();
            // MediaRecorder is configured in this fixed order: source, format, encoder, output
            // file, prepare, start. The fields are set only after start succeeds, so a failure
            // leaves recorder null and recordingFile "".
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(file);
            mr.prepare();
            mr.start();
            recorder = mr;
            recordingFile = file;
            PhoneService.isRecording = true;
            statusView.setText(R.string.callscreen_recording);
            AppLog.getInstance().log(3, "EVENT, call recording to " + file);
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "call startRecording", t);
        }
    }

    public void stopRecording()
    {
        // The recorder is detached first, so a second call never reaches the same recorder twice.
        MediaRecorder mr = recorder;
        recorder = null;
        PhoneService.isRecording = false;
        if (mr == null) return;
        try
        {
            // stop can throw; the error is logged and release still runs.
            mr.stop();
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "call stopRecording", t);
        }
        mr.release();
    }

    /**
     * Ends the call: hangs up, stops recording, and puts the entry [name, number, date ms, "0",
     * "mm:ss", recording file or "", account] first in the call log (stored) and into the pending
     * recents.
     */
    public void endCall()
    {
        try
        {
            if (ended) return;
            ended = true;
            AppLog.getInstance().log(4, "EVENT, call end number: " + number);
            if (callPlaced && PhoneService.instance != null && PhoneService.instance.sipStack != null)
                PhoneService.instance.sipStack.hangup();
            stopRecording();
            PhoneService.isInCall = false;

            // Whole seconds, clamped at 0 if the clock went back. For example, 125400 ms gives 125
            // s, formatted as "02:05"; minutes past 99 just widen the field.
            long seconds = callPlaced ? (AppLog.now() - startTime) / 1000L : 0L;
            if (seconds < 0) seconds = 0;
            String duration = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
            String account = AppLog.getInstance().getAccount();
            List<String> entry = new ArrayList<String>();
            entry.add(name);
            entry.add(number);
            entry.add(Long.toString(startTime));
            entry.add("0");
            entry.add(duration);
            entry.add(recordingFile);
            entry.add(account);
            // The entry is added at index 0, so the list is newest first, and the whole list is
            // then stored for the account. The same entry object is also queued in pendingRecents,
            // and recentsChanged is set true.
            PhoneService.callLogList.add(0, entry);
            AppLog.saveCallLogs(account, PhoneService.callLogList);
            PhoneService.pendingRecents.add(entry);
            PhoneService.recentsChanged = true;
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "call endCall", t);
        }
        // Runs even when the steps above threw, so the screen always closes after the slide.
        finish();
    }

    /** The number picked in the contacts tab: new call opens another Call, the others go to the stack. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // A cancelled pick or missing data does nothing, and a null stack makes transfer,
            // conference and forward skip silently.
            if (resultCode != RESULT_OK || data == null) return;
            SipStack stack = PhoneService.instance != null ? PhoneService.instance.sipStack : null;
            switch (requestCode)
            {
                case PICK_TRANSFER:
                    if (stack != null) stack.transfer(data.getStringExtra("transfer_number"));
                    break;
                case PICK_CONFERENCE:
                    if (stack != null) stack.conference(data.getStringExtra("conference_number"));
                    break;
                case PICK_NEWCALL:
                    // The new Call's onCreate sees this screen as previous but leaves its call
                    // running, since this screen is not finishing.
                    Intent call = new Intent(this, Call.class);
                    // Only the new-call number is normalized; the others go to the stack as
                    // picked.
                    call.putExtra("number", AppLog.normalizeNumber(data.getStringExtra("newcall_number")));
                    call.putExtra("type", "outgoing");
                    call.putExtra("isvideocall", "false");
                    startActivity(call);
                    break;
                case PICK_FORWARD:
                    if (stack != null) stack.forward(data.getStringExtra("forward_number"));
                    break;
                default:
                    break;
            }
            AppLog.getInstance().log(4, "EVENT, call picked number for request " + requestCode);
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "call onActivityResult", t);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reclaims instance on return to this screen, for example after a new-call screen had
        // taken it.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // A screen closed while its call runs stays in instance, so the screen reopened for
            // the call (PhoneFragment's onResume) or the next call can take it over.
            if (instance == this && ended) instance = null;
            AppLog.getInstance().log(5, "EVENT, call destroyed");
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "call onDestroy", t);
        }
    }

    /** The contact id for a number through PhoneLookup, "" when no contact has it. */
    public static String findContactId(String number)
    {
        // Index 0 of lookup's row is the contact id.
        String[] row = lookup(number);
        return row == null ? "" : row[0];
    }

    /**
     * The contact name for a number through PhoneLookup, "" when no contact has it. With cache the
     * names already found are reused and new ones kept.
     */
    public static String getContactName(String number, boolean cache)
    {
        // A cache hit skips the provider query entirely.
        if (cache && nameCache.containsKey(number)) return nameCache.get(number);
        String[] row = lookup(number);
        // A contact without a display name gives "" and is not cached.
        String name = (row == null || row[1] == null) ? "" : row[1];
        if (cache && name.length() > 0) nameCache.put(number, name);
        return name;
    }

    /** {contact id, display name} of the first contact with the number, null when none. */
    public static String[] lookup(String number)
    {
        // Null or empty numbers skip the query.
        if (number == null || number.length() <= 0) return null;
        Cursor cursor = null;
        try
        {
            // The number is URI-encoded so characters such as + or # survive in the filter path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = MyApplication.appContext.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // Only the first match is returned when several contacts share the number. Query
            // errors are logged and give null, the same as no match.
            if (cursor != null && cursor.moveToFirst())
                return new String[]{cursor.getString(0), cursor.getString(1)};
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(3, "call contact lookup", t);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
