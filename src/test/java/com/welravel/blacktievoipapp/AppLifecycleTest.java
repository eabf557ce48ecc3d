/*
 * Tests TabAct's options-menu dialogs (exit, rate, problem report), its header taps, presence
 * start-up, the PhoneService restart after destruction and memory trimming, all under Robolectric
 * on the main looper. Each test calls startApp, which stores settings through AppLog and creates
 * PhoneService before TabAct, so the activity finds a running service. Dialogs are fetched as the
 * latest AlertDialog and driven by finding buttons by their label. Results are read back from
 * AppLog settings, static flags on Globals and PhoneService, started intents and the main message
 * queue. AppTestBase resets that shared static state before each test, and neverExit clears
 * exitPending after it.
 */
package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import app.gui.AppLog;
import config.Globals;

/** Exit, rate and problem report dialogs, the header, presence start, service restart and trim memory. */
public class AppLifecycleTest extends AppTestBase {

    /**
     * Runs after every test so that a pending exit left by an exit path cannot reach the next
     * test, even one that skips the base class reset.
     */
    @After
    public void neverExit() {
        PhoneService.exitPending = false;
    }

    /**
     * With registered true, user "100" with password "pw" is stored. With false, both are empty,
     * and the exit test relies on that to reach its unregistered path. The service is always
     * created before the activity is built.
     */
    private static TabAct startApp(boolean registered) {
        setting("inetcheckhost", "127.0.0.1");
        setting("username", registered ? "100" : "");
        setting("password", registered ? "pw" : "");
        startService();
        return Robolectric.buildActivity(TabAct.class).setup().get();
    }

    /** Opens a TabAct menu item and returns the dialog it shows. */
    private static AlertDialog menu(TabAct tab, int item) {
        // clickMenuItem fires the item by id. The returned dialog is whichever AlertDialog was
        // shown last, so an item that shows no dialog would hand back an earlier one or null.
        Shadows.shadowOf(tab).clickMenuItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int textId) {
        // The label is resolved from the dialog's own context so it matches the text the dialog
        // shows. If no button carries that text, find returns null and performClick throws
        // NullPointerException.
        find(dialog.getWindow().getDecorView(), dialog.getContext().getString(textId)).performClick();
    }

    /**
     * Depth-first search that tests the view itself, then recurses into children in order and
     * returns the first match. If two buttons share a label, the one earliest in the tree wins;
     * the result is null when none matches.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /** The first message on the main queue whose callback is a type. */
    private static Message posted(Class<?> type) throws Exception {
        // Reads MessageQueue's private linked list by reflection: mMessages is the head, and each
        // Message's next field points to the one due after it. Walking the list finds a posted
        // Runnable without running the looper, so a delayed task stays queued and its getWhen can
        // still be checked.
        Field next = Message.class.getDeclaredField("next");
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        next.setAccessible(true);
        head.setAccessible(true);
        Message m = (Message) head.get(Looper.getMainLooper().getQueue());
        while (m != null && !type.isInstance(m.getCallback())) m = (Message) next.get(m);
        return m;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void exitNotifyMeWhileRegisteredSendsTheAppToTheBack() {
        TabAct tab = startApp(true);
        // Item 15 is the menu entry whose dialog carries the exit button and the notify and
        // unregister radios. Choosing notify while registered stores "true" and only moves the
        // task back.
        AlertDialog dialog = menu(tab, 15);
        dialog.findViewById(R.id.radio_notify).performClick();
        click(dialog, R.string.applog_exit_button);

        assertEquals("true", AppLog.getInstance().getSetting("exitnotify", true));
        assertTrue(Shadows.shadowOf(tab).isTaskMovedToBack());
        assertFalse(dialog.isShowing());
        assertFalse(Globals.exitRequested);
        assertTrue(PhoneService.isRegistered());
    }

    @Test
    public void unregisterAndExitLeavesTheApp() throws Exception {
        TabAct tab = startApp(true);
        PhoneService service = PhoneService.instance;
        AlertDialog dialog = menu(tab, 15);
        dialog.findViewById(R.id.radio_unregexit).performClick();
        // Robolectric's SystemClock moves only when the looper is idled, so the time read just
        // before the click lets the delay be compared exactly: getWhen minus clicked must come to
        // 3000.
        long clicked = SystemClock.uptimeMillis();
        click(dialog, R.string.applog_exit_button);

        assertEquals("false", AppLog.getInstance().getSetting("exitnotify", true));
        assertTrue(Globals.exitRequested);
        // The service's SipStack keeps every request it was given as a string, so the unregister
        // sent by the exit path can be matched by its text.
        assertTrue(service.sipStack.requests.contains("unregister 0 "));
        assertFalse(dialog.isShowing());
        Intent exiter = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Exiter.class.getName(), exiter.getComponent().getClassName());
        // Masks the intent's flags down to the new-task and clear-task bits, so any other flags on
        // the intent don't affect the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                exiter.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Building Exiter through setup runs create, start and resume; the activity must already
        // be finishing by the end of that.
        assertTrue(Robolectric.buildActivity(Exiter.class, exiter).setup().get().isFinishing());
        // handleExit: the service stops itself and ExitAppTask is posted for 3 s later.
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        assertTrue(PhoneService.exitPending);
        Message task = posted(ExitAppTask.class);
        assertNotNull(task);
        assertEquals(3000, task.getWhen() - clicked);
    }

