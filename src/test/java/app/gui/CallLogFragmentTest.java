/*
 * Robolectric tests of the call log tab in TabAct. Most tests store rows for account 100 with
 * AppLog.saveCallLogs and start PhoneService, which loads them into callLogList. They then open
 * the tab and read the ListView that CallLogFragment.instance shows. As the assertions use them, a
 * row holds name, number, timestamp, type code, duration, recording path and account. The tests
 * cover how rows are drawn, the history filter and number selection, the menu dialogs, long-press
 * actions, recording playback and the newest-first order of loadCallLogs.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welravel.blacktievoipapp.AddEditContact;
import com.welravel.blacktievoipapp.AppTestBase;
import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.CallLogDetails;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.TabAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs on a fixed 411 by 891 dp screen, so list layout does not depend on the default device size.
 */
@Config(qualifiers = "w411dp-h891dp")
public class CallLogFragmentTest extends AppTestBase {

    private TabAct activity;

    /**
     * Returns a mutable copy, because the code under test changes rows in place, as the missed
     * row's type becoming 3 shows.
     */
    private static List<String> row(String... fields) {
        return new ArrayList<>(Arrays.asList(fields));
    }

    /** Stores the account's log (as earlier calls left it) and starts the service, which loads it. */
    private void storeAndStart(List<String>... rows) {
        setting("username", "100");
        setting("password", "pw");
        AppLog.saveCallLogs("100", Arrays.asList(rows));
        startService();
    }

    /**
     * Builds a new TabAct and switches to the call log tab; the tab switch must set
     * CallLogFragment.instance before list() is read.
     */
    private void showLog() {
        activity = Robolectric.buildActivity(TabAct.class).setup().get();
        activity.findViewById(R.id.tabact_tab_calllog).performClick();
        settle();
    }

    private void openLog(List<String>... rows) {
        storeAndStart(rows);
        showLog();
    }

    private ListView list() {
        return CallLogFragment.instance.getListView();
    }

