/*
 * Drives three tab fragments by calling their lifecycle methods directly, with no fragment manager
 * involved. showTab builds a tab's fragment once and adds its view to the container; after that it
 * only toggles the view's visibility. The started and resumed flags follow the activity's own
 * state, so each activity callback reaches only the shown fragment, and a newly shown fragment is
 * brought up to that state. Static fields expose the running instance, the header texts and the
 * current and previous tab to the rest of the app. Menu groups are tied to tabs, so every
 * tab-specific group except the shown tab's is hidden.
 */
package com.welravel.blacktievoipapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.gui.AppLog;
import app.gui.CallLogFragment;
import app.gui.ContactListFragment;
import app.gui.ContactsPermissionRunnable;
import app.gui.CustomLayoutClickListener;
import app.gui.LogoClickListener;
import app.gui.PhoneFragment;
import app.gui.StatusBarHeightRunnable;

import compat.ContextHelper;

import java.util.HashMap;

/**
 * The launcher screen: a header (logo, title, subtitle), a tab bar (Phone, Contacts, Call log) and
 * a container that hosts PhoneFragment, ContactListFragment and CallLogFragment. A tab's fragment
 * is created the first time the tab is shown (create, create view, view created, then start and
 * resume with the activity); showing another tab pauses and stops it. Started with the extra
 * "pick" it opens on the contacts tab, where a tap picks a number for the caller; opened by a Direct
 * Share target ("target_chooser_action" "call") it calls "target_chooser_contact_id".
 */
public final class TabAct extends Activity {
    /**
     * Tab tags are the keys of the fragments map and the values of tagCurrent and tagPrevious.
     * They are compared with equals in tabView, showTab and onPrepareOptionsMenu.
     */
    private static final String TAB_PHONE = "phone";
    private static final String TAB_CONTACTS = "contacts";
    private static final String TAB_CALLLOG = "calllog";

    /**
     * Set in onCreate and again in onResume. onDestroy clears it only while it still points at
     * this activity, so a newer instance created by restart keeps its reference.
     */
    public static TabAct instance = null;
    /** A number the phone tab puts into its input field the next time it resumes. */
    public static String pendingNumber = "";
    /** 1 when a username is set, else 0. */
    public static int accountCount = 0;
    /** 0 not checked, 1 account known, 2 no account (Settings was opened). */
    public static int accountCheckState = 0;
    /**
     * These hold the last values given to setHeader, even when the views were not yet found.
     */
    public static String titleText = "";
    public static String subtitleText = "";
    /** The tab shown now and the one shown before it. */
    public static String tagCurrent = "";
    public static String tagPrevious = "";

    /**
     * Group ids used with Menu.setGroupVisible. onPrepareOptionsMenu toggles only groups 1 to 3,
     * so GROUP_ALL items are always offered.
     */
    private static final int GROUP_ALL = 0;
    private static final int GROUP_PHONE = 1;
    private static final int GROUP_CONTACTS = 2;
    private static final int GROUP_CALLLOG = 3;

    /**
     * Item ids matched in onOptionsItemSelected and must stay distinct. The display order passed
     * to menu.add is a separate argument.
     */
    private static final int MENU_CONTACTS_SEARCH = 1;
    private static final int MENU_CONTACTS_FILTER = 2;
    private static final int MENU_CONTACTS_SORT = 3;
    private static final int MENU_CONTACTS_ADD = 4;
    private static final int MENU_CONTACTS_SYNC = 5;
    private static final int MENU_CALLLOG_FILTER = 6;
    private static final int MENU_CALLLOG_CLEAR = 7;
    private static final int MENU_PHONE_CALL_ACCESS = 8;
    private static final int MENU_PHONE_ACCESS_NUMBER = 9;
    private static final int MENU_PHONE_RECONNECT = 10;
    private static final int MENU_CHAT_INBOX = 11;
    private static final int MENU_SETTINGS = 12;
    private static final int MENU_RATE = 13;
    private static final int MENU_REPORT = 14;
    private static final int MENU_EXIT = 15;
    private static final int MENU_SEND_FILE = 16;

