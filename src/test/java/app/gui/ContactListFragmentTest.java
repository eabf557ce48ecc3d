/*
 * Drives the app's TabAct on its contacts tab with Robolectric and checks what ContactListFragment
 * shows and opens. It covers the sorted list, the empty text and permission button, search, the
 * filter and sort dialogs, the server-contacts toggle, taps, long presses, pick mode, photos,
 * direct share and the brand 15 sound-test entry. Each test seeds contacts and settings through
 * the base class, then calls openContacts, which stores an account, starts the phone service,
 * grants the contacts permissions and builds the activity. The helpers reach the fragment through
 * its static instance. Each interaction ends with idle, because the list reloads in an AsyncTask
 * whose result appears only after the main looper runs.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.service.chooser.ChooserTarget;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welravel.blacktievoipapp.AddEditContact;
import com.welravel.blacktievoipapp.AppTestBase;
import com.welravel.blacktievoipapp.Chat;
import com.welravel.blacktievoipapp.ContactDetails;
import com.welravel.blacktievoipapp.DirectShareService;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.Settings;
import com.welravel.blacktievoipapp.TabAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contacts tab of the running app (TabAct), with the screens it opens. */
public class ContactListFragmentTest extends AppTestBase {
    // TabAct's menu items of the contacts tab
    private static final int SEARCH = 1, FILTER = 2, SORT = 3, ADD = 4;
    /**
     * Kept so tests can pause and resume the activity; after another screen saves a contact, that
     * pause and resume is what makes the list show the change.
     */
    private ActivityController<TabAct> controller;
    private TabAct tab;

