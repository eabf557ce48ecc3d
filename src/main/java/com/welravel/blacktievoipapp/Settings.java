/*
 * Builds a list from the KEYS and TITLES tables and the stored settings. Every row opens a text
 * dialog except codecs, which opens a checkbox dialog working on a shared slot array. Saving
 * always goes through saveSetting, which writes the value, asks for runtime permissions when
 * callrecord, video or bluetooth changes to "true", and rebuilds the list at the current scroll
 * position. The log area is four rows plus a dialog whose listeners toggle them, and the static
 * activity and instance let other classes reach the live screen.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.audio.BluetoothPermissionEvent;
import app.gui.AppLog;
import app.gui.CancelOnClickListener;
import app.gui.LogDisableClickListener;
import app.gui.LogEnableClickListener;
import app.gui.OpenLogViewerListener;
import app.gui.SoftInputFocusListener;
import app.opus.EditTextHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings screen: one row per stored setting the app reads, each edited in a text dialog, the
 * codec dialog ("codecs" setting) and four log rows. Opened with the extra "settings_my_profile" it
 * lists only the account settings.
 */
public class Settings extends ListActivity {
    /** The screen the permission tasks ask from. */
    public static Activity activity = null;
    /** Set in onCreate; onDestroy clears it only if it still points to this screen. */
    public static Settings instance = null;

    /** Setting keys in list order; the first ACCOUNT_ROWS are the account settings. */
    public static final String[] KEYS = {"username", "password", "accountname", "usevoip", "chatmode",
            "accessnumber", "callbacknumber", "callbackaccessnumber", "callbackurl", "phone2phoneurl",
            "p2pextension", "rechargeurl", "smsapiurl", "prefillrecentnumber", "voicemail", "keypadfeedback",
            "theme", "dialerintegration", "integrateifwifionly", "presence", "video", "callrecord", "bluetooth",
            "contactsyncurl", "contactsynclevel", "codecs"};
    /**
     * Parallel to KEYS: refresh reads both arrays with the same index, so they must keep the same
     * length (26) and order.
     */
    public static final int[] TITLES = {R.string.stg_username, R.string.stg_password, R.string.stg_accountname,
            R.string.stg_usevoip, R.string.stg_chatmode, R.string.stg_accessnumber, R.string.stg_callbacknumber,
            R.string.stg_callbackaccessnumber, R.string.stg_callbackurl, R.string.stg_phone2phoneurl,
            R.string.stg_p2pextension, R.string.stg_rechargeurl, R.string.stg_smsapiurl,
            R.string.stg_prefillrecentnumber, R.string.sett_display_name_voicemail, R.string.stg_keypadfeedback,
            R.string.stg_theme, R.string.stg_dialerintegration, R.string.stg_integrateifwifionly,
            R.string.stg_presence, R.string.stg_video, R.string.stg_callrecord, R.string.stg_bluetooth,
            R.string.stg_contactsyncurl, R.string.stg_contactsynclevel, R.string.stg_codecs};
    /**
     * In profile mode only indices 0 to 2 are shown: username, password and accountname.
     */
    public static final int ACCOUNT_ROWS = 3;

    /** Codec ids of the codec dialog's boxes, in the order of CODEC_BOX_IDS; "-1" is automatic. */
    public static final String[] CODEC_IDS = {"1", "2", "3", "4", "5", "6", "10", "11", "12", "13"};
    /**
     * CODEC_BOX_IDS[i] is the box for CODEC_IDS[i], and showCodecDialog attaches the listeners by
     * index 0 to 9, so the order must match in all three places.
     */
    public static final int[] CODEC_BOX_IDS = {R.id.settings_codec_pcmu, R.id.settings_codec_pcma,
            R.id.settings_codec_gsm, R.id.settings_codec_ilbc, R.id.settings_codec_speex,
            R.id.settings_codec_speexwb, R.id.settings_codec_opus, R.id.settings_codec_opuswb,
            R.id.settings_codec_opusuwb, R.id.settings_codec_opusswb};

    /** Rows shown: "key", "title" and "value" for each. */
    public final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    /**
     * Fixed in onCreate by whether the extra is present at all; its value is never read.
     */
    public boolean myProfile = false;
    /** The codec dialog's ten slots, shared by its box listeners; empty slots are "". */
    public String[] codes = null;
    /**
     * Built once per screen in createLogDialog and reused every time it is shown.
     */
    public AlertDialog logDialog = null;
    public LinearLayout logRow1 = null;
    public LinearLayout logRow2 = null;
    public LinearLayout logRow3 = null;
    public LinearLayout logRow4 = null;
    public TextView logLevelView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            AppLog.getInstance().prepareScreen(this, "");
            setContentView(R.layout.settings_list);
            AppLog.applyTheme(this);
            instance = this;
            activity = this;
            myProfile = getIntent().hasExtra("settings_my_profile");
            setTitle(myProfile ? R.string.stg_my_profile : R.string.stg_title);