    @Test
    public void exitWithNotifyButNotRegisteredStillExitsAndCancelOnlyCloses() throws Exception {
        // Not registered: Cancel closes the dialog without writing exitnotify, which stays empty,
        // and without posting ExitAppTask. Choosing notify afterwards stores "false" and takes the
        // full exit path instead of moving the task back.
        TabAct tab = startApp(false);
        AlertDialog dialog = menu(tab, 15);
        click(dialog, R.string.btn_cancel);
        assertFalse(dialog.isShowing());
        assertEquals("", AppLog.getInstance().getSetting("exitnotify", true));
        assertFalse(Globals.exitRequested);
        assertNull(posted(ExitAppTask.class));

        dialog = menu(tab, 15);
        dialog.findViewById(R.id.radio_notify).performClick();
        click(dialog, R.string.applog_exit_button);
        assertEquals("false", AppLog.getInstance().getSetting("exitnotify", true));
        assertTrue(Globals.exitRequested);
        assertFalse(Shadows.shadowOf(tab).isTaskMovedToBack());
        assertNotNull(posted(ExitAppTask.class));
    }

    @Test
    public void rateOkStoresWasratedAndRemindLaterStoresNow() {
        TabAct tab = startApp(false);
        // Item 13 opens the rate dialog. The OK button writes a fixed wasrated value, and the
        // remind-later button writes the current time.
        AlertDialog dialog = menu(tab, 13);
        click(dialog, R.string.applog_rate_ok);
        assertFalse(dialog.isShowing());
        assertEquals("999999", AppLog.getInstance().getSetting("wasrated", true));

        dialog = menu(tab, 13);
        // The stored time must fall between a reading taken before the click and one taken after
        // it, both from AppLog.now, so the check holds whatever clock AppLog uses.
        long before = AppLog.now();
        click(dialog, R.string.applog_rate_later);
        assertFalse(dialog.isShowing());
        long stored = Long.parseLong(AppLog.getInstance().getSetting("lastratedate", true));
        assertTrue(stored >= before && stored <= AppLog.now());
    }

    @Test
    public void rateCancelAndBackOnlyCloseOtherKeysKeepIt() {
        TabAct tab = startApp(false);
        AlertDialog dialog = menu(tab, 13);
        click(dialog, R.string.btn_cancel);
        assertFalse(dialog.isShowing());

        dialog = menu(tab, 13);
        // A key other than back leaves the dialog open, while back dismisses it. Neither key
        // writes wasrated or lastratedate, which stay empty.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertEquals("", AppLog.getInstance().getSetting("wasrated", true));
        assertEquals("", AppLog.getInstance().getSetting("lastratedate", true));
    }

    @Test
    public void problemReportStoresEmailAndSendsReportWithLog() {
        TabAct tab = startApp(true);
        setting("supportemail", "support@example.org");
        // Drops the activities started during startup, so the next started activity read below is
        // the report's send intent.
        Shadows.shadowOf(app()).clearNextStartedActivities();
        AlertDialog dialog = menu(tab, 14);
        // Child 0 is the email field and child 1 the message field. The surrounding spaces check
        // trimming: "  it broke " must become the report line "Problem report: it broke" followed
        // by a newline.
        ViewGroup fields = fields(dialog);
        ((EditText) fields.getChildAt(0)).setText(" me@home.net ");
        ((EditText) fields.getChildAt(1)).setText("  it broke ");
        send(dialog);

        assertEquals("me@home.net", AppLog.getInstance().getSetting("email", true));
        Intent send = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Problem report: it broke\n"));
        // The report text carries the app log, which holds the "phoneservice onCreate" line
        // written when startApp created the service.
        assertTrue(text.contains("phoneservice onCreate"));
    }