    /**
     * Reads a laid-out child view, so position counts visible rows from the top of the list, not
     * adapter positions.
     */
    private String text(int position, int id) {
        return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the shown drawable was created from, so icons can be compared with
     * R.drawable ids.
     */
    private int image(int position, int id) {
        ImageView view = (ImageView) list().getChildAt(position).findViewById(id);
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the adapter rather than child views, so rows outside the screen count too. Each item
     * is a map with a number entry.
     */
    private List<String> shownNumbers() {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            numbers.add((String) ((java.util.Map<?, ?>) list().getAdapter().getItem(i)).get("number"));
        }
        return numbers;
    }

    /** TabAct's menu item (6 call-log filter, 7 clear) and the dialog it shows. */
    private AlertDialog menuDialog(int menuId) {
        Shadows.shadowOf(activity).clickMenuItem(menuId);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void showsStoredRowsAndTheCallScreensRowsWithAccountAndMissedHighlight() {
        // With log on the account column is filled; tapOpensCallLogDetails shows it is empty
        // otherwise.
        setting("log", "true");
        // Timestamp 3000 puts Ann above the 777 row. Type 2 without a duration is a missed call,
        // and type 1 with 01:05 is an incoming one.
        storeAndStart(row("Ann", "555", "3000", "2", "", "", "100"), row("", "777", "2000", "1", "01:05", "", "100"));
        // Releasing the slider at 90, past the 70 threshold, makes the Call screen log its call to
        // 888, which shows above the stored rows.
        Call call = Robolectric.buildActivity(Call.class, new Intent().putExtra("number", "888")).setup().get();
        call.slideButton.setProgress(90);
        call.slideButton.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        showLog();

        assertEquals("888", text(0, R.id.number));
        assertTrue(text(0, R.id.duration).startsWith("Duration: 00:"));
        assertEquals("Ann", text(1, R.id.name));
        assertEquals(AppLog.formatDate(3000), text(1, R.id.date));
        assertEquals(R.drawable.icon_call_missed, image(1, R.id.call_type));
        assertEquals("100", text(1, R.id.account_name));
        // Ann's row is a missed call not yet seen, so it carries the highlight background.
        assertEquals(0x30ff7500, ((ColorDrawable) list().getChildAt(1).getBackground()).getColor());
        // the highlighted row, recycled for another call, drops the highlight
        assertNull(list().getAdapter().getView(2, list().getChildAt(1), list()).getBackground());
        assertEquals("Duration: 01:05", text(2, R.id.duration));
        assertEquals(R.drawable.icon_call_incoming, image(2, R.id.call_type));
        // Shown once, the missed row is marked seen: the next display has no highlight.
        CallLogFragment.instance.refreshList();
        settle();
        // callLogList index 1 is Ann's row; its type code went from 2 to 3, which is drawn without
        // the highlight.
        assertEquals("3", PhoneService.callLogList.get(1).get(3));
        assertNull(list().getChildAt(1).getBackground());
    }

    @Test
    public void emptyLogShowsNoCallLog() {
        // With no stored rows the empty view shows its text and the adapter has no items.
        openLog();
        assertEquals("No calls yet", ((TextView) activity.findViewById(R.id.call_log_empty)).getText().toString());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void filterDialogStoresHistoryfilterAndTheListFollows() {
        openLog(row("", "500", "3", "0", "00:10", "", "100"), row("", "501", "2", "1", "00:10", "", "100"),
                row("", "502", "1", "2", "", "", "100"));
        // Menu item 6 opens the filter list. Choosing item 1 stores historyfilter 1 and narrows
        // the list to the type 2 row, 502.
        AlertDialog dialog = menuDialog(6);
        Shadows.shadowOf(dialog).clickOnItem(1);
        assertEquals("1", AppLog.getInstance().getSetting("historyfilter", false));
        assertEquals(Arrays.asList("502"), shownNumbers());
    }

    @Test
    public void filterCodesKeepTheirCallTypes() {
        openLog(row("", "500", "4", "0", "00:10", "", "100"), row("", "501", "3", "1", "00:10", "", "100"),
                row("", "502", "2", "2", "", "", "100"), row("", "503", "1", "3", "", "", "100"));
        // One number per type code 0 to 3. Filter 1 shows the missed types 2 and 3, 2 shows
        // incoming type 1, 3 shows outgoing type 0, and 0 and 4 show everything.
        String[][] expected = {{"500", "501", "502", "503"}, {"502", "503"}, {"501"}, {"500"}, {"500", "501", "502", "503"}};
        for (int filter = 0; filter < expected.length; filter++) {
            setting("historyfilter", Integer.toString(filter));
            CallLogFragment.instance.refreshList();
            assertEquals("filter " + filter, Arrays.asList(expected[filter]), shownNumbers());
        }
    }

    @Test
    public void callLogSelectionNarrowsToItsNumbers() {
        openLog(row("", "500", "3", "0", "00:10", "", "100"), row("", "501", "2", "1", "00:10", "", "100"),
                row("", "502", "1", "1", "00:10", "", "100"));
        // A comma-separated selection limits the list to those numbers and keeps their log order.
        PhoneService.callLogSelection = "501";
        CallLogFragment.instance.refreshList();
        assertEquals(Arrays.asList("501"), shownNumbers());
        PhoneService.callLogSelection = "500,502";
        CallLogFragment.instance.refreshList();
        assertEquals(Arrays.asList("500", "502"), shownNumbers());
        // Rows and taps stay aligned: the second shown row is 502.
        CallLogFragment.instance.onListItemClick(null, null, 1, 1);
        assertEquals("502", Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("number"));
    }

    @Test
    public void clearAsksThenEmptiesTheAccountsLog() {
        // A row stored for account 200 must survive clearing account 100's log.
        AppLog.saveCallLogs("200", Arrays.asList(row("", "900", "1", "1", "00:10", "", "200")));
        openLog(row("", "500", "3", "0", "00:10", "", "100"));
        // The negative button cancels and leaves the one row. A second dialog's positive button
        // then empties both the list and the stored log of account 100 only.
        menuDialog(7).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, list().getAdapter().getCount());
        menuDialog(7).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("No calls yet", ((TextView) activity.findViewById(R.id.call_log_empty)).getText().toString());
        assertEquals(0, AppLog.loadCallLogs("100").size());
        assertEquals(1, AppLog.loadCallLogs("200").size());
    }

    @Test
    public void tapOpensCallLogDetails() {
        openLog(row("Ann", "555", "3000", "1", "00:10", "", "100"));
        assertEquals("", text(0, R.id.account_name)); // log off: no account column
        // The tap's intent starts CallLogDetails; building that activity from it shows the row's
        // fields, with type 1 shown as Incoming call.
        list().performItemClick(list().getChildAt(0), 0, 0);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CallLogDetails.class.getName(), intent.getComponent().getClassName());
        CallLogDetails details = Robolectric.buildActivity(CallLogDetails.class, intent).setup().get();
        assertEquals("Ann", ((TextView) details.findViewById(R.id.cld_name)).getText().toString());
        assertEquals("Number: 555", ((TextView) details.findViewById(R.id.cld_number)).getText().toString());
        assertEquals("Date: " + AppLog.formatDate(3000), ((TextView) details.findViewById(R.id.cld_date)).getText().toString());
        assertEquals("Type: Incoming call", ((TextView) details.findViewById(R.id.cld_type)).getText().toString());
    }

    /**
     * Calls the long-click listener directly, with the child view and the same value for position
     * and id, and returns the dialog it opened.
     */
    private AlertDialog longPress(int position) {
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(position), position, position);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void longPressEditsAKnownNumberAndSavesAnUnknownOne() throws Exception {
        // A contact with 555 makes the first row known, so its first option edits that contact by
        // id. 777 has no contact, so its row offers to add it with the number prefilled.
        long id = addContact("Ann", "555");
        openLog(row("Ann", "555", "3", "1", "00:10", "", "100"), row("", "777", "2", "1", "00:10", "", "100"));
        AlertDialog known = longPress(0);
        assertEquals("Edit contact", known.getListView().getAdapter().getItem(0).toString());
        Shadows.shadowOf(known).clickOnItem(0);
        Intent edit = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditContact.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("action"));
        assertEquals(Long.toString(id), String.valueOf(edit.getExtras().get("id")));
        AlertDialog unknown = longPress(1);
        assertEquals("Save to contacts", unknown.getListView().getAdapter().getItem(0).toString());
        Shadows.shadowOf(unknown).clickOnItem(0);
        Intent add = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("add", add.getStringExtra("action"));
        assertEquals("777", add.getStringExtra("numbertoadd"));
    }