    /**
     * Holds at most one fragment per tag. Entries stay, hidden or shown, until onDestroy destroys
     * them all and clears the map.
     */
    private final HashMap<String, Fragment> fragments = new HashMap<>();
    /**
     * Null until the first showTab. Looking up null in the HashMap yields null, so lifecycle
     * forwarding does nothing before a tab exists.
     */
    private String shownTag = null;
    /**
     * Both flags are set and cleared by the activity callbacks below. showTab reads them to decide
     * how far to start a fragment it shows and how far to stop one it hides.
     */
    private boolean started = false;
    private boolean resumed = false;
    private ViewGroup container;
    private TextView titleView;
    private TextView subtitleView;
    private TextView phoneTab;
    private TextView contactsTab;
    private TextView callLogTab;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            AppLog.getInstance().trackScreen(this);
            setContentView(R.layout.tabact);
            AppLog.getInstance().log(5, "EVENT, tabact onCreate");

            String account = AppLog.getInstance().getAccount();
            // A null or empty account gives 0, and the subtitle then shows the tabact_no_account
            // string instead of the account.
            accountCount = (account != null && account.length() > 0) ? 1 : 0;

            findViewById(R.id.tabact_logo).setOnClickListener(new LogoClickListener());
            findViewById(R.id.tabact_custom).setOnClickListener(new CustomLayoutClickListener());
            titleView = (TextView) findViewById(R.id.tabact_title);
            subtitleView = (TextView) findViewById(R.id.tabact_subtitle);
            // The title is the application's label from the package manager.
            setHeader(getApplicationInfo().loadLabel(getPackageManager()).toString(),
                    accountCount > 0 ? account : getString(R.string.tabact_no_account));

            container = (ViewGroup) findViewById(R.id.tabact_container);
            phoneTab = (TextView) findViewById(R.id.tabact_tab_phone);
            contactsTab = (TextView) findViewById(R.id.tabact_tab_contacts);
            callLogTab = (TextView) findViewById(R.id.tabact_tab_calllog);
            phoneTab.setOnClickListener(new TabClickListener(TAB_PHONE));
            contactsTab.setOnClickListener(new TabClickListener(TAB_CONTACTS));
            // showTab (called below) runs while started and resumed are still false. So the first
            // fragment is only attached, created and given its view here; the activity's own
            // onStart and onResume then start and resume it.
            callLogTab.setOnClickListener(new TabClickListener(TAB_CALLLOG));

            // Started for result by AppLog.pickContact: the contacts tab picks a number.
            showTab(getIntent().hasExtra("pick") ? TAB_CONTACTS : TAB_PHONE);
            // A Direct Share target (DirectShareService) calls the contact's first number.
            if ("call".equals(getIntent().getStringExtra("target_chooser_action"))) {
                // Each row holds one number, and its first column is dialed. An empty result
                // places no call.
                String[][] numbers = AppLog.getContactPhoneNumbers(getIntent().getStringExtra("target_chooser_contact_id"));
                if (numbers.length > 0) ContactDetails.callNumber(this, numbers[0][0]);
            }

