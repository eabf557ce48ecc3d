/*
 * Exercises the phone tab of TabAct through PhoneFragment. It covers dialpad keys and DTMF, the
 * call button and its one-second guard, recents and their menu, the voicemail, callback and
 * phone-to-phone dialogs, the brand 50 recharge button, menu items, and useVoip's choice between
 * the in-app Call screen and native dialing. Each test opens through open or openReg, which store
 * settings, start PhoneService and build the activity. Outcomes are read from the started-intent
 * queue through went, from dialogs and toasts, and from the SipStack's recorded DTMFs and API
 * calls. Static state in TabAct, PhoneService and AppFlags is reset around each test because it
 * outlives the activity.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welravel.blacktievoipapp.AppTestBase;
import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.TabAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.audio.AppFlags;
import settings.AppSettings;
import sip.SipStack;

/** The phone tab as TabAct shows it: dialpad, call button, recents, voicemail, provider dialogs, menu items. */
public class PhoneFragmentTest extends AppTestBase {
    private TabAct act;
    private PhoneFragment ph;

    @Before
    public void resetPhone() {
        // 2 is the state the no-account test reaches after its check, so other tests start without
        // the jump to Settings.
        TabAct.accountCheckState = 2;
        TabAct.pendingNumber = "";
        PhoneService.isInCall = false;
        PhoneService.recentsChanged = false;
        PhoneService.pinnedRecentsLoaded = false;
    }

    @After
    public void resetBrand() {
        // Brand settings leave these statics set, and they would carry into the next test.
        AppFlags.brandId = 0;
        AppFlags.customBrand = false;
    }