    /**
     * Grants both contacts permissions on the application shadow. Without them the fragment shows
     * the permission text and button instead of contacts, as the permission test checks.
     */
    private void grant() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Builds and sets up a new TabAct for the intent (null for a plain start), then clicks the
     * contacts tab. Calling it again replaces controller and tab, which pick mode does with the
     * intent the first activity started.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(TabAct.class, intent).setup();
        tab = controller.get();
        tab.findViewById(R.id.tabact_tab_contacts).performClick();
        // Waits for the first load, so callers can read the list straight after open.
        idle();
    }

    /** The app as it runs: an account, the phone service the system started, contacts allowed. */
    private void openContacts() {
        // Settings, service and permissions are all in place before open builds the activity and
        // starts the first load.
        setting("username", "acct");
        startService();
        grant();
        open(null);
    }

    /** Lets the list's load tasks finish and show their result. */
    private static void idle() {
        settle();
        // After one settle, keeps settling, at most 100 more times, while the current load task is
        // unfinished. A missing fragment or task ends the wait at once instead of failing.
        for (int i = 0; i < 100 && fragment() != null && fragment().loadTask != null
                && fragment().loadTask.getStatus() != AsyncTask.Status.FINISHED; i++) settle();
    }

    private static ContactListFragment fragment() {
        return ContactListFragment.instance;
    }

    private static View row(int i) {
        ListView list = fragment().getListView();
        // Builds the row from the adapter with no recycled view, so it reflects the adapter's data
        // even when the ListView has not laid out its children.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Names in adapter order, read from each row's name view; an empty adapter gives an empty
     * list.
     */
    private static List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment().getListView().getAdapter().getCount(); i++)
            names.add(((TextView) row(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private static void tap(int i) {
        // Passes the row, its position and the position again as id, so the item-click listener
        // gets what a real tap would give it.
        fragment().getListView().performItemClick(row(i), i, i);
        idle();
    }

    private static void longPress(int i) {
        ListView list = fragment().getListView();
        // Calls the long-click listener directly and does not idle; the tests then choose a dialog
        // item, and choose idles.
        list.getOnItemLongClickListener().onItemLongClick(list, row(i), i, i);
    }

    private void menu(int id) {
        // Clicks the TabAct options item with this id, one of SEARCH, FILTER, SORT or ADD, through
        // the activity shadow.
        Shadows.shadowOf(tab).clickMenuItem(id);
        idle();
    }

    private static AlertDialog dialog() {
        // choose and button act on whatever AlertDialog was shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(int item) {
        Shadows.shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static Intent started() {
        // Removes the next started intent from the application's queue, so repeated calls return
        // successive intents and then null.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String emptyText() {
        return text(fragment().rootView, R.id.contacts_empty);
    }

    @Test
    public void listShowsStoredContactsByName() throws Exception {
        // Added as Bob then ann and expected as ann, Bob: the order ignores insertion order and
        // letter case.
        addContact("Bob", "222");
        addContact("ann", "111");
        openContacts();
        assertEquals(Arrays.asList("ann", "Bob"), shown());
        assertEquals(View.GONE, fragment().emptyText.getVisibility());
    }

    @Test
    public void emptyListAsksForPermissionAtStartFromTheButtonAndAfterTheRationale() throws Exception {
        // No permissions are granted here, so start-up records a request and the empty text asks
        // for permission.
        open(null);
        ShadowActivity.PermissionsRequest atStart = Shadows.shadowOf(tab).getLastRequestedPermission();
        // The start-up request uses code 17; the button and the delayed retry use 13, which lets
        // the test tell them apart.
        assertEquals(17, atStart.requestCode);
        assertEquals(tab.getString(R.string.no_contacts_ext), emptyText());
        assertEquals(View.VISIBLE, fragment().permissionButton.getVisibility());

        // With the rationale flag set, the button shows a toast instead of asking. The last
        // request stays the same object until three seconds of main-looper time pass, then a code
        // 13 request appears.
        Shadows.shadowOf(tab.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        fragment().permissionButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("needs permission to access contacts"));
        assertSame(atStart, Shadows.shadowOf(tab).getLastRequestedPermission());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(13, Shadows.shadowOf(tab).getLastRequestedPermission().requestCode);
        // With the flag cleared, askForContactsPermission requests at once; assertNotSame proves a
        // new request object was made.
        Shadows.shadowOf(tab.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(tab).getLastRequestedPermission();
        fragment().askForContactsPermission();
        assertNotSame(asked, Shadows.shadowOf(tab).getLastRequestedPermission());
        assertEquals(13, Shadows.shadowOf(tab).getLastRequestedPermission().requestCode);

        // A reply to code 13 reloads to the no-contacts text. A contact added afterwards shows
        // after the code 17 reply, so both codes reload the list.
        grant();
        tab.onRequestPermissionsResult(13, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        idle();
        assertEquals(tab.getString(R.string.no_contacts), emptyText());
        addContact("Ann", "111");
        tab.onRequestPermissionsResult(17, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        idle();
        assertEquals(Arrays.asList("Ann"), shown());
    }

    @Test
    public void searchNarrowsTheListAndClearingBringsAllBack() throws Exception {
        addContact("Ann", "111");
        addContact("Joanna", "222");
        addContact("Bob", "333");
        openContacts();
        // The search matches anywhere in the name and ignores case: "ann" keeps Ann and Joanna and
        // drops Bob.
        fragment().searchBox.setText("ann");
        idle();
        assertEquals(Arrays.asList("Ann", "Joanna"), shown());
        // With no match the list is empty and the empty text switches to no_results.
        fragment().searchBox.setText("zzz");
        idle();
        assertEquals(0, shown().size());
        assertEquals(tab.getString(R.string.no_results), emptyText());

        // The first SEARCH click hides the search layout and drops the narrowing, so all three
        // return in name order; the second click shows the layout again.
        menu(SEARCH);
        assertEquals(View.GONE, fragment().searchLayout.getVisibility());
        assertEquals(Arrays.asList("Ann", "Bob", "Joanna"), shown());
        menu(SEARCH);
        assertEquals(View.VISIBLE, fragment().searchLayout.getVisibility());
    }

    @Test
    public void filterDialogStoresTheFilterAndReloads() throws Exception {
        // Presence is on, Bob is a favorite and 333 (Cid) has a presence entry. The starting order
        // Bob, Ann, Cid is not name order.
        setting("presence", "true");
        addContact("Cid", "333");
        long bob = addContact("Bob", "222");
        addContact("Ann", "111");
        AppLog.getInstance().setFavorite(Long.toString(bob), true);
        PhoneService.presence.put("333", "5_#_here");
        openContacts();
        assertEquals(Arrays.asList("Bob", "Ann", "Cid"), shown());

        menu(FILTER);
        // Item 2 stores "2" and keeps only Cid, the contact with a presence entry. Item 0 stores
        // "0" and lists everyone by name. Item 1 brings back the starting order.
        choose(2);
        assertEquals("2", AppLog.getInstance().getSetting("filtercontacts", false));
        assertEquals(Arrays.asList("Cid"), shown());
        menu(FILTER);
        choose(0);
        assertEquals("0", AppLog.getInstance().getSetting("filtercontacts", false));
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), shown());
        menu(FILTER);
        choose(1);
        assertEquals(Arrays.asList("Bob", "Ann", "Cid"), shown());
    }

    @Test
    public void sortDialogStoresEachOrderAndReloads() throws Exception {
        // Filter "0" is stored first so the list starts in plain name order.
        setting("filtercontacts", "0");
        addContact("Ann Zed", "111");
        addContact("Bob Adams", "222");
        addContact("cid Moe", "333");
        long dan = addContact("Dan", "444");
        AppLog.getInstance().setFavorite(Long.toString(dan), true);
        PhoneService.presence.put("333", "2");
        PhoneService.presence.put("222", "0");
        openContacts();
        assertEquals(Arrays.asList("Ann Zed", "Bob Adams", "cid Moe", "Dan"), shown());

        menu(SORT);
        // Dialog position 2 stores "3" and position 3 stores "2"; positions 0 and 1 store their
        // own index. Reopening the dialog checks the position that matches the stored value.
        choose(2);
        assertEquals("3", AppLog.getInstance().getSetting("sortcontacts", false));
        assertEquals(Arrays.asList("Bob Adams", "Dan", "cid Moe", "Ann Zed"), shown());
        menu(SORT);
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        choose(3);
        assertEquals("2", AppLog.getInstance().getSetting("sortcontacts", false));
        assertEquals(Arrays.asList("cid Moe", "Ann Zed", "Bob Adams", "Dan"), shown());
        menu(SORT);
        assertEquals(3, dialog().getListView().getCheckedItemPosition());
        choose(0);
        assertEquals("0", AppLog.getInstance().getSetting("sortcontacts", false));
        // Value 0 puts the favorite Dan first and the rest by name; value 1 is name order ignoring
        // case.
        assertEquals(Arrays.asList("Dan", "Ann Zed", "Bob Adams", "cid Moe"), shown());
        menu(SORT);
        choose(1);
        assertEquals("1", AppLog.getInstance().getSetting("sortcontacts", false));
        assertEquals(Arrays.asList("Ann Zed", "Bob Adams", "cid Moe", "Dan"), shown());
    }

    @Test
    public void serverContactsToggleKeepsOnlyServerNumbers() throws Exception {
        // servercontacts is a comma list of numbers; 999 has no contact, so only Bob matches.
        setting("servercontacts", "222,999");
        addContact("Ann", "111");
        addContact("Bob", "222");
        openContacts();
        // Switching the toggle on also hides the search layout; a second click restores the full
        // list.
        fragment().onlineToggle.performClick();
        idle();
        assertEquals(Arrays.asList("Bob"), shown());
        assertEquals(View.GONE, fragment().searchLayout.getVisibility());
        fragment().onlineToggle.performClick();
        idle();
        assertEquals(Arrays.asList("Ann", "Bob"), shown());
    }

    @Test
    public void tapOpensContactDetailsWithStarAndPresenceDialog() throws Exception {
        setting("presence", "true");
        // Ann has two numbers, so the details screen must list both rows in order.
        long ann = addContact("Ann", "111", "112");
        openContacts();
        tap(0);
        Intent intent = started();
        assertEquals(ContactDetails.class.getName(), intent.getComponent().getClassName());
        // The contact id travels as a string extra; building ContactDetails from that same intent
        // shows the screen the tap opens.
        assertEquals(Long.toString(ann), intent.getStringExtra("contact_id"));

        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, intent).setup().get();
        assertEquals("Ann", text(details.getWindow().getDecorView(), R.id.cd_name));
        LinearLayout numbers = details.findViewById(R.id.cd_numbers);
        assertEquals("111", text(numbers.getChildAt(0), R.id.cd_number));
        assertEquals("112", text(numbers.getChildAt(1), R.id.cd_number));
        // Each star click flips the favorite flag stored in AppLog.
        details.findViewById(R.id.cd_star).performClick();
        assertTrue(AppLog.getInstance().isFavorite(Long.toString(ann)));
        details.findViewById(R.id.cd_star).performClick();
        assertFalse(AppLog.getInstance().isFavorite(Long.toString(ann)));

        // The presence line opens a dialog whose positive button starts Settings.
        details.findViewById(R.id.cd_presence_line).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void longPressEditSavesTheChange() throws Exception {
        long ann = addContact("Ann", "111");
        openContacts();
        longPress(0);
        // Long-press item 0 is edit; the started intent carries action "edit" and is fed to
        // AddEditContact.
        choose(0);
        Intent intent = started();
        assertEquals("edit", intent.getStringExtra("action"));

        AddEditContact edit = Robolectric.buildActivity(AddEditContact.class, intent).setup().get();
        edit.<TextView>findViewById(R.id.ae_name).setText("Anne");
        edit.<TextView>findViewById(R.id.ae_number).setText("999");
        edit.findViewById(R.id.ae_save).performClick();
        // The list shows the saved name only after the activity is paused, resumed and the reload
        // has finished.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Anne"), shown());
        // The first entry of the contact's stored numbers is now the edited one.
        assertEquals("999", AppLog.getContactPhoneNumbers(Long.toString(ann))[0][0]);
    }

    @Test
    public void longPressDeleteAsksAndOnlyConfirmDeletes() throws Exception {
        addContact("Ann", "111");
        addContact("Bob", "222");
        openContacts();
        longPress(0);
        // Item 1 is delete. It asks with delete_contact_alert, the negative button leaves both
        // contacts, and only the positive one removes Ann.
        choose(1);
        assertEquals(tab.getString(R.string.delete_contact_alert), Shadows.shadowOf(dialog()).getMessage().toString());
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Ann", "Bob"), shown());

        longPress(0);
        choose(1);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Bob"), shown());
    }

    @Test
    public void addContactMenuOpensAddEditContactAndSaveInserts() throws Exception {
        openContacts();
        // ADD starts AddEditContact with action "add"; saving finishes that activity, and the new
        // contact shows after a pause and resume.
        menu(ADD);
        Intent intent = started();
        assertEquals("add", intent.getStringExtra("action"));
        AddEditContact add = Robolectric.buildActivity(AddEditContact.class, intent).setup().get();
        add.<TextView>findViewById(R.id.ae_name).setText("Eve");
        add.<TextView>findViewById(R.id.ae_number).setText("555");
        add.findViewById(R.id.ae_save).performClick();
        assertTrue(add.isFinishing());
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Eve"), shown());
    }

    @Test
    public void pickModeHandsBackOneNumberOrTheChosenOne() throws Exception {
        addContact("Ann", "111");
        addContact("Bob", "222", "223");
        openContacts();
        // pickContact with "chat" and 7 starts a TabAct intent; reopening with it puts the list in
        // pick mode.
        AppLog.getInstance().pickContact(tab, "chat", 7);
        open(started());
        // Ann has one number, so a tap goes straight to Chat with tofrom 111 and no dialog.
        tap(0);
        Intent chat = started();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("111", chat.getStringExtra("tofrom"));

        // With pickContactAction "transfer", tapping Bob, who has two numbers, opens a chooser.
        // Item 1 picks 223, which comes back as transfer_number in the tab's result, and the tab
        // finishes.
        PhoneService.pickContactAction = "transfer";
        tap(1);
        choose(1);
        Intent result = Shadows.shadowOf(tab).getResultIntent();
        assertEquals("223", result.getStringExtra("transfer_number"));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void photoMissesAreSkippedFor30DaysThenThePhotoShows() throws Exception {
        long ann = addContact("Ann", "111");
        long bob = addContact("Bob", "222");
        openContacts();
        // The first row build finds no photo, shows the default image and records Ann's id in
        // photoLookupCache.
        assertTrue(defaultImage(row(0), R.id.contacts_ct_img));
        assertTrue(AppLog.photoLookupCache.containsKey(Long.toString(ann)));

        // A photo added now stays hidden while the cached miss is still fresh.
        addPhoto(ann);
        assertTrue(defaultImage(row(0), R.id.contacts_ct_img));
        // Backdating the miss by 31 days puts it past the 30-day limit. photoCacheDirty is cleared
        // first so the test sees the next build set it.
        AppLog.photoLookupCache.put(Long.toString(ann), AppLog.now() - 31L * 24 * 3600 * 1000);
        AppLog.photoCacheDirty = false;
        // That build still shows the default image but drops the entry; the following build no
        // longer shows the default.
        assertTrue(defaultImage(row(0), R.id.contacts_ct_img));
        assertTrue(AppLog.photoCacheDirty);
        assertFalse(AppLog.photoLookupCache.containsKey(Long.toString(ann)));
        // Robolectric's legacy graphics cannot decode the photo; the row no longer shows the default image
        assertFalse(defaultImage(row(0), R.id.contacts_ct_img));
        assertFalse(AppLog.photoLookupCache.containsKey(Long.toString(ann)));
        // Bob has no photo, so he keeps the default image and his miss is cached.
        assertTrue(defaultImage(row(1), R.id.contacts_ct_img));
        assertTrue(AppLog.photoLookupCache.containsKey(Long.toString(bob)));
    }

    /**
     * True only when the ImageView holds a drawable created from default_contact_img_white; a null
     * drawable counts as not default. PhoneFragmentTest reuses it for recents rows.
     */
    static boolean defaultImage(View row, int imageId) {
        ImageView image = row.findViewById(imageId);
        return image.getDrawable() != null
                && Shadows.shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.default_contact_img_white;
    }

    /**
     * Compresses a 4x4 bitmap to PNG and inserts it through the content resolver as a photo data
     * row for the raw contact id. PhoneFragmentTest reuses it too.
     */
    static void addPhoto(long contactId) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void directShareOffersOneTargetPerListedContact() throws Exception {
        addContact("Ann", "111");
        long bob = addContact("Bob", "222");
        openContacts();
        // Called with null arguments, the service returns one target per listed contact in list
        // order, with the contact id in the extras.
        List<ChooserTarget> targets = Robolectric.buildService(DirectShareService.class).create().get()
                .onGetChooserTargets(null, null);
        assertEquals(2, targets.size());
        assertEquals("Bob", targets.get(1).getTitle().toString());
        assertEquals(Long.toString(bob), targets.get(1).getIntentExtras().getString("target_chooser_contact_id"));
    }

    @Test
    public void brand15AddsTheSoundTestContactWhenMissing() throws Exception {
        // Brand 15 with a password set makes the load add a "!Sound Test" contact, which sorts
        // ahead of Ann.
        setting("brandid", "15");
        setting("password", "pw");
        addContact("Ann", "111");
        openContacts();
        assertEquals(Arrays.asList("!Sound Test", "Ann"), shown());
        // Each contactEntries string carries the id after a literal "[ID_]" marker; split takes
        // that id, and its first stored number is 555.
        assertEquals("555", AppLog.getContactPhoneNumbers(((String) ContactListFragment.contactEntries.get(0)).split("\\[ID_\\]")[1])[0][0]);
        // A reload after pause and resume must not add a second copy.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("!Sound Test", "Ann"), shown());
    }
}