            // One Handler posts both runnables, so they run on this thread's looper after onCreate
            // has returned, in the order posted.
            Handler handler = new Handler();
            if (ContextHelper.checkPermission(this, Manifest.permission.READ_CONTACTS) != 0
                    || ContextHelper.checkPermission(this, Manifest.permission.WRITE_CONTACTS) != 0) {
                handler.post(new ContactsPermissionRunnable());
            }
            handler.post(new StatusBarHeightRunnable(AppLog.getInstance(), this));
        } catch (Throwable e) {
            // Any failure is logged and swallowed, so the activity stays up with whatever views
            // were set before the throw.
            AppLog.getInstance().logError(2, "tabact onCreate", e);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            // The flag is set before forwarding, so a showTab during the fragment's onStart
            // already sees the activity as started.
            started = true;
            Fragment fragment = fragments.get(shownTag);
            if (fragment != null) fragment.onStart();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onStart", e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            instance = this;
            resumed = true;
            Fragment fragment = fragments.get(shownTag);
            if (fragment != null) fragment.onResume();
            AppLog.getInstance().log(5, "EVENT, tabact resumed");
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onResume", e);
        }
    }

    @Override
    public final void onPause() {
        try {
            // The flag is cleared and the fragment paused before super.onPause, mirroring
            // onResume, which forwards only after super.
            resumed = false;
            Fragment fragment = fragments.get(shownTag);
            if (fragment != null) fragment.onPause();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onPause", e);
        }
        super.onPause();
    }

    @Override
    public final void onStop() {
        try {
            // Only the shown fragment is stopped. Hidden ones were already paused and stopped by
            // showTab when they were hidden.
            started = false;
            Fragment fragment = fragments.get(shownTag);
            if (fragment != null) fragment.onStop();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onStop", e);
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        try {
            // Every fragment is torn down, hidden ones included: first its view, then the fragment
            // itself.
            for (Fragment fragment : fragments.values()) {
                fragment.onDestroyView();
                fragment.onDestroy();
            }
            fragments.clear();
            // restart starts the new instance before this one finishes, so the new instance may
            // already own the field.
            if (instance == this) instance = null;
            AppLog.getInstance().log(5, "EVENT, tabact destroyed");
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onDestroy", e);
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        try {
            // All fragments, shown or hidden, write into the same bundle, so the keys they use
            // must not collide.
            for (Fragment fragment : fragments.values()) fragment.onSaveInstanceState(outState);
        } catch (Throwable e) {
            AppLog.getInstance().logError(3, "tabact onSaveInstanceState", e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Hidden fragments receive the configuration too, since their views stay in the
            // container.
            for (Fragment fragment : fragments.values()) fragment.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onConfigurationChanged", e);
        }
    }

    /**
     * Shows the tab's fragment in the container: the shown one is paused, stopped and hidden, the
     * new one is created on first use and then started and resumed as far as the activity is.
     */
    private void showTab(String tag) {
        try {
            // Showing the tab already shown returns at once, so no lifecycle call is repeated. On
            // the first call shownTag is null and the check fails.
            if (tag.equals(shownTag)) return;
            Fragment old = fragments.get(shownTag);
            if (old != null) {
                // A fragment is paused only if it was resumed and stopped only if it was started,
                // matching what the flags say it received. Its view is hidden but kept in the
                // container.
                if (resumed) old.onPause();
                if (started) old.onStop();
                if (old.getView() != null) old.getView().setVisibility(View.GONE);
            }
            Fragment fragment = fragments.get(tag);
            if (fragment == null) {
                // Any tag other than contacts or calllog gets a PhoneFragment.
                if (TAB_CONTACTS.equals(tag)) fragment = new ContactListFragment();
                else if (TAB_CALLLOG.equals(tag)) fragment = new CallLogFragment();
                else fragment = new PhoneFragment();
                fragments.put(tag, fragment);
                // The fragment is created with null saved state. If performCreateView returns
                // null, nothing is added, and later re-shows find no view to make visible.
                fragment.onAttach(this);
                fragment.onCreate(null);
                View view = fragment.performCreateView(getLayoutInflater(), container);
                if (view != null) {
                    // Views of all created tabs stack in the container; only the shown one is
                    // visible.
                    container.addView(view);
                    fragment.onViewCreated(view, null);
                }
            } else if (fragment.getView() != null) {
                fragment.getView().setVisibility(View.VISIBLE);
            }
            // For example, switching from phone to contacts sets tagPrevious to "phone" and
            // tagCurrent to "contacts". The very first call sets tagPrevious to an empty string.
            tagPrevious = shownTag == null ? "" : shownTag;
            tagCurrent = tag;
            shownTag = tag;
            // This brings the new or re-shown fragment up to the activity's current state, the
            // reverse of what was done to the old one above.
            if (started) fragment.onStart();
            if (resumed) fragment.onResume();
            refreshTabs(tagCurrent, tagPrevious);
            // Invalidating the menu makes the system call onPrepareOptionsMenu again, which swaps
            // the visible tab group.
            invalidateOptionsMenu();
            AppLog.getInstance().log(5, "EVENT, tabact tab shown: " + tag);
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact showTab " + tag, e);
        }
    }

    /** Marks the current tab in the tab bar and unmarks the previous one. */
    public final void refreshTabs(String current, String previous) {
        try {
            TextView previousTab = tabView(previous);
            // An empty or unknown previous tag maps to null, so nothing is unmarked on the first
            // show. The equals check keeps the tab marked when previous and current are the same.
            if (previousTab != null && !previous.equals(current)) markTab(previousTab, false);
            TextView currentTab = tabView(current);
            if (currentTab != null) markTab(currentTab, true);
        } catch (Throwable e) {
            AppLog.getInstance().logError(3, "tabact refreshTabs", e);
        }
    }

    /**
     * Tags that are not one of the three, including the empty string, yield null.
     */
    private TextView tabView(String tag) {
        if (TAB_PHONE.equals(tag)) return phoneTab;
        if (TAB_CONTACTS.equals(tag)) return contactsTab;
        if (TAB_CALLLOG.equals(tag)) return callLogTab;
        return null;
    }

    /**
     * Marking sets the selected state, a bold typeface and the marked color. Unmarking restores
     * normal weight and a transparent background.
     */
    private void markTab(TextView tab, boolean marked) {
        tab.setSelected(marked);
        tab.setTypeface(Typeface.DEFAULT, marked ? Typeface.BOLD : Typeface.NORMAL);
        tab.setBackgroundColor(marked ? ContextHelper.getColor(this, R.color.tabact_tab_marked) : Color.TRANSPARENT);
    }

    public final void setHeader(String title, String subtitle) {
        try {
            titleText = title;
            subtitleText = subtitle;
            // The null checks let the statics be set before onCreate has found the views.
            if (titleView != null) titleView.setText(title);
            if (subtitleView != null) subtitleView.setText(subtitle);
        } catch (Throwable e) {
            AppLog.getInstance().logError(3, "tabact setHeader", e);
        }
    }

    /** Starts TabAct anew and finishes this one. */
    public final void restart(String reason) {
        try {
            AppLog.getInstance().log(3, "EVENT, tabact restart: " + reason);
            // The new activity is started before this one finishes. Its onCreate sets instance,
            // and this one's onDestroy then leaves the field alone.
            startActivity(new Intent(this, TabAct.class));
            finish();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact restart", e);
        }
    }

    /** A click on the header's logo or title opens Settings with the account settings. */
    public final void onHeaderClick() {
        openScreen("settings_my_profile");
    }

    public final void openScreen(String name) {
        try {
            AppLog.getInstance().log(5, "EVENT, tabact openScreen: " + name);
            // Both names open Settings; only "settings_my_profile" adds a true boolean extra of
            // the same name. Unknown names are only logged.
            if (name.equals("settings") || name.equals("settings_my_profile")) {
                Intent intent = new Intent(this, Settings.class);
                if (name.equals("settings_my_profile")) intent.putExtra("settings_my_profile", true);
                startActivity(intent);
            } else if (name.equals("chatinbox")) {
                startActivity(new Intent(this, ChatInboxList.class));
            } else if (name.equals("logview")) {
                startActivity(new Intent(this, LogViewer.class));
            } else {
                AppLog.getInstance().log(2, "WARNING, tabact openScreen unknown screen: " + name);
            }
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact openScreen", e);
        }
    }

    public final void handleCommand(String arg, String cmd) {
        try {
            AppLog.getInstance().log(5, "EVENT, tabact handleCommand: " + cmd + ", arg: " + arg);
            if (cmd.equals("StartPresence")) {
                // The command takes effect only while a PhoneService instance exists; otherwise
                // nothing happens.
                if (PhoneService.instance != null) PhoneService.instance.startPresence();
            } else {
                AppLog.getInstance().log(2, "WARNING, tabact handleCommand unknown command: " + cmd);
            }
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact handleCommand", e);
        }
    }

    /** Closes a Call screen that is showing, then opens a video call to the number. */
    public final void startVideoCall(String number) {
        try {
            AppLog.getInstance().log(5, "EVENT, tabact startVideoCall: " + number);
            // The close task is posted to the Handler, so it runs after this method has returned.
            // The video flag is passed as the string "true", not a boolean.
            new Handler().post(new CloseCallTask());
            Intent intent = new Intent(this, Call.class);
            intent.putExtra("number", number);
            intent.putExtra("type", "outgoing");
            intent.putExtra("isvideocall", "true");
            startActivity(intent);
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact startVideoCall", e);
        }
    }

    /** onClick of the recents row's menu view (phone_recent_row). */
    public final void onRecentMenuClick(View v) {
        try {
            // Clicks are forwarded only while the fragment's static instance exists; otherwise
            // they are dropped.
            if (PhoneFragment.instance != null) PhoneFragment.instance.onRecentMenuClick(v, -1);
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onRecentMenuClick", e);
        }
    }

    /** onClick of the call log row's record view (call_log_row). */
    public final void onRecordClick(View v) {
        try {
            if (CallLogFragment.instance != null) CallLogFragment.instance.onRecordClick(v);
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onRecordClick", e);
        }
    }

    /** Codes 13 and 17 are the contacts permissions: the contacts and the recents are loaded again. */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            AppLog.getInstance().log(5, "EVENT, tabact onRequestPermissionsResult, code: " + requestCode);
            // Other codes still reach super and the log, then return here.
            if (requestCode != 13 && requestCode != 17) return;
            ContactListFragment contacts = ContactListFragment.instance;
            if (contacts != null) {
                // A fresh load task is created on the live fragment, stored as its loadTask and
                // linked back to the fragment before it is executed.
                ContactListFragment.LoadContactsTask task = contacts.new LoadContactsTask();
                contacts.loadTask = task;
                task.fragment = contacts;
                task.execute("");
            }
            // The phone tab's recents are filled again in the same way, independent of whether the
            // contacts tab exists.
            if (PhoneFragment.instance != null) PhoneFragment.instance.execPopulateTask();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "tabact onRequestPermissionsResult", e);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        try {
            // All items are added once, and visibility is then handled per tab in
            // onPrepareOptionsMenu. Chat inbox and send file share order 10.
            menu.add(GROUP_CONTACTS, MENU_CONTACTS_SEARCH, 0, R.string.tabact_menu_search);
            menu.add(GROUP_CONTACTS, MENU_CONTACTS_FILTER, 1, R.string.tabact_menu_filter);
            menu.add(GROUP_CONTACTS, MENU_CONTACTS_SORT, 2, R.string.tabact_menu_sort);
            menu.add(GROUP_CONTACTS, MENU_CONTACTS_ADD, 3, R.string.tabact_menu_add_contact);
            menu.add(GROUP_CONTACTS, MENU_CONTACTS_SYNC, 4, R.string.tabact_menu_sync);
            menu.add(GROUP_CALLLOG, MENU_CALLLOG_FILTER, 5, R.string.tabact_menu_filter);
            menu.add(GROUP_CALLLOG, MENU_CALLLOG_CLEAR, 6, R.string.tabact_menu_clear_call_log);
            menu.add(GROUP_PHONE, MENU_PHONE_CALL_ACCESS, 7, R.string.tabact_menu_call_access);
            menu.add(GROUP_PHONE, MENU_PHONE_ACCESS_NUMBER, 8, R.string.tabact_menu_access_number);
            menu.add(GROUP_PHONE, MENU_PHONE_RECONNECT, 9, R.string.tabact_menu_reconnect);
            menu.add(GROUP_ALL, MENU_CHAT_INBOX, 10, R.string.tabact_menu_chat_inbox);
            menu.add(GROUP_ALL, MENU_SEND_FILE, 10, R.string.tabact_menu_send_file);
            menu.add(GROUP_ALL, MENU_SETTINGS, 11, R.string.tabact_menu_settings);
            menu.add(GROUP_ALL, MENU_RATE, 12, R.string.tabact_menu_rate);
            menu.add(GROUP_ALL, MENU_REPORT, 13, R.string.tabact_menu_report);
            menu.add(GROUP_ALL, MENU_EXIT, 14, R.string.tabact_menu_exit);
        } catch (Throwable e) {
            AppLog.getInstance().logError(3, "tabact onCreateOptionsMenu", e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Only the shown tab's items and the common ones are offered. */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Each tab group is visible only while its tab is shown. Before any tab is shown, all
        // three are hidden.
        menu.setGroupVisible(GROUP_PHONE, TAB_PHONE.equals(shownTag));
        menu.setGroupVisible(GROUP_CONTACTS, TAB_CONTACTS.equals(shownTag));
        menu.setGroupVisible(GROUP_CALLLOG, TAB_CALLLOG.equals(shownTag));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        try {
            AppLog.getInstance().log(5, "EVENT, tabact menu item: " + item.getItemId());
            // Tab items call their fragment's static instance. They are visible only while that
            // tab is shown, after showTab has created its fragment.
            switch (item.getItemId()) {
                case MENU_CONTACTS_SEARCH:
                    ContactListFragment.instance.toggleSearchBox();
                    return true;
                case MENU_CONTACTS_FILTER:
                    ContactListFragment.instance.showFilterDialog();
                    return true;
                case MENU_CONTACTS_SORT:
                    ContactListFragment.instance.showSortDialog();
                    return true;
                case MENU_CONTACTS_ADD:
                    ContactListFragment.instance.addContact();
                    return true;
                case MENU_CONTACTS_SYNC:
                    ContactListFragment.instance.syncContacts();
                    return true;
                case MENU_CALLLOG_FILTER:
                    CallLogFragment.instance.showFilterDialog();
                    return true;
                case MENU_CALLLOG_CLEAR:
                    CallLogFragment.instance.confirmClearCallLog();
                    return true;
                case MENU_PHONE_CALL_ACCESS:
                    PhoneFragment.instance.showCallAccessDialog();
                    return true;
                case MENU_PHONE_ACCESS_NUMBER:
                    PhoneFragment.instance.onAccessNumber();
                    return true;
                case MENU_PHONE_RECONNECT:
                    PhoneFragment.instance.reConnect();
                    return true;
                case MENU_CHAT_INBOX:
                    AppLog.getInstance().openActivityFromMenu(this, "chatinbox", this);
                    return true;
                case MENU_SEND_FILE:
                    // The contact picker is started for a result with the "filetransfer" purpose
                    // and FileTransfer.REQUEST_DESTINATION as the request code.
                    AppLog.getInstance().pickContact(this, "filetransfer", FileTransfer.REQUEST_DESTINATION);
                    return true;
                case MENU_SETTINGS:
                    AppLog.getInstance().openActivityFromMenu(this, "settings", this);
                    return true;
                case MENU_RATE:
                    AppLog.getInstance().showRateDialog(this);
                    return true;
                case MENU_REPORT:
                    AppLog.getInstance().showProblemReport(this);
                    return true;
                case MENU_EXIT:
                    AppLog.getInstance().showExitAlert(this);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Throwable e) {
            // A failure is logged, and false reports the item as not handled.
            AppLog.getInstance().logError(2, "tabact onOptionsItemSelected", e);
            return false;
        }
    }

    /** Shows its tab when the tab bar entry is clicked. */
    private final class TabClickListener implements View.OnClickListener {
        /**
         * The tag is fixed at construction; each tab view gets its own listener.
         */
        private final String tag;

        TabClickListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            // Clicking the tab already shown changes nothing, because showTab returns early for
            // the same tag.
            showTab(tag);
        }
    }
}