    /**
     * Stores the settings, starts PhoneService and TabAct on the phone tab. The contacts permissions
     * are granted so that the start asks for none (one request at a time: CALL_PHONE would wait).
     */
    private void open(String... kv) {
        // Set before the caller's pairs, so a pair may override it.
        setting("inetcheckhost", "127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // kv holds key, value pairs; an odd length throws on the last key.
        for (int i = 0; i < kv.length; i += 2) setting(kv[i], kv[i + 1]);
        startService();
        act = Robolectric.buildActivity(TabAct.class).setup().get();
        settle();
        // Read after settle, from the fragment this activity created.
        ph = PhoneFragment.instance;
    }

    /** As open, with an account the stack registers. */
    private void openReg(String... kv) {
        // Username 100 matches the account field of the call-log rows the recents tests store.
        setting("username", "100");
        setting("password", "pw");
        open(kv);
    }

    private Intent next() {
        return shadowOf(act.getApplication()).getNextStartedActivity();
    }

    /** Where the last action went: "call:number" (Call screen), "tel:number" (native), the activity or the action. */
    private String went() {
        Intent i = next();
        if (i == null) return null;
        // A data URI gives scheme:part. Otherwise the result is the component's short name, or the
        // action when there is no component. Only a .Call target becomes call:number, with "
        // video" added when isvideocall is "true".
        if (i.getData() != null) return i.getData().getScheme() + ":" + i.getData().getSchemeSpecificPart();
        String cls = i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
        if (!cls.endsWith(".Call")) return cls;
        return "call:" + i.getStringExtra("number") + ("true".equals(i.getStringExtra("isvideocall")) ? " video" : "");
    }

    private void grantCallPhone() {
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private static void key(View v) {
        // A key press is sent as a single ACTION_UP touch at 0,0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private String typed() {
        return ph.phoneNumberInput.getText().toString();
    }

    private void type(String number) {
        ph.phoneNumberInput.setText(number);
    }

    private static SipStack sip() {
        return PhoneService.instance.sipStack;
    }

    /** The stand-in's i-th API request: "callId data type". */
    private static String api(int i) {
        // The tests compare against strings such as "-1 u?b=a%26b 1".
        return String.join(" ", sip().apiCalls.get(i));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the dialog's field with the given id (0: its only field) and presses OK. */
    private void answer(Object... idText) {
        for (int i = 0; i < idText.length; i += 2) {
            int id = (Integer) idText[i];
            // Id 0 takes the first child of the dialog's custom view; any other id is looked up in
            // the dialog. answer() with no pairs only presses OK.
            View v = id == 0 ? ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0) : dialog().findViewById(id);
            ((EditText) v).setText((String) idText[i + 1]);
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id) {
        return act.getString(id);
    }

    @Test
    public void dialpadKeysTypeAndSendDtmf() {
        openReg("keypadfeedback", "2");
        key(ph.digit1Button);
        key(ph.digit9Button);
        key(ph.starButton);
        key(ph.hashButton);
        // The long press on 0 types + and its release adds no 0, while each key records one DTMF
        // digit.
        ph.digit0Button.performLongClick();
        key(ph.digit0Button);
        assertEquals("19*#+", typed());
        assertEquals(Arrays.asList("1", "9", "*", "#", "+"), sip().dtmfs);

        // A long press on 2 opens the character picker; grid item 4 types B.
        ph.digit2Button.performLongClick();
        key(ph.digit2Button);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(Resources.getSystem().getIdentifier("characterPicker", "id", "android"));
        grid.getAdapter().getView(4, null, grid).performClick();
        assertEquals("19*#+B", typed());

        View backspace = act.findViewById(R.id.btnbackspace);
        // A click removes one character; a long click clears the field.
        backspace.performClick();
        assertEquals("19*#+", typed());
        backspace.performLongClick();
        assertEquals("", typed());
    }

    @Test
    public void callButtonOpensCallScreenWithNormalizedNumberAndRedialsIt() {
        openReg();
        // Spaces, brackets and dashes are dropped and the leading + kept. The field is cleared
        // after the call starts; once the Call screen exists, a press with an empty field puts the
        // last number back.
        type("+1 (555) 010-0100");
        ph.callButton.performClick();
        Intent call = next();
        assertEquals("+15550100100", call.getStringExtra("number"));
        assertEquals("", typed());
        Robolectric.buildActivity(Call.class, call).setup();
        ph.callButton.performClick();
        assertEquals("+15550100100", typed());
    }

    @Test
    public void callButtonDialsNativelyWhenNotRegistered() {
        // Without an account the button first asks for CALL_PHONE. After the grant,
        // lastCallClickTime is reset to skip the guard, and the next press dials tel:5550100.
        open();
        type("5550100");
        ph.callButton.performClick();
        settle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, went());
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
        grantCallPhone();
        ph.lastCallClickTime = 0;
        ph.callButton.performClick();
        assertEquals("tel:5550100", went());

        // An empty field logs err_msg_1 instead of dialing.
        type("");
        ph.callButton.performClick();
        assertTrue(AppLog.getInstance().getLogText().contains(str(R.string.err_msg_1)));
    }

    @Test
    public void repeatedTapsWithinOneSecondAreIgnored() {
        openReg();
        type("555");
        ph.callButton.performClick();
        type("556");
        ph.callButton.performClick();
        assertEquals("call:555", went());
        assertNull(next());
        // Moving the last tap back 1001 ms puts it just past one second, so the next tap calls the
        // number now typed.
        ph.lastCallClickTime -= 1001;
        ph.callButton.performClick();
        assertEquals("call:556", went());
    }

    /** Ends a call through the Call screen the call button opened. */
    private void callAndHangUp(String number) {
        // Resets the guard, calls, then drags the slide button to 80 and releases it to end the
        // call.
        type(number);
        ph.lastCallClickTime = 0;
        ph.callButton.performClick();
        Call call = Robolectric.buildActivity(Call.class, next()).setup().get();
        call.slideButton.setProgress(80);
        call.slideButton.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private List<String> recentNames() {
        ListView list = ph.recentsList;
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
        return Arrays.asList(names);
    }

    private void toggle() {
        act.findViewById(R.id.btn_showhide_numpad).performClick();
        settle();
    }

    @Test
    public void callsShowInRecentsAndToggleSwitchesDialpad() {
        openReg();
        callAndHangUp("555 0101");
        callAndHangUp("555 0102");
        callAndHangUp("555 0101");
        toggle();
        assertEquals(View.VISIBLE, ph.recentsRow.getVisibility());
        assertEquals(View.GONE, ph.dialpadRow1.getVisibility());
        assertEquals("0", AppLog.getInstance().getSetting("dialpad_last_state", false));
        assertEquals(Arrays.asList("5550101", "5550102"), recentNames());
        toggle();
        assertEquals(View.GONE, ph.recentsRow.getVisibility());
        assertEquals(View.VISIBLE, ph.dialpadRow1.getVisibility());
        assertEquals("1", AppLog.getInstance().getSetting("dialpad_last_state", false));
    }

    /** Starts with stored call-log rows and shows the recents. */
    private void openRecents(String... kv) {
        // One stored call-log row for account 100: Ann at 5550101.
        AppLog.saveCallLogs("100", Arrays.asList(Arrays.asList("Ann", "5550101", "1000", "0", "00:10", "", "100")));
        openReg(kv);
        toggle();
    }

    private void tapRecent(int position) {
        ListView list = ph.recentsList;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void recentTapPrefillsThenCalls() {
        // With prefillrecentnumber 1 the first tap only fills the field; a second tap on the same
        // row calls.
        openRecents("prefillrecentnumber", "1");
        tapRecent(0);
        assertEquals("5550101", typed());
        assertNull(next());
        tapRecent(0);
        assertEquals("call:5550101", went());
    }

    /** Opens the first row's long-press menu, picks the item and tells where it went. */
    private String menu(int item) {
        // Calls the long-click listener directly, with a null view for row 0.
        ph.recentsList.getOnItemLongClickListener().onItemLongClick(ph.recentsList, null, 0, 0);
        shadowOf(dialog()).clickOnItem(item);
        settle();
        return went();
    }

    @Test
    public void recentMenuCallsMessagesVideoDetailsAndUnpins() {
        // pinnedrecents holds tab-separated name and number lines; the pinned Bob comes before
        // Ann's log row. Item 0 calls, 1 opens Chat, 3 makes a video call, 4 opens details, and 2
        // unpins and empties the setting.
        setting("pinnedrecents", "Bob\t5550102\t\n");
        openRecents("video", "true");
        assertEquals(Arrays.asList("Bob", "Ann"), recentNames());
        assertEquals("call:5550102", menu(0));
        assertEquals(".Chat", menu(1));
        assertEquals("call:5550102 video", menu(3));
        assertEquals(".ContactDetails", menu(4));
        menu(2);
        assertEquals(Arrays.asList("Ann"), recentNames());
        assertEquals("", AppLog.getInstance().getSetting("pinnedrecents", false));
    }

    @Test
    public void recentRowRecycledForAnotherNumberShowsThatOnesImage() throws Exception {
        // Ann's two log rows show as one recent, so row 1 is the unknown 5550102. Reusing row 0's
        // view for row 1 must swap the photo for the default image.
        ContactListFragmentTest.addPhoto(addContact("Ann", "5550101"));
        AppLog.saveCallLogs("100", Arrays.asList(Arrays.asList("Ann", "5550101", "2000", "0", "00:10", "", "100"),
                Arrays.asList("Ann", "5550101", "1500", "0", "00:10", "", "100"), Arrays.asList("", "5550102", "1000", "0", "00:10", "", "100")));
        openReg();
        toggle();
        ListView list = ph.recentsList;
        View row = list.getAdapter().getView(0, null, list);
        assertFalse(ContactListFragmentTest.defaultImage(row, R.id.recent_ct_img));
        assertTrue(ContactListFragmentTest.defaultImage(list.getAdapter().getView(1, row, list), R.id.recent_ct_img));
    }

    @Test
    public void recentRowMenuIconOpensDetails() {
        openRecents();
        ListView list = ph.recentsList;
        // Row 0's menu icon opens ContactDetails with the number as an extra.
        list.getChildAt(0).findViewById(R.id.recent_menu).performClick();
        Intent details = next();
        assertEquals("5550101", details.getStringExtra("number"));
        assertEquals(".ContactDetails", details.getComponent().getShortClassName());
    }

    @Test
    public void longOneCallsVoicemailOrAsksForIt() {
        openReg();
        ph.digit1Button.performLongClick();
        answer(0, "");
        assertEquals(str(R.string.err_msg_21), toast());
        ph.digit1Button.performLongClick();
        answer(0, "*98");
        assertEquals("*98", AppLog.getInstance().getSetting("voicemail", false));
        assertNull(next());
        ph.digit1Button.performLongClick();
        assertEquals("call:*98", went());
    }

    @Test
    public void voicemailFallsBackToBrandNumberAndPrefillsAsteriskCode() {
        // defaultvoicemail is used when none is stored. After the stored number is cleared and the
        // user agent holds a message with a Server header, the prompt is prefilled with *97.
        openReg("defaultvoicemail", "*99");
        ph.digit1Button.performLongClick();
        assertEquals("call:*99", went());

        AppFlags.voicemailNumber = "";
        sip().userAgent.currentMessage = new sip.SipMessage();
        sip().userAgent.currentMessage.headers.put("Server", "FreePBX 16");
        ph.digit1Button.performLongClick();
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
        assertEquals("*97", input.getText().toString());
    }

    @Test
    public void callbackDialogSendsApiRequest() {
        // usevoip 2 with a callbackurl makes the call button open the callback dialog prefilled
        // with the number. A callback of "1" is refused with err_msg_1 and sends nothing. +4912 is
        // stored and sent: the leading * is dropped, [ANUM] becomes %2B4912 and [BNUM] becomes
        // 555.
        openReg("usevoip", "2", "callbackurl", "*http://cb.example/?a=[ANUM]&b=[BNUM]");
        type("555");
        ph.callButton.performClick();
        assertEquals("555", ((EditText) dialog().findViewById(R.id.destination)).getText().toString());
        answer(R.id.callback, "1");
        assertEquals(str(R.string.err_msg_1), toast());
        assertTrue(sip().apiCalls.isEmpty());
        ph.handleUseVoip("555", false);
        answer(R.id.callback, "+4912");
        assertEquals("+4912", AppLog.getInstance().getSetting("last_callback_nr", false));
        assertEquals("-1 http://cb.example/?a=%2B4912&b=555 1", api(0));
    }

    @Test
    public void phone2PhoneChecksNumbersAndRestartsStackForRequest() {
        openReg("usevoip", "2", "phone2phoneurl", "*p2p?a=[ANUM]&b=[BNUM]");
        int a = R.id.phoneA;
        int b = R.id.phoneB;
        ph.handleUseVoip("555", false);
        // Phone A "1" with destination 555 is refused with err_msg_18; A "111" with B "2" is
        // refused with err_msg_19.
        answer(a, "1");
        assertEquals(str(R.string.err_msg_18), toast());
        ph.handleUseVoip("", false);
        answer(a, "111", b, "2");
        assertEquals(str(R.string.err_msg_19), toast());
        ph.handleUseVoip("555", false);
        // With the stack stopped, a valid answer starts it again before sending. A URL without the
        // leading * opens as a page.
        sip().stop();
        answer(a, "111");
        assertTrue(sip().started);
        assertEquals("-1 p2p?a=111&b=555 1", api(0));

        AppSettings.phone2PhoneUrl = "http://p2p.example";
        ph.handleUseVoip("555", false);
        assertEquals("http://p2p.example", went());
    }

    @Test
    public void rechargeButtonOfBrand50SendsCouponOrOpensPage() {
        // An empty coupon toasts err_msg_17; "12 34" is form-encoded as 12+34. A rechargeUrl
        // without * opens as a page.
        openReg("brandid", "50", "rechargeurl", "*r?c=[COUPON]");
        View recharge = act.findViewById(R.id.btnchat);
        recharge.performClick();
        answer(0, "");
        assertEquals(str(R.string.err_msg_17), toast());
        recharge.performClick();
        answer(0, "12 34");
        assertEquals("-1 r?c=12+34 2", api(0));
        AppSettings.rechargeUrl = "https://pay.example/";
        recharge.performClick();
        assertEquals("https://pay.example/", went());
    }

    @Test
    public void callAccessMenuSavesChoiceAndDials() {
        openReg();
        grantCallPhone();
        // Menu item 8 opens a spinner dialog. Choice 2 stores +18005550101 and dials it natively,
        // and the next click dials the stored choice directly.
        shadowOf(act).clickMenuItem(8);
        settle();
        Spinner spinner = (Spinner) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
        spinner.setSelection(2);
        settle();
        answer();
        assertEquals("+18005550101", AppLog.getInstance().getSetting("call_access", false));
        assertEquals("tel:+18005550101", went());
        shadowOf(act).clickMenuItem(8);
        assertEquals("tel:+18005550101", went());
    }

    @Test
    public void accessNumberMenuAndChatButton() {
        openReg("accessnumber", "+18005550199");
        // Menu item 9 calls the access number in-app. The chat button opens Chat for the typed
        // number, or ChatInboxList when the field is empty.
        shadowOf(act).clickMenuItem(9);
        assertEquals("call:+18005550199", went());
        type("555 0101");
        act.findViewById(R.id.btnchat).performClick();
        Intent chat = next();
        assertEquals("5550101", chat.getStringExtra("tofrom"));
        assertEquals("voipchat", chat.getStringExtra("action"));
        type("");
        act.findViewById(R.id.btnchat).performClick();
        assertEquals(".ChatInboxList", went());
    }

    @Test
    public void reconnectRestartsStackAndShowsRegistration() {
        // Credentials are stored after start; menu item 10 restarts the user agent once, which
        // registers and updates the subtitle.
        open();
        assertFalse(PhoneService.isRegistered());
        setting("username", "100");
        setting("password", "pw");
        shadowOf(act).clickMenuItem(10);
        settle();
        assertTrue(PhoneService.isRegistered());
        assertEquals(1, sip().userAgent.restartCount);
        assertEquals(str(R.string.status_registered), ((TextView) act.findViewById(R.id.tabact_subtitle)).getText().toString());
    }

    @Test
    public void noAccountOpensSettingsTwoSecondsAfterStart() {
        // With state 0 and no account, nothing starts at first; after a settle Settings opens and
        // the state becomes 2.
        TabAct.accountCheckState = 0;
        open();
        assertNull(next());
        settle();
        assertEquals(".Settings", went());
        assertEquals(2, TabAct.accountCheckState);
    }

    @Test
    public void useVoipRulesPickInAppOrNativeCall() {
        openReg("accessnumber", "+1800");
        grantCallPhone();
        // Each string lists where modes 0 to 6 send "555", first while registered and then after
        // the stack stops. Access-number modes dial the number after a comma, and mode 6 always
        // uses the Call screen.
        String registered = "tel:555 call:555 tel:+1800,555 call:555 call:555 call:555 call:555";
        String unregistered = "tel:555 tel:555 tel:555 tel:555 tel:555 tel:+1800,555 call:555";
        for (String expected : new String[]{registered, unregistered}) {
            String[] went = new String[7];
            for (int mode = 0; mode <= 6; mode++) {
                AppSettings.useVoip = mode;
                ph.handleUseVoip("555", false);
                went[mode] = went();
            }
            assertEquals(expected, String.join(" ", went));
            sip().stop();
        }
    }

    @Test
    public void normalizeNumberDropsSeparators() {
        // Whitespace, dots and brackets are removed; null gives "".
        assertEquals("5550100", AppLog.normalizeNumber(" 555.01[00]\t"));
        assertEquals("", AppLog.normalizeNumber(null));
    }

    @Test
    public void sendApiRequestFillsPlaceholders() {
        openReg();
        // Argument two fills [COUPON], three [ANUM] and four [BNUM], and five is appended. Leading
        // space and * are dropped, and values are form-encoded (%2B, +, %26, %2F). The last fields
        // read 0, 1 and 2.
        AppLog.getInstance().sendApiRequest(" *u?a=[ANUM]&b=[BNUM]&c=[COUPON]", "", "+1 2", "", "&x=1", "Phone");
        AppLog.getInstance().sendApiRequest("*u?b=[BNUM]", "", "", "a&b", "", "Phone");
        AppLog.getInstance().sendApiRequest("*u?c=[COUPON]", "9/9", "", "", "", "Phone");
        assertEquals("-1 u?a=%2B1+2&b=&c=&x=1 0", api(0));
        assertEquals("-1 u?b=a%26b 1", api(1));
        assertEquals("-1 u?c=9%2F9 2", api(2));
    }
}
