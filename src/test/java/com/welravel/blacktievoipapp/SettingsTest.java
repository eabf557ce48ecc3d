/*
 * Drives the Settings list activity and the dialogs it opens, checking that each edit lands in the
 * stored setting read back through AppLog, in the static AppSettings fields and in the row text.
 * Rows are read from the ListAdapter as "title=value" maps. Tapping a row by its index in
 * Settings.KEYS opens an AlertDialog whose first child is the EditText, and button clicks reach
 * the activity only after the main looper is idled. Other tests cover the codec checkbox dialog
 * and its code list, the four log rows and the log dialog, the permission requests raised by
 * turning on recording, video or bluetooth at each SDK level, and the account-only view opened
 * from TabAct.
 */
package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.gui.AppLog;
import settings.AppSettings;

public class SettingsTest extends AppTestBase {
    /**
     * Ordered so that clicking every box in turn yields codes 1 to 6 and then 10 to 13, the exact
     * string the codec test expects to be stored.
     */
    private static final int[] CODEC_BOXES = {R.id.settings_codec_pcmu, R.id.settings_codec_pcma,
            R.id.settings_codec_gsm, R.id.settings_codec_ilbc, R.id.settings_codec_speex,
            R.id.settings_codec_speexwb, R.id.settings_codec_opus, R.id.settings_codec_opuswb,
            R.id.settings_codec_opusuwb, R.id.settings_codec_opusswb};

    private static Settings open(Intent intent) {
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    /** The list's rows as "title=value". */
    private static List<String> rows(Settings s) {
        ListAdapter adapter = s.getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a map with "title" and "value" keys, and a missing key prints
            // as "null".
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            out.add(row.get("title") + "=" + row.get("value"));
        }
        return out;
    }

