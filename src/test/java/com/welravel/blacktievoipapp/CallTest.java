/*
 * Tests the Call screen against a registered PhoneService whose SipStack records requests,
 * transfers, conferences and forwards as lists that the tests read back. The setup grants contact
 * permissions, stores user "100", starts the service and clears recentsChanged. Each test opens
 * Call with an outgoing intent and acts on it through SlideButton drags, buttons and activity
 * results. It then checks the stack's last request, PhoneService statics and the activities
 * started. Contacts stored with addContact supply the names that lookups return.
 */
package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import app.gui.AppLog;
import sip.SipStack;

public class CallTest extends AppTestBase {

    /**
     * Held from the service started in the setup, so every Call opened during a test talks to this
     * same stack.
     */
    private SipStack stack;

    @Before
    public void registered() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        setting("username", "100");
        setting("password", "pw");
        stack = startService().sipStack;
        // Cleared after startup, so a true value seen later comes from ending a call.
        PhoneService.recentsChanged = false;
    }

    private static Call open(Intent intent) {
        return Robolectric.buildActivity(Call.class, intent).setup().get();
    }

    private static Intent callIntent(String number) {
        // Every extra is a string, including the video flag, and the video test expects "true" in
        // the same extra.
        return new Intent(RuntimeEnvironment.getApplication(), Call.class).putExtra("number", number)
                .putExtra("type", "outgoing").putExtra("isvideocall", "false");
    }

    private static Intent next() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String lastRequest() {
        // Returns the most recent request and throws if none has been made.
        return stack.requests.get(stack.requests.size() - 1);
    }

    /** Presses the thumb and drags it to the right end, as a finger does, then lets go. */
    private static void slide(SlideButton b) {
        // The press lands on the thumb's centre, then the move at time 10 and the release at time
        // 20 both sit at the button's right edge, on the thumb's centre line.
        Rect thumb = b.thumbDrawable.getBounds();
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY(), 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, b.getWidth(), thumb.centerY(), 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, b.getWidth(), thumb.centerY(), 0));
    }

    @Test
    public void callShowsContactAndSlideEndsItIntoCallLogAndRecents() throws Exception {
        addContact("Ann Lee", "5551234");
        Call call = open(callIntent("5551234"));
        assertEquals("Ann Lee", text(call, R.id.call_name));
        assertEquals("5551234", text(call, R.id.call_number));
        // A call request reads as "call", the number and the video flag, separated by single
        // spaces.
        assertEquals("call 5551234 false", lastRequest());
        assertTrue(PhoneService.isInCall);

        slide(call.slideButton);
        assertEquals("hangup", lastRequest());
        assertTrue(call.isFinishing());
        assertFalse(PhoneService.isInCall);
        List<String> entry = PhoneService.callLogList.get(0);
        // Index 2 is left out here and compared with the call's startTime below. Index 5 is the
        // recording file, which is empty because recording is off, and index 6 is the own user
        // "100".
        assertEquals(Arrays.asList("Ann Lee", "5551234", "0", "00:00", "", "100"),
                Arrays.asList(entry.get(0), entry.get(1), entry.get(3), entry.get(4), entry.get(5), entry.get(6)));
        assertEquals(Long.toString(call.startTime), entry.get(2));
        // The entry must also be stored under user "100", and pendingRecents must hold the very
        // same list object, not a copy.
        assertEquals(entry, AppLog.loadCallLogs("100").get(0));
        assertSame(entry, PhoneService.pendingRecents.get(0));
        assertTrue(PhoneService.recentsChanged);
    }

    @Test
    public void slideEndsOnlyPastSeventyAndOnlyFromTheThumb() {
        Call call = open(callIntent("555"));
        SlideButton b = call.slideButton;
        // A press at the right edge, away from the thumb, returns false, so no drag starts.
        // Releasing at progress 70 snaps back to 0, and only 71 ends the call, so the limit is
        // strictly above 70.
        assertFalse(b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, b.getWidth() - 1, 1, 0)));
        b.setProgress(70);
        b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(0, b.getProgress());
        assertFalse(call.isFinishing());
        b.setProgress(71);
        b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(call.isFinishing());
        assertEquals(1, PhoneService.callLogList.size());
    }

    @Test
    public void callRecordSettingRecordsIntoFileNamedInTheEntry() {
        setting("callrecord", "true");
        Call call = open(callIntent("555"));
        assertTrue(PhoneService.isRecording);
        // The recording file lies under the app's files directory, and its path is written into
        // index 5 of the call log entry.
        assertTrue(call.recordingFile.startsWith(call.getFilesDir().getAbsolutePath()));
        slide(call.slideButton);
        assertFalse(PhoneService.isRecording);
        assertEquals(call.recordingFile, PhoneService.callLogList.get(0).get(5));
    }

    @Test
    public void phoneTabReopensTheCallInProgressAndTheNewScreenEndsIt() {
        Call first = open(callIntent("555"));
        // Opening TabAct while a call is active starts Call again with an empty number and sets
        // startedFromResume. The new screen clears that flag, finishes the first screen, becomes
        // Call.instance and keeps the number 555.
        Robolectric.buildActivity(TabAct.class).setup();
        Intent reopen = next();
        assertEquals(Call.class.getName(), reopen.getComponent().getClassName());
        assertEquals("", reopen.getStringExtra("number"));
        assertTrue(Call.startedFromResume);

        Call second = open(reopen);
        assertFalse(Call.startedFromResume);
        assertTrue(first.isFinishing());
        assertSame(second, Call.instance);
        assertEquals("555", text(second, R.id.call_number));
        slide(second.slideButton);
        assertEquals(1, PhoneService.callLogList.size());
        assertEquals("555", PhoneService.callLogList.get(0).get(1));
    }

    @Test
    public void transferPicksContactInContactsTabAndTransfersToIt() throws Exception {
        addContact("Bob", "5550002");
        Call call = open(callIntent("555"));
        // The transfer button starts a pick intent and sets pick mode with action "transfer".
        // TabAct opened with that intent finishes with a result once a contact is tapped, and
        // receiveResult feeds that result back to Call, which transfers to the contact's number.
        call.findViewById(R.id.btn_call_transfer).performClick();
        Intent pick = next();
        assertTrue(pick.hasExtra("pick"));
        assertTrue(PhoneService.pickContactMode);
        assertEquals("transfer", PhoneService.pickContactAction);

        TabAct tab = Robolectric.buildActivity(TabAct.class, pick).setup().get();
        // The contact list is filled in the background, so settle must run before the list is
        // searched.
        settle();
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        Shadows.shadowOf(list).clickFirstItemContainingText("Bob");
        ShadowActivity shadowTab = Shadows.shadowOf(tab);
        assertTrue(tab.isFinishing());
        Shadows.shadowOf(call).receiveResult(pick, shadowTab.getResultCode(), shadowTab.getResultIntent());
        assertEquals(Arrays.asList("5550002"), stack.transfers);
    }

    @Test
    public void conferenceNewCallAndForwardActOnThePickedNumber() {
        Call call = open(callIntent("555"));
        int[] buttons = {R.id.btn_call_conference, R.id.btn_call_newcall, R.id.btn_call_forward};
        String[] actions = {"conference", "newcall", "forwardcall"};
        String[] extras = {"conference_number", "newcall_number", "forward_number"};
        int[] codes = new int[3];
        ShadowActivity shadow = Shadows.shadowOf(call);
        for (int i = 0; i < 3; i++) {
            call.findViewById(buttons[i]).performClick();
            // Each button starts a pick for result under its own request code, and each click
            // replaces pickContactAction. The codes are kept so a result can be returned to each
            // one.
            codes[i] = shadow.getNextStartedActivityForResult().requestCode;
            assertEquals(actions[i], PhoneService.pickContactAction);
        }
        // A cancelled result is ignored even when it carries a number.
        shadow.callOnActivityResult(codes[0], Activity.RESULT_CANCELED, new Intent().putExtra(extras[0], "111"));
        assertTrue(stack.conferences.isEmpty());
        for (int i = 0; i < 3; i++) {
            // Conference and forward use the number as given, "22 2-0" and "22 2-2". New call
            // drops the space and the dash, so "22 2-1" becomes "2221" and opens a new Call
            // screen.
            shadow.callOnActivityResult(codes[i], Activity.RESULT_OK, new Intent().putExtra(extras[i], "22 2-" + i));
        }
        assertEquals(Arrays.asList("22 2-0"), stack.conferences);
        assertEquals(Arrays.asList("22 2-2"), stack.forwards);
        Intent newCall = next();
        assertEquals(Call.class.getName(), newCall.getComponent().getClassName());
        assertEquals("2221", newCall.getStringExtra("number"));
    }

    @Test
    public void contactLookupsGiveIdAndNameOrEmpty() throws Exception {
        long id = addContact("Ann Lee", "5551234");
        // findContactId returns the aggregate contact id as text. Both lookups return an empty
        // string for a number that no contact holds.
        assertEquals(Long.toString(id), Call.findContactId("5551234"));
        assertEquals("Ann Lee", Call.getContactName("5551234", false));
        assertEquals("", Call.findContactId("999"));
        assertEquals("", Call.getContactName("999", true));
    }

    @Test
    public void videoCallClosesTheOpenCallScreenAndOpensAVideoCall() {
        TabAct tab = Robolectric.buildActivity(TabAct.class).setup().get();
        Call open = open(callIntent("555"));
        // startVideoCall starts the video Call at once but finishes the open screen only through a
        // post to the main thread, which is why it is not finishing until the looper idles.
        tab.startVideoCall("777");
        Intent video = next();
        assertFalse(open.isFinishing());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.isFinishing());
        assertEquals(Call.class.getName(), video.getComponent().getClassName());
        assertEquals("true", video.getStringExtra("isvideocall"));

        Call call = open(video);
        // The replaced call is logged with its number 555, the new screen sends a video call
        // request and shows the video-calling status, and no further activity is started.
        assertEquals("555", PhoneService.callLogList.get(0).get(1));
        assertEquals("call 777 true", lastRequest());
        assertEquals(call.getString(R.string.callscreen_video_calling), text(call, R.id.call_status));
        assertNull(next());
    }
}