    @Test
    public void longPressDeleteRemovesTheRowAndStoresTheLog() {
        openLog(row("", "500", "3", "0", "00:10", "", "100"), row("", "501", "2", "1", "00:10", "", "100"));
        // Item 1 of the long-press dialog deletes the row; the remaining row is both shown and
        // written back to the stored log.
        Shadows.shadowOf(longPress(0)).clickOnItem(1);
        assertEquals(Arrays.asList("501"), shownNumbers());
        assertEquals(1, AppLog.loadCallLogs("100").size());
        assertEquals("501", AppLog.loadCallLogs("100").get(0).get(1));
    }

    @Test
    public void recordingPlaysAndASecondTapStopsIt() {
        // The shadow player can only play a path that has media info registered: here a 5000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/rec/call.3gp"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        openLog(row("", "500", "3", "0", "00:05", "/rec/call.3gp", "100"), row("", "501", "2", "0", "00:00", "/rec/b.3gp", "100"));
        // A row with a duration and a recording path gets the play button; the 00:00 row below
        // gets the spacer and the failed icon.
        assertEquals(R.drawable.btn_callrec, image(0, R.id.callrec));
        assertEquals(R.drawable.icon_call_outgoing, image(0, R.id.call_type));
        // A call without duration has no play button and the failed icon.
        assertEquals(R.drawable.spacer, image(1, R.id.callrec));
        assertEquals(R.drawable.icon_call_outgoing_failed, image(1, R.id.call_type));
        View play = list().getChildAt(0).findViewById(R.id.callrec);
        // The first tap starts PhoneService's player on the row's recording; the second tap leaves
        // its mediaPlayer null.
        play.performClick();
        MediaPlayer player = PhoneService.instance.player.mediaPlayer;
        assertNotNull(player);
        assertTrue(player.isPlaying());
        play.performClick();
        assertNull(PhoneService.instance.player.mediaPlayer);
    }

    @Test
    public void loadCallLogsSortsNewestFirst() {
        // c's timestamp is beyond int range and still sorts first, and b's x, which is not a
        // number, sorts last. So the order is not a plain text comparison.
        AppLog.saveCallLogs("100", Arrays.asList(row("", "a", "1000", "0"), row("", "b", "x", "0"),
                row("", "c", "99999999999", "0"), row("", "d", "2000", "0")));
        List<String> order = new ArrayList<>();
        for (List<String> r : AppLog.loadCallLogs("100")) {
            order.add(r.get(1));
        }
        assertEquals(Arrays.asList("c", "d", "a", "b"), order);
    }
}