    private static void send(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive click posted, so the stored setting
        // and the started intent are visible when send returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The problem report's email and message fields. */
    private static ViewGroup fields(AlertDialog dialog) {
        // The custom view can be nested inside layouts, so this descends through first children
        // until it reaches the group whose first child is an EditText. Each first child passed on
        // the way must be a ViewGroup.
        ViewGroup group = dialog.findViewById(android.R.id.custom);
        while (!(group.getChildAt(0) instanceof EditText)) group = (ViewGroup) group.getChildAt(0);
        return group;
    }

    @Test
    public void problemReportKeepsOnlyValidVisibleEmails() {
        TabAct tab = startApp(false);
        // Each of these addresses is rejected, leaving email unset. The address is passed as the
        // assertion message, so a failure names the one that was accepted.
        for (String bad : new String[]{"a@b.c", "me@homenet", "me.home.net"}) {
            AlertDialog dialog = menu(tab, 14);
            ViewGroup fields = fields(dialog);
            ((EditText) fields.getChildAt(0)).setText(bad);
            send(dialog);
            assertEquals(bad, "", AppLog.getInstance().getSetting("email", true));
        }
        // Once an email is stored, the email field is hidden. Text typed into it anyway is
        // ignored, and the stored value is kept.
        setting("email", "old@home.net");
        AlertDialog dialog = menu(tab, 14);
        EditText email = (EditText) fields(dialog).getChildAt(0);
        assertEquals(View.GONE, email.getVisibility());
        email.setText("new@home.net");
        send(dialog);
        assertEquals("old@home.net", AppLog.getInstance().getSetting("email", true));
    }

    @Test
    public void headerTapsOpenSettingsAndStatusBarHeightIsStored() {
        TabAct tab = startApp(false);
        Shadows.shadowOf(app()).clearNextStartedActivities();
        // The logo and the custom header area both open Settings. One started activity is read
        // back after each tap.
        tab.findViewById(R.id.tabact_logo).performClick();
        assertEquals(Settings.class.getName(), Shadows.shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        tab.findViewById(R.id.tabact_custom).performClick();
        assertEquals(Settings.class.getName(), Shadows.shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // settle gives the work that stores statusbarheight time to finish. The expected value is
        // the platform's status_bar_height dimension, read the same way.
        settle();
        int id = tab.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(Integer.toString(tab.getResources().getDimensionPixelSize(id)),
                AppLog.getInstance().getSetting("statusbarheight", true));
    }

    @Test
    public void presenceStartsAfterServiceStart() {
        setting("presence", "true");
        startApp(true);
        // Advancing the looper 2000 ms runs the delayed start. With the presence setting on, user
        // "100" then holds the presence value "5".
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("5", PhoneService.presence.get("100"));
    }

    @Test
    public void presenceOffStartsNothingButHandleCommandStartsIt() {
        TabAct tab = startApp(true);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(PhoneService.presence.get("100"));
        // handleCommand ignores commands it does not know. "StartPresence" starts presence even
        // though the setting is off, and it does so without any idling.
        tab.handleCommand("", "Other");
        assertNull(PhoneService.presence.get("100"));
        tab.handleCommand("", "StartPresence");
        assertEquals("5", PhoneService.presence.get("100"));
    }

    @Test
    public void destroyedServiceIsStartedAgainUnlessExitWasRequested() {
        // Destroying a created service broadcasts an explicit intent to RestartPhoneService, and
        // idling lets that receiver start PhoneService again. Once exitRequested is set, destroy
        // sends no broadcast at all.
        ServiceController<PhoneService> controller = Robolectric.buildService(PhoneService.class).create();
        controller.destroy();
        Intent broadcast = Shadows.shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(RestartPhoneService.class.getName(), broadcast.getComponent().getClassName());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneService.class.getName(), Shadows.shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Shadows.shadowOf(app()).clearBroadcastIntents();
        Globals.exitRequested = true;
        Robolectric.buildService(PhoneService.class).create().destroy();
        assertTrue(Shadows.shadowOf(app()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void trimMemoryOfNativeCallAndChatInboxDropsPhotoCacheFromModerate() {
        startService();
        NativeCall nativeCall = Robolectric.buildActivity(NativeCall.class).setup().get();
        ChatInboxList inbox = Robolectric.buildActivity(ChatInboxList.class).setup().get();

        // The cache is null after the reset, so each check plants an empty map first.
        // TRIM_MEMORY_RUNNING_LOW ranks below TRIM_MEMORY_MODERATE and keeps the cache, while
        // MODERATE and COMPLETE both drop it, in NativeCall and in ChatInboxList alike.
        AppLog.photoLookupCache = new HashMap<>();
        nativeCall.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNotNull(AppLog.photoLookupCache);
        nativeCall.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertNull(AppLog.photoLookupCache);

        AppLog.photoLookupCache = new HashMap<>();
        inbox.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(AppLog.photoLookupCache);
    }
}