            logRow1 = (LinearLayout) findViewById(R.id.settings_log_row1);
            logRow2 = (LinearLayout) findViewById(R.id.settings_log_row2);
            logRow3 = (LinearLayout) findViewById(R.id.settings_log_row3);
            logRow4 = (LinearLayout) findViewById(R.id.settings_log_row4);
            logLevelView = (TextView) findViewById(R.id.settings_log_level);
            // Must run after the four rows are found, because createLogDialog passes the row
            // fields into its listeners, which would otherwise receive null.
            createLogDialog();
            // Logging off shows only row 1; on shows rows 2 to 4, as the log listeners switch them.
            boolean logging = AppLog.getInstance().getSetting("log", false).equals("true");
            logRow1.setVisibility(logging ? View.GONE : View.VISIBLE);
            logRow2.setVisibility(logging ? View.VISIBLE : View.GONE);
            logRow3.setVisibility(logging ? View.VISIBLE : View.GONE);
            logRow4.setVisibility(logging ? View.VISIBLE : View.GONE);
            if (myProfile) {
                findViewById(R.id.settings_log_rows).setVisibility(View.GONE);
            }
            logRow1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppLog.getInstance().log(5, "EVENT, settings log row 1 onclick");
                    logDialog.show();
                }
            });
            logRow2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppLog.getInstance().log(5, "EVENT, settings log row 2 onclick");
                    logDialog.show();
                }
            });
            // These listeners receive logDialog, so createLogDialog has to have run before this
            // point.
            logRow3.setOnClickListener(new OpenLogViewerListener(logDialog, this));
            logRow4.setOnClickListener(new LogDisableClickListener(logDialog, logRow1, logRow2, logRow3, logRow4));

            // Runs after logLevelView is found, because refresh writes the log level into it.
            refresh(0);
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "settings onCreate", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // A newer Settings screen may already have replaced these statics, so only a reference
            // to this screen is cleared.
            if (instance == this) {
                instance = null;
            }
            if (activity == this) {
                activity = null;
            }
        } catch (Throwable e) {
            AppLog.getInstance().logError(3, "settings onDestroy", e);
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the rows from the stored settings and scrolls to position; the log level row shows
     * the current AppLog.logLevel.
     */
    public void refresh(int position) {
        try {
            items.clear();
            // Example: profile mode builds 3 rows, otherwise all 26.
            int count = myProfile ? ACCOUNT_ROWS : KEYS.length;
            for (int i = 0; i < count; i++) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("key", KEYS[i]);
                item.put("title", getString(TITLES[i]));
                item.put("value", displayValue(KEYS[i]));
                items.add(item);
            }
            setListAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                    new String[]{"title", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
            // saveSetting passes the first visible row here, so after a save the list stays where
            // the user was.
            getListView().setSelection(position);
            logLevelView.setText(getString(R.string.stg_log_level, Integer.toString(AppLog.logLevel)));
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "settings refresh", e);
        }
    }

    // The password shows as one star per character; automatic codecs show as "Automatic"
    public String displayValue(String key) {
        String value = AppLog.getInstance().getSetting(key, false);
        if (key.equals("password")) {
            StringBuilder stars = new StringBuilder();
            // Example: "abc" shows as "***"; an empty password shows an empty row.
            for (int i = 0; i < value.length(); i++) {
                stars.append('*');
            }
            return stars.toString();
        }
        // Example: "" or "-1" shows the stg_codec_auto text, while "3,1" is shown as it is.
        if (key.equals("codecs") && (value.length() < 1 || value.equals("-1"))) {
            return getString(R.string.stg_codec_auto);
        }
        return value;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        try {
            // Positions match items, because the adapter was built from items in the same order.
            String key = items.get(position).get("key");
            AppLog.getInstance().log(5, "EVENT, settings onListItemClick " + key);
            if (key.equals("codecs")) {
                showCodecDialog();
            } else {
                showEditDialog(key, items.get(position).get("title"));
            }
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "settings onListItemClick", e);
        }
    }

    /**
     * Edits one setting in a text dialog; OK (or Enter / Done) saves the trimmed text, cancel keeps
     * the old value.
     */
    public void showEditDialog(final String key, String title) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setCancelable(true);
            final EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            if (key.equals("password")) {
                // Hides the typed characters for the password only; every other key is edited as
                // plain text.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Prefilled with the stored value, so OK without any edit stores that value again,
            // trimmed.
            input.setText(AppLog.getInstance().getSetting(key, false));
            LinearLayout lout = new LinearLayout(this);
            ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            input.setLayoutParams(lParam);
            lout.setLayoutParams(lParam);
            lout.setPadding(10, 0, 10, 0);
            lout.addView(input);
            builder.setView(lout);
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppLog.getInstance().log(5, "EVENT, settings edit " + key + " ok onclick");
                    saveSetting(key, EditTextHelper.getTrimmedText(input));
                }
            });
            builder.setNegativeButton(getString(R.string.btn_cancel), new CancelOnClickListener());
            AlertDialog alert = builder.create();
            alert.show();
            // Attached after the dialog is created and shown, because both listeners receive it.
            input.setOnEditorActionListener(new DialogEnterKeyListener(alert));
            input.setOnFocusChangeListener(new SoftInputFocusListener(alert));
            input.requestFocus();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "settings showEditDialog " + key, e);
        }
    }

    /**
     * Stores the value and reloads the rows; turning call recording, video or bluetooth
     * on asks for their permissions.
     */
    public void saveSetting(String key, String value) {
        try {
            // Read before writing, so a change from another value to "true" can be detected.
            String old = AppLog.getInstance().getSetting(key, false);
            AppLog.getInstance().putSetting(key, value);
            // Example: callrecord going from "" to "true" asks for permission, while "true" saved
            // again does not; keys that requestPermissionFor does not handle do nothing.
            if (value.equals("true") && !old.equals("true")) {
                requestPermissionFor(key);
            }
            refresh(getListView().getFirstVisiblePosition());
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "settings saveSetting " + key, e);
        }
    }

    // Media permission variants from SDK 33, storage ones below; Bluetooth connect from SDK 31
    public void requestPermissionFor(String key) {
        // Stays null, and nothing is asked, for other keys and for bluetooth below SDK S.
        Runnable task = null;
        if (key.equals("callrecord")) {
            task = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new CallRecordingMediaPermissionTask() : new CallRecordingStoragePermissionTask();
        } else if (key.equals("video")) {
            task = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new CameraMediaPermissionTask() : new CameraLegacyStoragePermissionTask();
        } else if (key.equals("bluetooth") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            task = new BluetoothConnectPermissionTask();
        }
        if (task != null) {
            AppLog.getInstance().log(5, "EVENT, settings request permission for " + key);
            runOnUiThread(task);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            AppLog.getInstance().log(5, "EVENT, settings onRequestPermissionsResult " + requestCode);
            // Only request code 17 with a granted first result is acted on; other codes and
            // results are only logged.
            if (requestCode == 17 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new BluetoothPermissionEvent().onGranted();
            }
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "settings onRequestPermissionsResult", e);
        }
    }

    /**
     * The "codecs" setting in ten slots: its comma separated entries in order, the rest "". An
     * empty setting is automatic ("-1").
     */
    public static String[] readCodes(String value) {
        // Always exactly ten slots and never null, so containsCode and joinCodes can call methods
        // on every entry.
        String[] result = new String[CODEC_IDS.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = "";
        }
        // An empty setting becomes "-1" in slot 0, which checks the Automatic box.
        if (value.length() < 1) {
            value = "-1";
        }
        int n = 0;
        for (String part : value.split(",")) {
            part = part.trim();
            // Example: " 3, 1,,10" gives the slots "3", "1", "10" and seven ""; blank entries are
            // skipped and entries past the tenth are dropped.
            if (part.length() > 0 && n < result.length) {
                result[n] = part;
                n++;
            }
        }
        return result;
    }

    // The filled slots joined by commas; nothing chosen is automatic ("-1")
    public static String joinCodes(String[] slots) {
        StringBuilder sb = new StringBuilder();
        for (String code : slots) {
            // Example: ["", "3", "", "1", ...] gives "3,1", and all empty slots give "-1"; a "-1"
            // slot is joined like any other entry.
            if (code.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(code);
            }
        }
        return sb.length() > 0 ? sb.toString() : "-1";
    }

    public static boolean containsCode(String[] slots, String code) {
        for (String slot : slots) {
            // Exact string match; readCodes has already trimmed each entry.
            if (slot.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One box per codec and the Automatic box, all working on the shared codes array; OK stores it
     * as the "codecs" setting.
     */
    public void showCodecDialog() {
        try {
            // A new array is built each time the dialog opens, so changes abandoned with Cancel
            // are dropped and the next opening rereads the stored setting.
            codes = readCodes(AppLog.getInstance().getSetting("codecs", false));
            View view = getLayoutInflater().inflate(R.layout.settings_codecs, null);
            CheckBox autoBox = (CheckBox) view.findViewById(R.id.settings_codec_auto);
            // Checked when any slot holds "-1", for example when the setting is empty.
            autoBox.setChecked(containsCode(codes, "-1"));
            CheckBox[] boxes = new CheckBox[CODEC_BOX_IDS.length];
            for (int i = 0; i < boxes.length; i++) {
                boxes[i] = (CheckBox) view.findViewById(CODEC_BOX_IDS[i]);
                boxes[i].setChecked(containsCode(codes, CODEC_IDS[i]));
            }
            // Each listener gets its own box, the Automatic box and the same codes array, so a
            // change made through one box is seen by the others and by OK.
            boxes[0].setOnClickListener(new PcmuCodecClickListener(boxes[0], autoBox, codes));
            boxes[1].setOnClickListener(new PcmaCodecClickListener(boxes[1], autoBox, codes));
            boxes[2].setOnClickListener(new GsmCodecClickListener(boxes[2], autoBox, codes));
            boxes[3].setOnClickListener(new IlbcCodecClickListener(boxes[3], autoBox, codes));
            boxes[4].setOnClickListener(new SpeexCodecClickListener(boxes[4], autoBox, codes));
            boxes[5].setOnClickListener(new SpeexWbCodecClickListener(boxes[5], autoBox, codes));
            boxes[6].setOnClickListener(new OpusCodecClickListener(boxes[6], autoBox, codes));
            boxes[7].setOnClickListener(new OpusWbCodecClickListener(boxes[7], autoBox, codes));
            boxes[8].setOnClickListener(new OpusUwbCodecClickListener(boxes[8], autoBox, codes));
            boxes[9].setOnClickListener(new OpusSwbCodecClickListener(boxes[9], autoBox, codes));
            autoBox.setOnClickListener(new AutoCodecClickListener(autoBox, boxes, codes));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.stg_codecs));
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppLog.getInstance().log(5, "EVENT, settings codecs ok onclick");
                    // Reads the field at the time of the click, which is the array the box
                    // listeners have been changing.
                    saveSetting("codecs", joinCodes(codes));
                }
            });
            builder.setNegativeButton(getString(R.string.btn_cancel), new CancelOnClickListener());
            builder.create().show();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "settings showCodecDialog", e);
        }
    }

    /**
     * The Automatic box: checking it clears every codec box and leaves only "-1" in the slots;
     * unchecking it removes the "-1".
     */
    public static final class AutoCodecClickListener implements View.OnClickListener {
        public final CheckBox autoBox;
        public final CheckBox[] codecBoxes;
        public final String[] codes;

        public AutoCodecClickListener(CheckBox autoBox, CheckBox[] codecBoxes, String[] codes) {
            this.autoBox = autoBox;
            this.codecBoxes = codecBoxes;
            this.codes = codes;
        }

        @Override
        public void onClick(View view) {
            AppLog.getInstance().log(5, "EVENT, settings codecs automatic onclick");
            // A CheckBox toggles itself before onClick runs, so isChecked is already the new
            // state.
            if (autoBox.isChecked()) {
                for (CheckBox box : codecBoxes) {
                    box.setChecked(false);
                }
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = "";
                }
                // After checking, the slots are "-1" and nine "", which joinCodes stores as "-1".
                codes[0] = "-1";
            } else {
                // Unchecking only removes "-1"; if no codec box is checked afterwards, every slot
                // is empty and joinCodes still stores "-1".
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i].equals("-1")) {
                        codes[i] = "";
                    }
                }
            }
        }
    }

    /**
     * The log dialog: turn logging on or off and open the log viewer. Its listeners switch the four
     * log rows.
     */
    public void createLogDialog() {
        // The listeners below receive the row fields as they are at this call, so the rows must
        // already be found.
        View view = getLayoutInflater().inflate(R.layout.settings_log_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stg_log_title));
        builder.setView(view);
        builder.setNegativeButton(getString(R.string.btn_cancel), new CancelOnClickListener());
        // Only created here; the log rows' listeners show it.
        logDialog = builder.create();
        ((Button) view.findViewById(R.id.settings_log_enable)).setOnClickListener(
                new LogEnableClickListener(logDialog, logRow1, logRow2, logRow3, logRow4, this));
        ((Button) view.findViewById(R.id.settings_log_disable)).setOnClickListener(
                new LogDisableClickListener(logDialog, logRow1, logRow2, logRow3, logRow4));
        ((Button) view.findViewById(R.id.settings_log_view)).setOnClickListener(
                new OpenLogViewerListener(logDialog, this));
    }
}