    private static AlertDialog tapRow(Settings s, String key) {
        // The row position is the key's index in Settings.KEYS, so the list order must follow that
        // array; an unknown key yields position -1.
        s.getListView().performItemClick(null, Arrays.asList(Settings.KEYS).indexOf(key), 0);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText input(AlertDialog dialog) {
        // The dialog's custom view holds the EditText as child 0; a dialog with another layout
        // would fail this cast.
        return (EditText) ((ViewGroup) Shadows.shadowOf(dialog).getView()).getChildAt(0);
    }

    /**
     * Opens the key's row, replaces the input and presses OK, idling so that the save has run
     * before this returns.
     */
    private static void edit(Settings s, String key, String value) {
        AlertDialog dialog = tapRow(s, key);
        input(dialog).setText(value);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static String stored(String key) {
        return AppLog.getInstance().getSetting(key, false);
    }

    private static void assertLogRows(Settings s, int... visibility) {
        int[] ids = {R.id.settings_log_row1, R.id.settings_log_row2, R.id.settings_log_row3, R.id.settings_log_row4};
        for (int i = 0; i < ids.length; i++) {
            // The row number is in the message so that a failure names the row, and visibility
            // must hold at least four values.
            assertEquals("log row " + (i + 1), visibility[i], s.findViewById(ids[i]).getVisibility());
        }
    }

    private static AlertDialog openLogDialog(Settings s, int rowId) {
        s.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listShowsValuesAndDoneSavesWhatTheAppReads() {
        setting("username", "alice");
        setting("password", "secret");
        // keypadfeedback is stored as "2" and shown as the plain value.
        setting("keypadfeedback", "2");
        setting("contactsyncurl", "ftp://127.0.0.1:2121");
        Settings s = open(new Intent());
        List<String> rows = rows(s);
        assertTrue(rows.contains(s.getString(R.string.stg_contactsyncurl) + "=ftp://127.0.0.1:2121"));
        assertTrue(rows.contains(s.getString(R.string.stg_username) + "=alice"));
        // The password row shows asterisks, not the stored text.
        assertTrue(rows.contains(s.getString(R.string.stg_password) + "=******"));
        assertTrue(rows.contains(s.getString(R.string.stg_keypadfeedback) + "=2"));

        EditText in = input(tapRow(s, "username"));
        assertEquals("alice", in.getText().toString());
        // The spaces around " bob " are trimmed, and the IME DONE action commits like OK; after
        // idling, the value is in storage, AppSettings.username, AppLog's account and the row.
        in.setText(" bob ");
        in.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("bob", stored("username"));
        assertEquals("bob", AppSettings.username);
        assertEquals("bob", AppLog.getInstance().getAccount());
        assertTrue(rows(s).contains(s.getString(R.string.stg_username) + "=bob"));
    }

    @Test
    public void enterKeyDownPressesOkWhileKeyUpAndCancelKeepTheOldValue() {
        setting("accessnumber", "111");
        Settings s = open(new Intent());
        AlertDialog dialog = tapRow(s, "accessnumber");
        EditText in = input(dialog);
        in.setText("222");
        // A key-up Enter leaves "111" stored, and only the key-down press commits "222".
        in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("111", stored("accessnumber"));
        in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("222", stored("accessnumber"));

        dialog = tapRow(s, "accessnumber");
        input(dialog).setText("333");
        // Cancel after typing "333" keeps "222", both stored and in AppSettings.accessNumber.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("222", stored("accessnumber"));
        assertEquals("222", AppSettings.accessNumber);
    }

    @Test
    public void eachCodecBoxAddsItsCodeAndOkStoresThem() {
        Settings s = open(new Intent());
        String codecsTitle = s.getString(R.string.stg_codecs);
        // With nothing stored, the codecs row shows the automatic label and the auto box starts
        // checked.
        assertTrue(rows(s).contains(codecsTitle + "=" + s.getString(R.string.stg_codec_auto)));
        AlertDialog dialog = tapRow(s, "codecs");
        View view = Shadows.shadowOf(dialog).getView();
        CheckBox auto = view.findViewById(R.id.settings_codec_auto);
        assertTrue(auto.isChecked());
        for (int id : CODEC_BOXES) {
            view.findViewById(id).performClick();
        }
        // Checking any specific codec clears the auto box.
        assertFalse(auto.isChecked());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Codes are joined in box order with commas and no spaces.
        assertEquals("1,2,3,4,5,6,10,11,12,13", stored("codecs"));
        assertTrue(rows(s).contains(codecsTitle + "=1,2,3,4,5,6,10,11,12,13"));
    }

    @Test
    public void uncheckingRemovesACodeAndAutomaticStandsForMinusOne() {
        setting("codecs", "3,10");
        Settings s = open(new Intent());
        AlertDialog dialog = tapRow(s, "codecs");
        View view = Shadows.shadowOf(dialog).getView();
        CheckBox auto = view.findViewById(R.id.settings_codec_auto);
        CheckBox gsm = view.findViewById(R.id.settings_codec_gsm);
        CheckBox opus = view.findViewById(R.id.settings_codec_opus);
        // A stored "3,10" checks gsm and opus and leaves auto off.
        assertTrue(gsm.isChecked() && opus.isChecked() && !auto.isChecked());
        gsm.performClick();
        // s.codes changes on each click, before OK, so dropping gsm leaves "10".
        assertEquals("10", Settings.joinCodes(s.codes));
        // Checking auto unchecks every codec and sets the list to the single code -1.
        auto.performClick();
        assertFalse(opus.isChecked());
        assertEquals("-1", Settings.joinCodes(s.codes));
        // Ticking pcma afterwards replaces -1 with 2 and clears auto.
        view.findViewById(R.id.settings_codec_pcma).performClick();
        assertFalse(auto.isChecked());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", stored("codecs"));

        dialog = tapRow(s, "codecs");
        // Unchecking the last codec leaves none, which is stored as "-1" and shown with the
        // automatic label.
        Shadows.shadowOf(dialog).getView().findViewById(R.id.settings_codec_pcma).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("-1", stored("codecs"));
        assertTrue(rows(s).contains(s.getString(R.string.stg_codecs) + "=" + s.getString(R.string.stg_codec_auto)));
    }

    @Test
    public void logDialogEnablesAndRowFourDisablesLogging() {
        setting("loglevel", "3");
        Settings s = open(new Intent());
        // With "log" unset and loglevel "3", only row 1 shows.
        assertLogRows(s, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        AlertDialog dialog = openLogDialog(s, R.id.settings_log_row1);
        // Enable closes the dialog and raises the level to 5, storing log "true" and loglevel "5";
        // rows 2 to 4 then replace row 1.
        dialog.findViewById(R.id.settings_log_enable).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(5, AppLog.logLevel);
        assertEquals("true", stored("log"));
        assertEquals("5", stored("loglevel"));
        assertLogRows(s, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);

        // Row 4 turns logging off without a dialog, dropping the level to 1 and bringing back the
        // single row.
        s.findViewById(R.id.settings_log_row4).performClick();
        assertEquals(1, AppLog.logLevel);
        assertEquals("false", stored("log"));
        assertEquals("1", stored("loglevel"));
        assertLogRows(s, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }

    @Test
    public void enableKeepsAHigherLevelAndRefreshesTheLevelRowOnceTheServiceRuns() {
        setting("log", "true");
        setting("loglevel", "7");
        Settings s = open(new Intent());
        assertLogRows(s, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        TextView level = s.findViewById(R.id.settings_log_level);
        // Before the service runs, the level row reads "3" even though "7" is stored.
        assertEquals(s.getString(R.string.stg_log_level, "3"), level.getText().toString());
        // With serviceStarted set, enabling keeps the stored 7 instead of lowering it to 5, and
        // the level row refreshes to show it.
        PhoneService.serviceStarted = true;
        openLogDialog(s, R.id.settings_log_row2).findViewById(R.id.settings_log_enable).performClick();
        assertEquals(7, AppLog.logLevel);
        assertEquals(s.getString(R.string.stg_log_level, "7"), level.getText().toString());
        // Disable in the same dialog drops the row to level 1 and leaves only row 1 visible.
        openLogDialog(s, R.id.settings_log_row2).findViewById(R.id.settings_log_disable).performClick();
        assertEquals(s.getString(R.string.stg_log_level, "1"), level.getText().toString());
        assertLogRows(s, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }

    @Test
    public void logViewerOpensFromTheLogDialogNewestFirst() throws Exception {
        Settings s = open(new Intent());
        openLogDialog(s, R.id.settings_log_row1).findViewById(R.id.settings_log_view).performClick();
        Intent next = Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals(LogViewer.class.getName(), next.getComponent().getClassName());
        // The sleep puts time between the two lines, and the viewer must list every line in
        // reverse string order with the newer one above the older.
        AppLog.getInstance().log(1, "older line");
        Thread.sleep(5);
        AppLog.getInstance().log(1, "newer line");
        ListAdapter adapter = Robolectric.buildActivity(LogViewer.class, next).setup().get().getListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i).toString());
        }
        List<String> newestFirst = new ArrayList<>(shown);
        Collections.sort(newestFirst, Collections.reverseOrder());
        assertEquals(newestFirst, shown);
        // Both indexes stay -1 if a line is missing, so the final check also proves that both
        // lines are shown.
        int newer = -1, older = -1;
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).endsWith(" newer line")) newer = i;
            if (shown.get(i).endsWith(" older line")) older = i;
        }
        assertTrue(newer >= 0 && newer < older);
    }

    @Test
    public void turningOnRecordingVideoAndBluetoothAsksTheirPermissions() {
        // Level 5 is set in both storage and AppLog.logLevel before the activity opens, so the
        // later log-text check runs at that level.
        setting("loglevel", "5");
        AppLog.logLevel = 5;
        Settings s = open(new Intent());
        // Each turn-on through the row dialog asks for its own permissions: callrecord uses code
        // 16 and includes READ_MEDIA_AUDIO, video uses 190 with CAMERA, and bluetooth uses 17
        // starting with BLUETOOTH_CONNECT.
        edit(s, "callrecord", "true");
        PermissionsRequest request = Shadows.shadowOf(s).getLastRequestedPermission();
        assertEquals(16, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.READ_MEDIA_AUDIO"));
        edit(s, "video", "true");
        request = Shadows.shadowOf(s).getLastRequestedPermission();
        assertEquals(190, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.CAMERA"));
        edit(s, "bluetooth", "true");
        request = Shadows.shadowOf(s).getLastRequestedPermission();
        assertEquals(17, request.requestCode);
        assertEquals("android.permission.BLUETOOTH_CONNECT", request.requestedPermissions[0]);

        // A granted result for code 17 writes the "EVENT, bluetooth permission granted" line to
        // the log.
        s.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppLog.getInstance().getLogText().contains("EVENT, bluetooth permission granted"));
    }

    @Test
    public void permissionTasksFollowTheSdkLevelAndOnlyATurnOnAsks() {
        Settings s = open(new Intent());
        // SDK_INT is changed through reflection and restored in finally, because it is a static
        // field shared with later tests.
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
            // saveSetting is called directly, without the dialog; at SDK 32 call recording asks
            // for READ_EXTERNAL_STORAGE first, and video asks for the camera plus both storage
            // permissions, in that order.
            s.saveSetting("callrecord", "true");
            PermissionsRequest request = Shadows.shadowOf(s).getLastRequestedPermission();
            assertEquals(16, request.requestCode);
            assertEquals("android.permission.READ_EXTERNAL_STORAGE", request.requestedPermissions[0]);
            s.saveSetting("video", "true");
            request = Shadows.shadowOf(s).getLastRequestedPermission();
            assertEquals(Arrays.asList("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"), Arrays.asList(request.requestedPermissions));
            s.saveSetting("bluetooth", "true");
            assertEquals(17, Shadows.shadowOf(s).getLastRequestedPermission().requestCode);

            // Saving callrecord as true again, turning bluetooth off, and then at SDK 30 turning
            // bluetooth and presence on must leave code 17 as the latest request.
            s.saveSetting("callrecord", "true");
            s.saveSetting("bluetooth", "false");
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
            s.saveSetting("bluetooth", "true");
            s.saveSetting("presence", "true");
            assertEquals(17, Shadows.shadowOf(s).getLastRequestedPermission().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void onlyAGrantedCode17RunsTheBluetoothEvent() {
        setting("loglevel", "5");
        AppLog.logLevel = 5;
        Settings s = open(new Intent());
        String[] asked = {"android.permission.BLUETOOTH_CONNECT"};
        // A denial, a granted code 16 and an empty result array for 17 all come before the count
        // is taken, and the final granted 17 must add exactly one line.
        s.onRequestPermissionsResult(17, asked, new int[]{PackageManager.PERMISSION_DENIED});
        s.onRequestPermissionsResult(16, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        s.onRequestPermissionsResult(17, asked, new int[0]);
        int before = countGranted();
        s.onRequestPermissionsResult(17, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(before + 1, countGranted());
    }

    /**
     * Counts whole log lines that end with the event text, so the test compares counts before and
     * after and does not depend on older lines.
     */
    private static int countGranted() {
        int n = 0;
        for (String line : AppLog.getInstance().getLogLines()) {
            if (line.endsWith("EVENT, bluetooth permission granted")) n++;
        }
        return n;
    }

    @Test
    public void headerClickAndMyProfileOpenSettingsWithTheAccountRowsOnly() {
        setting("username", "alice");
        TabAct tab = Robolectric.buildActivity(TabAct.class).setup().get();
        // getNextStartedActivity removes the Intent it returns, so the loop runs until the queue
        // is empty and the next read yields the logo click's Intent.
        while (Shadows.shadowOf(tab).getNextStartedActivity() != null) {
            // drop what the start opened
        }
        tab.findViewById(R.id.tabact_logo).performClick();
        Intent header = Shadows.shadowOf(tab).getNextStartedActivity();
        // The profile listener is called with a dialog built on the tab, and the Intent it starts
        // carries settings_my_profile.
        new OpenProfileClickListener().onClick(new AlertDialog.Builder(tab).create(), 0);
        Intent profile = Shadows.shadowOf(tab).getNextStartedActivity();
        assertTrue(profile.hasExtra("settings_my_profile"));

        // Opened with the header Intent, Settings lists only username, password and account name,
        // in that order, shows the unset password as an empty value and hides the log rows.
        Settings s = open(header);
        assertEquals(Arrays.asList(s.getString(R.string.stg_username) + "=alice",
                s.getString(R.string.stg_password) + "=", s.getString(R.string.stg_accountname) + "="), rows(s));
        assertEquals(View.GONE, s.findViewById(R.id.settings_log_rows).getVisibility());
        // Opening that Settings started nothing further from the tab.
        assertNull(Shadows.shadowOf(tab).getNextStartedActivity());
    }
}
