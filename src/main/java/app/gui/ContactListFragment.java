package app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.ListFragment;

import com.welravel.blacktievoipapp.AddEditContact;
import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.Chat;
import com.welravel.blacktievoipapp.ContactDetails;
import com.welravel.blacktievoipapp.FileTransfer;
import com.welravel.blacktievoipapp.MyApplication;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.TabAct;

import compat.ContextHelper;
import app.audio.AppFlags;
import app.audio.Initializer;
import permissions.PermissionRequester;
import settings.AppSettings;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact list tab. It shows contactEntries as rows, runs search, filter and sort, hands a picked
 * number back to other screens, and queues the contact sync upload.
 */
public final class ContactListFragment extends ListFragment {
    public static String appTitle = "";
    public static String appSubtitle = "";
    public static ContactListFragment instance;
    public static TabAct tabActivity;
    // Entries have the form "<display name>[ID_]<contact id>"
    public static ArrayList contactEntries;
    public static List<String> pendingNames;
    public static HashMap<String, String> extraValues = new HashMap<>();
    /**
     * Set to -1 once both contact permissions are granted, and to 1 while the permission button is
     * showing. The button is offered only while this is 0 or above.
     */
    public static int permissionStatus = 0;
    public static int sdkVersion = 0;
    public static String accountTypeKey = "";
    public static String accountNameKey = "";
    public static Uri rawContactsUri = null;
    public static String dataRawContactIdKey = "";
    public static String dataMimeTypeKey = "";
    public static String structuredNameMimeType = "";
    public static String displayNameKey = "";
    public static Uri dataUri = null;
    public static String phoneItemMimeType = "";
    public static String phoneNumberKey = "";
    public static String phoneTypeKey = "";
    public static String contentDirectory = "";
    public static int defaultPhoneType = 0;
    public EditText searchBox;
    public LinearLayout searchLayout;
    public LinearLayout toggleView = null;
    public LinearLayout toggleSpacer = null;
    public ToggleButton onlineToggle = null;
    public TextView emptyText = null;
    public Button permissionButton = null;
    public boolean showServerContactsOnly = false;
    public LoadContactsTask loadTask = null;
    public SyncContactsTask syncTask = null;
    public View rootView = null;
    /**
     * This is the adapter's backing list. Row i must describe entry i of contactEntries, because
     * clicks and photo lookups index contactEntries by row position.
     */
    public final ArrayList<HashMap<String, Object>> contactRows = new ArrayList<>();

    // ContactsContract constants are resolved by reflection on API level 5 and above
    static {
        if ((sdkVersion = AppFlags.sdkInt()) >= 5) {
            try {
                Class phoneClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                ((Integer) phoneClass.getField("TYPE_HOME").get(phoneClass)).intValue();
                ((Integer) phoneClass.getField("TYPE_MOBILE").get(phoneClass)).intValue();
                ((Integer) phoneClass.getField("TYPE_WORK").get(phoneClass)).intValue();
                // Numbers inserted by insertNewContact get this phone type.
                defaultPhoneType = (Integer) phoneClass.getField("TYPE_OTHER").get(phoneClass);
                ((Integer) phoneClass.getField("TYPE_FAX_HOME").get(phoneClass)).intValue();
                ((Integer) phoneClass.getField("TYPE_FAX_WORK").get(phoneClass)).intValue();
                ((Integer) phoneClass.getField("TYPE_PAGER").get(phoneClass)).intValue();
                phoneItemMimeType = (String) phoneClass.getField("CONTENT_ITEM_TYPE").get(phoneClass);
                phoneNumberKey = (String) phoneClass.getField("NUMBER").get(phoneClass);
                phoneTypeKey = (String) phoneClass.getField("TYPE").get(phoneClass);
                Class rawContactsClass = Class.forName("android.provider.ContactsContract$RawContacts");
                accountTypeKey = (String) rawContactsClass.getField("ACCOUNT_TYPE").get(rawContactsClass);
                accountNameKey = (String) rawContactsClass.getField("ACCOUNT_NAME").get(rawContactsClass);
                rawContactsUri = (Uri) rawContactsClass.getField("CONTENT_URI").get(rawContactsClass);
                Class dataClass = Class.forName("android.provider.ContactsContract$Data");
                dataUri = (Uri) dataClass.getField("CONTENT_URI").get(dataClass);
                dataRawContactIdKey = (String) dataClass.getField("RAW_CONTACT_ID").get(dataClass);
                dataMimeTypeKey = (String) dataClass.getField("MIMETYPE").get(dataClass);
                Class contactsDataClass = Class.forName("android.provider.ContactsContract$Contacts$Data");
                contentDirectory = (String) contactsDataClass.getField("CONTENT_DIRECTORY").get(contactsDataClass);
                Class structuredNameClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
                structuredNameMimeType = (String) structuredNameClass.getField("CONTENT_ITEM_TYPE").get(structuredNameClass);
                displayNameKey = (String) structuredNameClass.getField("DISPLAY_NAME").get(structuredNameClass);
            } catch (Throwable th) {
                // Fields read before the failing lookup keep their values. The remaining keys stay
                // "" and the URIs stay null.
                AppLog.getInstance().log(3,
                        new StringBuilder("ERROR, contactlist Throwable at contacts class loader: ")
                        .append(th.toString()).toString());
            }
        } else {
            defaultPhoneType = 7;
        }
    }

    @Override
    public final void onPause() {
        try {
            super.onPause();
            PhoneService.contactListVisible = true;
            // Pick-contact mode is cleared here, so later taps open contact details.
            PhoneService.pickContactMode = false;
            PhoneService.pickContactAction = "";
            AppLog.getInstance().log(5, "EVENT, contactlist paused");
            // The list is emptied and shows nothing until populateList fills contactRows again.
            ContactsAdapter specialAdapter = new ContactsAdapter(getActivity(), this.contactRows, new String[]{"name"}, new int[]{R.id.name});
            this.contactRows.clear();
            setListAdapter(specialAdapter);
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist onpause", th);
        }
    }

    @Override
    public final void onResume() {
        try {
            super.onResume();
            boolean legacy = AppFlags.legacyMode;
            PhoneService.lastUiActivityTime = SystemClock.elapsedRealtime();
            PhoneService.contactListVisible = true;
            AppLog.getInstance().log(5, "EVENT, contactlist resumed");
            // Each resume starts from the full list: the server-only toggle and the search text
            // are both reset.
            this.showServerContactsOnly = false;
            TextView box = this.searchBox;
            if (box != null) {
                // If the box held text, this change also starts a load through the text watcher.
                box.setText("");
            }
            appTitle = TabAct.titleText;
            appSubtitle = TabAct.subtitleText;
            TabAct tab = TabAct.instance;
            if (tab != null) {
                tab.setHeader(getContext().getString(R.string.loading_contacts), "EVENT");
            }
            // The task fills contactEntries in the background and then calls populateList on this
            // fragment.
            LoadContactsTask task = new LoadContactsTask();
            this.loadTask = task;
            task.fragment = this;
            task.execute("");
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist onresume", th);
        }
    }

    @Override
    public final void onStop() {
        try {
            super.onStop();
            PhoneService.contactListVisible = true;
            AppLog.getInstance().log(5, "EVENT, contactlist stopped");
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist onStop", th);
        }
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        try {
            AppLog.getInstance().log(4, "EVENT, contactlist onListItemClick");
            String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
            // Entries look like "Ann[ID_]42". The id starts 5 characters after the marker, so this
            // gives "42".
            String contactId = ((String) contactEntries.get(position)).substring(((String) contactEntries.get(position)).indexOf("[ID_]") + 5);
            // Outside pick mode, a tap opens the contact's details.
            if (!PhoneService.pickContactMode) {
                AppLog.getInstance().log(4, "EVENT, contactlist start activity ContactDetails");
                Intent intent = new Intent(getActivity(), ContactDetails.class);
                intent.putExtra("contact_id", contactId);
                intent.putExtra("is_contact", "true");
                intent.putExtra("name", name);
                startActivity(intent);
                return;
            }
            // Both number sets go into one list, phone numbers first. Entries whose first field is
            // null or empty are skipped.
            String[][] phoneNumbers = AppLog.getContactPhoneNumbers(contactId);
            String[][] otherNumbers = AppLog.getContactOtherNumbers(contactId);
            ArrayList numberList = new ArrayList();
            if (phoneNumbers != null && phoneNumbers.length > 0) {
                for (int i = 0; i < phoneNumbers.length; i++) {
                    if (phoneNumbers[i][0] != null && phoneNumbers[i][0].length() > 0) {
                        numberList.add(phoneNumbers[i][0]);
                    }
                }
            }
            if (otherNumbers != null && otherNumbers.length > 0) {
                for (int i = 0; i < otherNumbers.length; i++) {
                    if (otherNumbers[i][0] != null && otherNumbers[i][0].length() > 0) {
                        numberList.add(otherNumbers[i][0]);
                    }
                }
            }
            // A single number with a known action is used directly. Several numbers, no numbers,
            // or an unknown action fall through to the chooser dialog.
            if (numberList.size() == 1) {
                String number = (String) numberList.get(0);
                if (PhoneService.pickContactAction.equals("chat") || PhoneService.pickContactAction.equals("sms") || PhoneService.pickContactAction.equals("apisms") || PhoneService.pickContactAction.equals("nativesms") || PhoneService.pickContactAction.equals("voipsms") || PhoneService.pickContactAction.equals("voipchat")) {
                    Intent chatIntent = new Intent(getActivity(), Chat.class);
                    chatIntent.putExtra("action", PhoneService.pickContactAction);
                    chatIntent.putExtra("tofrom", number);
                    chatIntent.putExtra("tofromname", name);
                    chatIntent.putExtra("message", "");
                    startActivity(chatIntent);
                    return;
                }
                if (PhoneService.pickContactAction.equals("chatsms_sendcontact")) {
                    Intent sendContactIntent = new Intent(getActivity(), Chat.class);
                    sendContactIntent.putExtra("ct_number", number);
                    sendContactIntent.putExtra("ct_name", name);
                    // -1 is RESULT_OK. The calling activity receives the number and this activity
                    // closes.
                    getActivity().setResult(Activity.RESULT_OK, sendContactIntent);
                    getActivity().finish();
                    return;
                }
                if (PhoneService.pickContactAction.equals("group_chatsms")) {
                    Intent groupIntent = new Intent(getActivity(), Chat.class);
                    groupIntent.putExtra("groupchat_number", number);
                    groupIntent.putExtra("groupchat_name", name);
                    getActivity().setResult(Activity.RESULT_OK, groupIntent);
                    getActivity().finish();
                    return;
                }
                if (PhoneService.pickContactAction.equals("conference")) {
                    Intent conferenceIntent = new Intent(getActivity(), Call.class);
                    conferenceIntent.putExtra("conference_number", number);
                    getActivity().setResult(Activity.RESULT_OK, conferenceIntent);
                    getActivity().finish();
                    return;
                }
                if (PhoneService.pickContactAction.equals("transfer")) {
                    Intent transferIntent = new Intent(getActivity(), Call.class);
                    transferIntent.putExtra("transfer_number", number);
                    getActivity().setResult(Activity.RESULT_OK, transferIntent);
                    getActivity().finish();
                    return;
                }
                if (PhoneService.pickContactAction.equals("newcall")) {
                    Intent newCallIntent = new Intent(getActivity(), Call.class);
                    newCallIntent.putExtra("newcall_number", number);
                    getActivity().setResult(Activity.RESULT_OK, newCallIntent);
                    getActivity().finish();
                    return;
                }
                if (PhoneService.pickContactAction.equals("forwardcall")) {
                    Intent forwardIntent = new Intent(getActivity(), Call.class);
                    forwardIntent.putExtra("forward_number", number);
                    getActivity().setResult(Activity.RESULT_OK, forwardIntent);
                    getActivity().finish();
                    return;
                }
                if (PhoneService.pickContactAction.equals("filetransfer")) {
                    Intent fileIntent = new Intent(getActivity(), FileTransfer.class);
                    fileIntent.putExtra("destination", number);
                    startActivity(fileIntent);
                    return;
                }
            }
            // With no numbers, the dialog shows only the contact name as its title and no items.
            CharSequence[] numbers;
            if (numberList.size() > 0) {
                numbers = (CharSequence[]) numberList.toArray(new CharSequence[numberList.size()]);
            } else {
                numbers = new CharSequence[0];
            }
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(name);
                builder.setItems(numbers, new PickNumberListener(this, numbers, name));
                builder.create().show();
            } catch (Throwable th) {
                AppLog.getInstance().logError(2, "contactlist PickNumberForSMS", th);
            }
        } catch (Throwable th2) {
            AppLog.getInstance().logError(2, "contactlist onclick", th2);
        }
    }

    /**
     * If both contact permissions are already granted, this records that and refreshes the phone
     * tab. Otherwise it asks for them.
     */
    public final void askForContactsPermission() {
        try {
            // 0 is PERMISSION_GRANTED, and both READ and WRITE must be granted.
            if (ContextHelper.checkPermission(MyApplication.appContext, "android.permission.READ_CONTACTS") == 0
                    && ContextHelper.checkPermission(MyApplication.appContext, "android.permission.WRITE_CONTACTS") == 0) {
                permissionStatus = -1;
                AppLog.contactsPermissionState = -1;
                PhoneFragment phoneFragment = PhoneFragment.instance;
                if (phoneFragment != null) {
                    phoneFragment.execPopulateTask();
                }
            } else {
                AppLog.getInstance().log(5, "EVENT, contacts ask for contacts permission");
                // When no rationale is due, the system request is made at once with request code
                // 13.
                if (!PermissionRequester.shouldShowRationale(TabAct.instance, "android.permission.READ_CONTACTS")
                        && !PermissionRequester.shouldShowRationale(TabAct.instance, "android.permission.WRITE_CONTACTS")) {
                    PermissionRequester.requestPermissions(TabAct.instance,
                            new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}, 13);
                } else {
                    // When a rationale is due for either permission, a toast explains first and
                    // the same request follows 3000 ms later.
                    showToast(AppSettings.appName + " needs permission to access contacts");
                    new Handler().postDelayed(new PermissionRequestRunnable(), 3000L);
                }
            }
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contacts AskForContactsPermission", th);
        }
    }

    public final void showFilterDialog() {
        try {
            AppLog.getInstance().log(5, "EVENT, contactslist FilterContactsByPopup exec");
            // The online entry at index 2 exists only when presence is enabled.
            String[] items = AppLog.getInstance().isPresenceEnabled() ? new String[]{getContext().getString(R.string.ct_filter_all), getContext().getString(R.string.ct_filter_important), getContext().getString(R.string.ct_filter_online)} : new String[]{getContext().getString(R.string.ct_filter_all), getContext().getString(R.string.ct_filter_important)};
            int checked = 1;
            // Stored values 0, 1 and 2 select the same index, and any other value selects 0. The
            // default when unset is 1.
            int saved = AppLog.getInstance().getIntSetting("filtercontacts", 1, false);
            if (saved != 0) {
                if (saved != 1) {
                    if (saved == 2) {
                        checked = 2;
                    } else {
                        checked = 0;
                    }
                }
            } else {
                checked = 0;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getContext().getString(R.string.ct_filter_title));
            builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    if (which == 0) {
                        AppLog.getInstance().putSetting("filtercontacts", "0");
                    } else if (which == 1) {
                        AppLog.getInstance().putSetting("filtercontacts", "1");
                    } else if (which == 2) {
                        AppLog.getInstance().putSetting("filtercontacts", "2");
                    }
                    AppLog.getInstance().log(5,
                            new StringBuilder("EVENT, contactslist FilterContactsByPopup selected: ")
                            .append(Integer.toString(which)).toString());
                    // Every choice reloads the list. The task reports to the static instance, not
                    // necessarily this object.
                    ContactListFragment.this.loadTask = new LoadContactsTask();
                    ContactListFragment.this.loadTask.fragment = ContactListFragment.instance;
                    ContactListFragment.this.loadTask.execute("");
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(getContext().getString(R.string.btn_cancel), new NegativeDismissListener());
            builder.create().show();
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactslist SortContactsByPopup", th);
        }
    }

    public final void showSortDialog() {
        try {
            AppLog.getInstance().log(5, "EVENT, contactslist SortContactsByPopup exec");
            String[] items = {getContext().getString(R.string.ct_sort_importance), getContext().getString(R.string.ct_sort_name), getContext().getString(R.string.ct_sort_surname), getContext().getString(R.string.ct_sort_status)};
            // The default when unset is 1, which is the name entry.
            int saved = AppLog.getInstance().getIntSetting("sortcontacts", 1, false);
            // Unknown stored values check the first entry.
            int checked = 0;
            // stored value 3 belongs to the surname entry and 2 to the status entry
            if (saved != 0) {
                if (saved == 1) {
                    checked = 1;
                } else if (saved == 2) {
                    checked = 3;
                } else if (saved == 3) {
                    checked = 2;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getContext().getString(R.string.ct_sort_title));
            builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    if (which == 0) {
                        AppLog.getInstance().putSetting("sortcontacts", "0");
                    } else if (which == 1) {
                        AppLog.getInstance().putSetting("sortcontacts", "1");
                    } else if (which == 2) {
                        // Keep this the reverse of the mapping above: index 2 stores 3 and index 3
                        // stores 2.
                        AppLog.getInstance().putSetting("sortcontacts", "3");
                    } else if (which == 3) {
                        AppLog.getInstance().putSetting("sortcontacts", "2");
                    }
                    AppLog.getInstance().log(5,
                            new StringBuilder("EVENT, contactslist SortContactsByPopup selected: ")
                            .append(Integer.toString(which)).toString());
                    ContactListFragment.this.loadTask = new LoadContactsTask();
                    ContactListFragment.this.loadTask.fragment = ContactListFragment.instance;
                    ContactListFragment.this.loadTask.execute("");
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(getContext().getString(R.string.btn_cancel), new CancelDismissListener());
            builder.create().show();
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactslist SortContactsByPopup", th);
        }
    }

    /**
     * Binds the views inside rootView and installs all listeners. It needs getRootView() to be
     * non-null, otherwise the catch below logs the failure.
     */
    public final void setupViews() {
        try {
            this.searchLayout = (LinearLayout) getRootView().findViewById(R.id.layout_searchcont);
            AppLog.getInstance().applyBackground(getActivity(), this.searchLayout, 1);
            this.emptyText = (TextView) getRootView().findViewById(R.id.contacts_empty);
            this.permissionButton = (Button) getRootView().findViewById(R.id.permission_button);
            PhoneService.contactListVisible = true;
            this.searchBox = (EditText) getRootView().findViewById(R.id.searchcontacts);
            this.toggleView = (LinearLayout) getRootView().findViewById(R.id.toggle_view);
            this.toggleSpacer = (LinearLayout) getRootView().findViewById(R.id.toggle_spacer);
            this.onlineToggle = (ToggleButton) getRootView().findViewById(R.id.toggle_online);
            this.onlineToggle.setText(getContext().getString(R.string.toggle_servercontacts) + " " + AppLog.getInstance().getSetting("app_name", false));
            this.onlineToggle.setTextOn(getContext().getString(R.string.toggle_allcontacts));
            this.onlineToggle.setTextOff(getContext().getString(R.string.toggle_servercontacts) + " " + AppLog.getInstance().getSetting("app_name", false));
            AppLog.getInstance().getSetting("servercontacts", false);
            boolean legacy = AppFlags.legacyMode;
            // 8 is View.GONE. The server-contacts toggle is hidden here and again in populateList.
            this.toggleView.setVisibility(View.GONE);
            this.toggleSpacer.setVisibility(View.GONE);
            ImageButton imageButton = (ImageButton) getRootView().findViewById(R.id.btnbackspace);
            AppLog.getInstance().styleButton(getActivity(), imageButton, 0);
            // Theme 22 uses a grey backspace icon and light search text.
            if (AppLog.getInstance().getIntSetting("theme", 0, false) == 22) {
                imageButton.setImageResource(R.drawable.btn_backspace_min_txt_grey);
                // The resource color becomes an #AARRGGBB string, e.g. 0xFFEEEEEE gives
                // "#ffeeeeee".
                this.searchBox.setTextColor(Color.parseColor("#" + Integer.toHexString(ContextHelper.getColor(getActivity(), R.color.text_color_white_22))));
                this.searchBox.setHintTextColor(Color.parseColor("#cccccc"));
            }
            this.permissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AppLog.getInstance().log(5, "EVENT, contacts permission button click");
                    // The button is hidden before asking. populateList shows it again only while
                    // permissionStatus is 0 or above.
                    ContactListFragment.this.permissionButton.setVisibility(View.GONE);
                    ContactListFragment.this.askForContactsPermission();
                }
            });
            this.onlineToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Server-only mode hides the search box, and populateList then filters by the
                    // servercontacts setting.
                    ContactListFragment.this.showServerContactsOnly = ((ToggleButton) view).isChecked();
                    AppLog.getInstance().log(3, "EVENT, contactslist toggle contacts onclick");
                    if (ContactListFragment.this.showServerContactsOnly) {
                        ContactListFragment.this.searchLayout.setVisibility(View.GONE);
                    } else {
                        ContactListFragment.this.searchLayout.setVisibility(View.VISIBLE);
                    }
                    ContactListFragment.this.loadTask = new LoadContactsTask();
                    ContactListFragment.this.loadTask.fragment = ContactListFragment.instance;
                    ContactListFragment.this.loadTask.execute("");
                }
            });
            this.searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable editable) {
                }

                @Override
                public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    String trim = charSequence.toString().trim();
                    // A load also runs when characters were removed, so clearing the box back to
                    // empty brings back the full list.
                    if (trim.length() > 0 || before != 0) {
                        // Cleared again in onPostExecute of the load task.
                        PhoneService.contactSearchRunning = true;
                        ContactListFragment.this.loadTask = new LoadContactsTask();
                        ContactListFragment.this.loadTask.fragment = ContactListFragment.instance;
                        ContactListFragment.this.loadTask.execute(trim);
                    }
                }

                @Override
                public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }
            });
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    try {
                        AppLog.getInstance().log(5, "EVENT, contactlist onCreate backspace onclick");
                        String trim = ContactListFragment.this.searchBox.getText().toString().trim();
                        if (trim.length() > 0) {
                            // Drops the last character of the trimmed text, e.g. " ab " becomes
                            // "a".
                            String substring = trim.substring(0, trim.length() - 1);
                            ContactListFragment.this.searchBox.setText(substring);
                            ContactListFragment.this.searchBox.setSelection(substring.length());
                        }
                    } catch (Throwable th) {
                        AppLog.getInstance().logError(3, "set onclick for view fdsstte", th);
                    }
                }
            });
            imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    ContactListFragment.this.searchBox.setText("");
                    return true;
                }
            });
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // On brand 73 the long press is not consumed and no menu appears.
                    if (AppFlags.brandId == 73) {
                        return false;
                    }
                    AppLog.getInstance().log(5, "EVENT, contactlist onCreate listview onlongclick");
                    try {
                        final String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContactListFragment.this.getActivity());
                        builder.setTitle(name);
                        final CharSequence[] menuItems = {ContactListFragment.this.getContext().getString(R.string.menu_edit_contact), ContactListFragment.this.getContext().getString(R.string.menu_delete_contact)};
                        // The id is captured at long-press time and used by both menu actions.
                        final String contactId = ((String) ContactListFragment.contactEntries.get(position)).substring(((String) ContactListFragment.contactEntries.get(position)).indexOf("[ID_]") + 5);
                        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Items are matched by their displayed text against the same
                                // string resources used to build the menu.
                                if (menuItems[which].toString().equals(ContactListFragment.this.getContext().getString(R.string.menu_edit_contact))) {
                                    ContactListFragment fragment = ContactListFragment.this;
                                    try {
                                        AppLog.getInstance().log(4, "EVENT, contactlist EditContact called");
                                        Intent intent = new Intent(fragment.getActivity(), AddEditContact.class);
                                        intent.putExtra("action", "edit");
                                        intent.putExtra("id", contactId);
                                        intent.putExtra("name", name);
                                        intent.putExtra("numbertoadd", "");
                                        fragment.startActivity(intent);
                                    } catch (Throwable th) {
                                        AppLog.getInstance().logError(2, "contactlist EditContact", th);
                                    }
                                } else if (menuItems[which].toString().equals(ContactListFragment.this.getContext().getString(R.string.menu_delete_contact))) {
                                    ContactListFragment fragment = ContactListFragment.this;
                                    try {
                                        String title = fragment.getContext().getString(R.string.menu_delete_contact);
                                        String message = fragment.getContext().getString(R.string.delete_contact_alert);
                                        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(fragment.getActivity());
                                        confirmBuilder.setMessage(message);
                                        // The dialog is not cancelable, so only OK or Cancel
                                        // closes the confirmation.
                                        confirmBuilder.setCancelable(false);
                                        confirmBuilder.setPositiveButton(fragment.getContext().getString(R.string.btn_ok), new DeleteConfirmListener(fragment, contactId));
                                        confirmBuilder.setNegativeButton(fragment.getContext().getString(R.string.btn_cancel), new DeleteCancelListener());
                                        AlertDialog dialog = confirmBuilder.create();
                                        dialog.setTitle(title);
                                        dialog.setIcon(R.drawable.icon_warning);
                                        dialog.show();
                                    } catch (Throwable th) {
                                        AppLog.getInstance().logError(3, "contactlist DeleteContactAlert", th);
                                    }
                                }
                            }
                        });
                        builder.create().show();
                    } catch (Throwable th) {
                        AppLog.getInstance().logError(2, "contactlist OnItemLongClickListener", th);
                    }
                    return true;
                }
            });
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist StartContactsPage", th);
        }
    }

    // step records how far the method got and is written to the error log
    public final void populateList() {
        int step = 1;
        String filter;
        ContactsAdapter specialAdapter;
        try {
            AppLog.getInstance().log(3, "EVENT, contactslist toggle populateList called");
            step = 2;
            filter = this.searchBox.getText().toString();
            if (filter == null) {
                filter = "";
            }
            step = 4;
            // The list is emptied before any rebuilding, so every early return below leaves it
            // empty.
            specialAdapter = new ContactsAdapter(getActivity(), this.contactRows, new String[]{"name"}, new int[]{R.id.name});
            this.contactRows.clear();
            setListAdapter(specialAdapter);
        } catch (Throwable th) {
            AppLog appLog = AppLog.getInstance();
            appLog.logError(3, "contactlist populateList " + step, th);
            return;
        }
        boolean hasContacts;
        try {
            ArrayList entries = contactEntries;
            hasContacts = entries != null && entries.size() > 0;
            // Steps 6 and 7 record whether any entries were present.
            step = hasContacts ? 7 : 6;
        } catch (Throwable th) {
            step = 5;
            AppLog appLog = AppLog.getInstance();
            appLog.logError(3, "contactlist populateList " + step, th);
            return;
        }
        if (!hasContacts) {
            try {
                this.emptyText.setVisibility(View.VISIBLE);
                // An empty filter means there are no contacts at all. A non-empty filter means
                // nothing matched.
                if (filter.length() < 1) {
                    this.emptyText.setText(R.string.no_contacts);
                    if (AppFlags.brandId == 73) {
                        this.emptyText.setText("You don't have any contacts to display.");
                    }
                } else {
                    this.emptyText.setText(R.string.no_results);
                }
                step = 61;
                // The permission button appears only when the list is unfiltered, the status is 0
                // or above, the contact source is 1, and a permission request is possible.
                if (permissionStatus >= 0 && AppLog.getInstance() != null && filter.length() < 1
                        && AppLog.getInstance().getContactSource() == 1 && AppLog.getInstance().canRequestContactsPermission()) {
                    step = 62;
                    this.emptyText.setText(R.string.no_contacts_ext);
                    step = 63;
                    // Status 1 marks that the button is showing.
                    permissionStatus = 1;
                    this.permissionButton.setVisibility(View.VISIBLE);
                    this.permissionButton.setAllCaps(false);
                    this.permissionButton.setText(R.string.button_contactspermission);
                    TextView button = this.permissionButton;
                    // Paint flag 8 underlines the button text.
                    button.setPaintFlags(button.getPaintFlags() | 8);
                }
            } catch (Throwable th) {
                AppLog appLog = AppLog.getInstance();
                appLog.logError(3, "contactlist populateList " + step, th);
            }
            return;
        }
        String serverContacts;
        try {
            serverContacts = AppLog.getInstance().getSetting("servercontacts", false);
            boolean legacy = AppFlags.legacyMode;
            this.toggleView.setVisibility(View.GONE);
            this.toggleSpacer.setVisibility(View.GONE);
        } catch (Throwable th) {
            AppLog appLog = AppLog.getInstance();
            appLog.logError(3, "contactlist populateList " + step, th);
            return;
        }
        boolean serverOnly;
        String[] serverNumbers = null;
        try {
            serverOnly = this.showServerContactsOnly;
            if (serverOnly) {
                // With server-only on but no servercontacts setting, the method returns with the
                // list empty and no message shown.
                if (serverContacts.length() < 1) {
                    return;
                }
                // The setting is a comma-separated list of numbers, e.g. "100,200" gives two name
                // lookups.
                serverNumbers = serverContacts.split(",");
                if (serverNumbers == null || serverNumbers.length < 1) {
                    return;
                }
                step = 9;
            }
        } catch (Throwable th) {
            step = 8;
            AppLog appLog = AppLog.getInstance();
            appLog.logError(3, "contactlist populateList " + step, th);
            return;
        }
        if (serverOnly) {
            try {
                ArrayList serverNames = new ArrayList();
                for (int i = 0; i < serverNumbers.length; i++) {
                    if (serverNumbers[i] != null && serverNumbers[i].length() >= 1) {
                        String contactName = Call.getContactName(serverNumbers[i], false);
                        if (contactName != null && contactName.length() > 0) {
                            serverNames.add(contactName.trim());
                        }
                    }
                }
                AppLog.getInstance().log(3, "EVENT, contactslist populate servercontacts names.length: " + serverNames.size());
                step = 10;
                if (serverNames.size() < 1) {
                    // When no number resolves to a name, every entry is dropped.
                    contactEntries.clear();
                } else {
                    step = 11;
                    // This edits the shared contactEntries in place, so every reader sees the
                    // filtered list until the next load.
                    for (int i = 0; i < contactEntries.size(); i++) {
                        // Matching is by exact display name against the trimmed looked-up names,
                        // e.g. "Ann[ID_]42" is kept only if "Ann" was found.
                        if (!serverNames.contains(((String) contactEntries.get(i)).substring(0, ((String) contactEntries.get(i)).indexOf("[ID_]")))) {
                            contactEntries.remove(i);
                            // Stepping back after a removal makes sure the entry that shifted into
                            // slot i is also checked.
                            i--;
                        }
                    }
                }
                step = 12;
                ArrayList entries = contactEntries;
                if (entries == null || entries.size() <= 0) {
                    this.emptyText.setVisibility(View.VISIBLE);
                    if (filter.length() < 1) {
                        this.emptyText.setText(R.string.no_contacts);
                        if (AppFlags.brandId == 73) {
                            this.emptyText.setText("You don't have any contacts to display.");
                        }
                    } else {
                        this.emptyText.setText(R.string.no_results);
                    }
                    return;
                }
            } catch (Throwable th) {
                AppLog appLog = AppLog.getInstance();
                appLog.logError(3, "contactlist populateList " + step, th);
                return;
            }
        }
        step = 13;
        try {
            // Entries exist, so the empty text and permission button are hidden.
            this.emptyText.setVisibility(View.GONE);
            this.permissionButton.setVisibility(View.GONE);
            step = 14;
            int size = contactEntries.size();
            // Row i gets the name part of entry i, keeping rows aligned with contactEntries for
            // clicks and photos.
            for (int i = 0; i < size; i++) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("name", ((String) contactEntries.get(i)).substring(0, ((String) contactEntries.get(i)).indexOf("[ID_]")));
                this.contactRows.add(row);
            }
            step = 15;
            // The same adapter wraps contactRows, so setting it again shows the refilled rows.
            setListAdapter(specialAdapter);
            step = 16;
            AbsListView listView = getListView();
            step = 17;
            listView.setTextFilterEnabled(false);
        } catch (Throwable th) {
            AppLog appLog = AppLog.getInstance();
            appLog.logError(3, "contactlist populateList " + step, th);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist onConfigurationChanged", th);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            PhoneService.lastUiActivityTime = SystemClock.elapsedRealtime();
            // Load tasks started from dialogs and listeners report back to this static instance.
            instance = this;
            AppLog.getInstance().log(5, "EVENT, contactlist created");
            PhoneService.contactListVisible = true;
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist onCreate", th);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        try {
            // cancel(false) does not interrupt the thread. doInBackground checks isCancelled
            // before and after loading.
            if (this.loadTask != null && this.loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                this.loadTask.cancel(false);
            }
            if (this.syncTask != null && this.syncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                this.syncTask.cancel(false);
            }
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "phone onSaveInstanceState", th);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            AppLog.getInstance().log(3, "EVENT, contactlist onViewCreated");
            // The phone service is started first if none is running, then the views are bound.
            if (PhoneService.instance == null) {
                AppLog.getInstance().startPhoneService(getActivity(), "contactlist onCreateView");
            }
            setupViews();
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist onViewCreated", th);
        }
    }

    public final void addContact() {
        try {
            AppLog.getInstance().log(4, "EVENT, contactlist AddContacts called");
            Intent intent = new Intent(getActivity(), AddEditContact.class);
            intent.putExtra("action", "add");
            intent.putExtra("numbertoadd", "");
            startActivity(intent);
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist StartAddEditContacts", th);
        }
    }

    /**
     * Adds a contact named "!Sound Test" with number 555 through ContactsContract. Below API level
     * 5 it does nothing.
     */
    public final void insertNewContact() {
        if (sdkVersion < 5) {
            return;
        }
        try {
            ContentResolver contentResolver = getActivity().getContentResolver();
            if (contentResolver == null) {
                AppLog.getInstance().log(3, "ERROR, contactlist SaveNewContact cannot create ContentResolver");
                return;
            }
            ContentValues contentValues = new ContentValues();
            // Null account type and name create a raw contact that is not tied to any account.
            contentValues.put(accountTypeKey, (String) null);
            contentValues.put(accountNameKey, (String) null);
            Uri insert = contentResolver.insert(rawContactsUri, contentValues);
            // The new raw contact id, taken from the returned URI, links the name row to it.
            long parseId = ContentUris.parseId(insert);
            contentValues.clear();
            contentValues.put(dataRawContactIdKey, Long.valueOf(parseId));
            contentValues.put(dataMimeTypeKey, structuredNameMimeType);
            contentValues.put(displayNameKey, "!Sound Test");
            contentResolver.insert(dataUri, contentValues);
            // The phone row is inserted under the raw contact's data directory, so its raw contact
            // id comes from the path.
            Uri withAppendedPath = Uri.withAppendedPath(insert, contentDirectory);
            contentValues.clear();
            contentValues.put(dataMimeTypeKey, phoneItemMimeType);
            contentValues.put(phoneNumberKey, "555");
            contentValues.put(phoneTypeKey, Integer.valueOf(defaultPhoneType));
            getActivity().getContentResolver().insert(withAppendedPath, contentValues);
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist InsertContactNewApi", th);
        }
    }

    public final void toggleSearchBox() {
        try {
            if (this.searchLayout.getVisibility() == 0) {
                this.searchLayout.setVisibility(View.GONE);
                // Hiding clears the text. If the box was not empty, this reloads the full list
                // through the text watcher.
                this.searchBox.setText("");
            } else {
                this.searchLayout.setVisibility(View.VISIBLE);
            }
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist ShowHideSearchBox", th);
        }
    }

    public final void showToast(String str) {
        try {
            // Duration 1 is LENGTH_LONG, and gravity 16 centers the toast vertically.
            Toast makeText = Toast.makeText(getActivity(), str, 1);
            makeText.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            makeText.show();
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist ShowToast", th);
        }
    }

    public final void startChatActivity(String action, String name, String number) {
        try {
            // Brand 51 opens a web page in place of the chat screen.
            if (AppFlags.brandId == 51) {
                AppLog.getInstance().openUrl(getActivity(), "http://www.chatportal.example/#sp-bottom", "Chat");
                return;
            }
            boolean legacy = AppFlags.legacyMode;
            // Null arguments become empty strings.
            if (action == null) {
                action = "";
            }
            if (name == null) {
                name = "";
            }
            if (number == null) {
                number = "";
            }
            AppLog.getInstance().log(4, "EVENT, contactlist StartChatActivity for: " + action + " name: " + name + ", number: " + number);
            Intent intent = new Intent(getActivity(), Chat.class);
            // With an empty action, AppLog.getChatAction picks one from the number.
            intent.putExtra("action", action.length() <= 0 ? AppLog.getChatAction(number) : action);
            intent.putExtra("tofrom", number);
            intent.putExtra("tofromname", name);
            intent.putExtra("message", "");
            startActivity(intent);
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist StartChatActivity", th);
        }
    }

    /**
     * Shows a toast and runs syncContactsEx in a background task. A negative contactSyncLevel
     * disables sync.
     */
    public final void syncContacts() {
        try {
            if (AppFlags.contactSyncLevel < 0) {
                return;
            }
            AppLog.getInstance().log(1, "EVENT, " + getContext().getString(R.string.sync_toast));
            showToast(getContext().getString(R.string.sync_toast));
            this.syncTask = new SyncContactsTask();
            this.syncTask.execute("");
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist SyncContacts", th);
        }
    }

    /**
     * Builds a CSV of every contact with at least one number and queues it on the worker thread
     * for upload to contactSyncUrl.
     */
    public final void syncContactsEx() {
        try {
            if (AppFlags.contactSyncLevel < 0) {
                return;
            }
            ArrayList entries = contactEntries;
            // When no contacts are in memory they are loaded directly. If there are still none, an
            // alert is shown and nothing is uploaded.
            if (entries == null || entries.size() < 1) {
                AppLog.getInstance().loadContacts("");
            }
            ArrayList reloadedEntries = contactEntries;
            if (reloadedEntries == null || reloadedEntries.size() < 1) {
                AppLog.getInstance().showAlert(getActivity(), getContext().getString(R.string.sync_alert_title),
                        getContext().getString(R.string.sync_alert_msg), false);
                return;
            }
            AppLog.getInstance().log(3, "EVENT, contactlist SyncContactsEx exec");
            Long.toString(AppLog.now());
            // one CSV line per contact: name followed by five number columns
            String csv = "";
            int syncedCount = 0;
            for (int i = 0; i < contactEntries.size(); i++) {
                String entry = (String) contactEntries.get(i);
                if (entry != null && entry.trim().length() >= 1) {
                    // "Ann[ID_]42" splits into name "Ann" and id "42".
                    String name = entry.substring(0, entry.indexOf("[ID_]"));
                    String contactId = entry.substring(entry.indexOf("[ID_]") + 5);
                    String[][] phoneNumbers = AppLog.getContactPhoneNumbers(contactId);
                    String[][] otherNumbers = AppLog.getContactOtherNumbers(contactId);
                    String[] columns = {"", "", "", "", ""};
                    // Entries with neither kind of number are skipped and not counted.
                    if (name != null && contactId != null && (phoneNumbers != null && phoneNumbers.length > 0 || otherNumbers != null && otherNumbers.length > 0)) {
                        // Lines are joined by CRLF, with no line break after the last one.
                        if (csv.length() > 0) {
                            csv = csv + "\r\n";
                        }
                        String line = csv + name;
                        // Other numbers fill columns 0, 3, 1, 2, 4 in that order. Numbers beyond
                        // five are dropped.
                        if (otherNumbers != null) {
                            for (int j = 0; j < otherNumbers.length; j++) {
                                String number = otherNumbers[j][0];
                                if (number != null && number.length() > 0) {
                                    if (columns[0].length() < 1) {
                                        columns[0] = number;
                                    } else if (columns[3].length() < 1) {
                                        columns[3] = number;
                                    } else if (columns[1].length() < 1) {
                                        columns[1] = number;
                                    } else if (columns[2].length() < 1) {
                                        columns[2] = number;
                                    } else if (columns[4].length() < 1) {
                                        columns[4] = number;
                                    }
                                }
                            }
                        }
                        // Phone numbers then take the free columns in the order 0, 1, 2, 4, 3.
                        if (phoneNumbers != null) {
                            for (int j = 0; j < phoneNumbers.length; j++) {
                                String number = phoneNumbers[j][0];
                                if (number != null && number.length() > 0) {
                                    if (columns[0].length() < 1) {
                                        columns[0] = number;
                                    } else if (columns[1].length() < 1) {
                                        columns[1] = number;
                                    } else if (columns[2].length() < 1) {
                                        columns[2] = number;
                                    } else if (columns[4].length() < 1) {
                                        columns[4] = number;
                                    } else if (columns[3].length() < 1) {
                                        columns[3] = number;
                                    }
                                }
                            }
                        }
                        syncedCount++;
                        // For example, "Ann" with phone numbers A and B gives "Ann,A,B,,,,,,": the
                        // name, five columns, then three empty fields.
                        csv = line + "," + columns[0] + "," + columns[1] + "," + columns[2] + "," + columns[3] + "," + columns[4] + ",,,";
                    }
                }
            }
            String accountName = AppSettings.accountName;
            // The file name is the URL-encoded account name, plus "_" and the suffix when one is
            // set, e.g. "acct_2.dat".
            String fileName = URLEncoder.encode(AppSettings.accountSuffix.length() > 0 ? accountName + "_" + AppSettings.accountSuffix : accountName) + ".dat";
            AppLog.getInstance().log(5,
                    "contactlist SyncContactsEx " + Integer.toString(syncedCount) + "; ftpfilename: " + fileName
                    + "; contacts synced: " + csv.length());
            AppLog.getInstance().encodeWithKey(csv, "SYNC_KEY_PLACEHOLDER");
            // upload target has the form [scheme://][user[:password]@]host[:port][/directory]; only the
            // scheme is matched in any case, the user, password and directory keep theirs
            String host = AppFlags.contactSyncUrl.trim().replaceFirst("(?i)^(sftp|ftps|ftp)://", "");
            int atIndex = host.indexOf("@");
            String user;
            String password;
            // Credentials exist only when "@" comes after the first character. "user:pw@" splits
            // at the first colon, and "user@" gives an empty password.
            if (atIndex > 0) {
                String credentials = host.substring(0, atIndex);
                String rest = host.substring(atIndex + 1);
                host = (rest == null ? "" : rest).trim();
                int colonIndex = credentials.indexOf(":");
                if (colonIndex > 0) {
                    user = credentials.substring(0, colonIndex).trim();
                    password = credentials.substring(colonIndex + 1).trim();
                } else {
                    user = credentials.trim();
                    password = "";
                }
                if (user == null) {
                    user = "";
                }
                if (password == null) {
                    password = "";
                }
            } else {
                password = "";
                user = "";
            }
            int slashIndex = host.indexOf("/");
            String directory;
            // Everything after the first slash is the directory, and the rest is the host.
            if (slashIndex > 0) {
                directory = host.substring(slashIndex + 1).trim();
                String hostPart = host.substring(0, slashIndex);
                host = (hostPart == null ? "" : hostPart).trim();
            } else {
                directory = "";
            }
            int portIndex = host.indexOf(":");
            String hostName;
            String portText;
            // A port follows the first colon of the host, e.g. "files:2121" gives host "files" and
            // port "2121".
            if (portIndex > 0) {
                hostName = host.substring(0, portIndex);
                portText = host.substring(portIndex + 1);
            } else {
                hostName = host.trim();
                portText = "";
            }
            String portValue = portText == null ? "" : portText;
            String server = (hostName == null ? "" : hostName).trim();
            String port = portValue.trim();
            if (directory.length() >= 1) {
                // A slash is added unless the directory already ends with one, e.g. "up" gives
                // "up/acct.dat".
                fileName = (directory.lastIndexOf("/") < directory.length() - 1 ? directory + "/" : directory) + fileName;
            }
            // The worker is started only if it is not running. It is attached to the phone service
            // when there is one.
            if (!WorkerThread.running) {
                AppLog.getInstance().log(5, "EVENT, SyncContacts start worker thread for ftp upload because it is not running");
                PhoneService service = PhoneService.instance;
                Thread thread;
                if (service != null) {
                    service.workerThread = new WorkerThread(PhoneService.instance, true, 6);
                    thread = PhoneService.instance.workerThread;
                } else {
                    thread = new WorkerThread(null, true, 7);
                }
                thread.start();
            }
            WorkerThread.host = server;
            // The port defaults to 48745 and is replaced only by a numeric port taken from the
            // target.
            WorkerThread.port = 48745;
            if (port != null && port.length() > 0 && AppLog.isNumeric(port)) {
                WorkerThread.port = AppLog.parseInt(port, WorkerThread.port);
            }
            WorkerThread.user = user;
            WorkerThread.password = password;
            WorkerThread.remotePath = fileName;
            WorkerThread.payload = csv;
            WorkerThread.jobType = "contactsync";
            WorkerThread.jobArgument = "";
            WorkerThread.sourceUrl = AppFlags.contactSyncUrl.trim();
            // Raised last, after every job field has been filled in.
            WorkerThread.jobPending = true;
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist SyncContactsEx", th);
        }
    }

    /**
     * Returns rootView, which is null before inflation and after z(). A null is logged but still
     * returned.
     */
    public final View getRootView() {
        try {
            if (this.rootView == null) {
                AppLog.getInstance().log(2, "ERROR, contactlist getFview main view is NULL");
            }
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist getFview", th);
        }
        return this.rootView;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the caller adds the returned view to the container.
            this.rootView = layoutInflater.inflate(R.layout.contacts_list, viewGroup, false);
            AppLog.getInstance().prepareScreen(getActivity(), "");
            AppLog.getInstance().log(3, "EVENT, contactlist onCreateView");
            // Stored for ContactsAdapter, which themes its rows with this activity.
            tabActivity = (TabAct) getActivity();
            return this.rootView;
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist onCreateView", th);
            return null;
        }
    }

    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();
            // The static instance is cleared only if it still points to this fragment.
            if (instance == this) {
                instance = null;
            }
            PhoneService.contactListVisible = false;
            AppLog.getInstance().log(5, "EVENT, contactlist destroyed");
            if (this.loadTask != null) {
                // Detaching the fragment makes onPostExecute skip populateList.
                this.loadTask.fragment = null;
                // A running load is cancelled only when the activity is finishing.
                if (getActivity().isFinishing() && this.loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    this.loadTask.cancel(false);
                }
            }
            this.loadTask = null;
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "contactlist onDestroy", th);
        }
    }

    @Override
    public final void onDestroyView() {
        try {
            super.onDestroyView();
            this.rootView = null;
        } catch (Throwable th) {
            AppLog.getInstance().logError(3, "contactlist onDestroyView", th);
        }
    }

    /**
     * Loads contacts in the background, then repopulates the list and restores the header on the
     * UI thread.
     */
    public final class LoadContactsTask extends AsyncTask<String, Integer, String> {
        public ContactListFragment fragment = null;

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final void onPostExecute(String result) {
            try {
                String title = ContactListFragment.appTitle;
                PhoneService.contactSearchRunning = false;
                // Repopulates only while a fragment is attached, the list is marked visible, and
                // the load returned a result.
                if (this.fragment != null && PhoneService.contactListVisible && result != null) {
                    this.fragment.populateList();
                    TabAct tab = TabAct.instance;
                    if (tab != null) {
                        tab.setHeader(ContactListFragment.appTitle, ContactListFragment.appSubtitle);
                    }
                }
            } catch (Throwable th) {
                AppLog.getInstance().logError(2, "contactlist LoadContacts onPostExecute", th);
            }
        }

        @Override
        public final String doInBackground(String[] params) {
            try {
                Thread.currentThread().setName("AsyncTask LoadContactsTask");
                Initializer.init();
                if (isCancelled()) {
                    return null;
                }
                // params[0] is the search text, and full reloads pass "".
                AppLog.getInstance().loadContacts(params[0]);
                // on this build a "!Sound Test" contact is created when it is not among the first entries
                if ((params[0] == null || params[0].length() < 1) && AppFlags.brandId == 15) {
                    ArrayList entries = ContactListFragment.contactEntries;
                    if (entries != null) {
                        int size = entries.size();
                        boolean found = false;
                        // Only the first 10 entries are checked.
                        if (size > 10) {
                            size = 10;
                        }
                        int i = 0;
                        while (true) {
                            if (i >= size) {
                                break;
                            }
                            String name = ((String) ContactListFragment.contactEntries.get(i)).substring(0, ((String) ContactListFragment.contactEntries.get(i)).indexOf("[ID_]"));
                            // The comparison ignores case and surrounding spaces.
                            if (name != null && name.toLowerCase().trim().equals("!sound test")) {
                                found = true;
                                break;
                            }
                            i++;
                        }
                        if (!found) {
                            // Contacts are loaded again after the insert so the new entry is
                            // listed.
                            ContactListFragment.this.insertNewContact();
                            AppLog.getInstance().loadContacts(params[0]);
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }
            } catch (Throwable th) {
                AppLog.getInstance().logError(2, "contactlist LoadContacts doInBackground", th);
            }
            // "ok" is returned even after an exception, so the list is still repopulated.
            return "ok";
        }
    }

    public final class SyncContactsTask extends AsyncTask<String, Integer, String> {
        @Override
        public final void onPreExecute() {
        }

        @Override
        public final void onPostExecute(String result) {
        }

        @Override
        public final String doInBackground(String[] params) {
            try {
                if (AppFlags.contactSyncLevel < 0) {
                    return "disabled";
                }
                Thread.currentThread().setName("AsyncTask SyncContactsTask");
                Initializer.init();
                if (isCancelled()) {
                    return null;
                }
                // syncContactsEx queries the numbers of every contact, so it runs here rather than
                // on the UI thread.
                ContactListFragment.this.syncContactsEx();
                if (isCancelled()) {
                    return null;
                }
                return "ok";
            } catch (Throwable th) {
                AppLog.getInstance().logError(2, "contactlist SyncContactsTask doInBackground", th);
                return "ok";
            }
        }
    }

    /**
     * Rows use the contacts_row layout and show the contact photo for entry i of contactEntries,
     * or a default image.
     */
    public static final class ContactsAdapter extends SimpleAdapter {
        public ContactsAdapter(Context context, List<? extends Map<String, ?>> list, String[] strArr, int[] iArr) {
            super(context, list, R.layout.contacts_row, strArr, iArr);
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            View rowView = null;
            try {
                rowView = super.getView(position, view, viewGroup);
                if (rowView != null) {
                    LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.contacts_row_layout);
                    AppLog.getInstance().applyRowBackground(ContactListFragment.tabActivity, layout, 3);
                }
            } catch (Throwable th) {
                AppLog.getInstance().logError(2, "contactlist SpecialAdapter getView", th);
                return rowView;
            }
            // The recycled view is used only when the superclass returned null.
            if (rowView != null || view == null) {
                view = rowView;
            }
            try {
                if (view == null) {
                    AppLog.getInstance().log(2, "ERROR, phone SpecialAdapter getView, view is NULL");
                    return null;
                }
                ImageView imageView = (ImageView) view.findViewById(R.id.contacts_ct_img);
                boolean photoSet = false;
                ArrayList entries = ContactListFragment.contactEntries;
                if (entries == null) {
                    AppLog.getInstance().log(2, "ERROR, phone SpecialAdapter getView contactsNL is NULL");
                    if (AppLog.getInstance().isDarkTheme(TabAct.instance)) {
                        imageView.setImageResource(R.drawable.default_contact_img_black);
                    } else {
                        imageView.setImageResource(R.drawable.default_contact_img_white);
                    }
                    return view;
                }
                // A position past the end of the entries gets the default image.
                if (position >= entries.size()) {
                    AppLog.getInstance().log(3, "WARNING, phone SpecialAdapter getView index is: " + Integer.toString(position) + " and contactsNL.size() is: " + Integer.toString(ContactListFragment.contactEntries.size()));
                    if (AppLog.getInstance().isDarkTheme(TabAct.instance)) {
                        imageView.setImageResource(R.drawable.default_contact_img_black);
                    } else {
                        imageView.setImageResource(R.drawable.default_contact_img_white);
                    }
                    return view;
                }
                String contactId = ((String) ContactListFragment.contactEntries.get(position)).substring(((String) ContactListFragment.contactEntries.get(position)).indexOf("[ID_]") + 5).trim();
                // Empty ids and "-1" are never looked up.
                if (contactId != null && contactId.length() > 0 && !contactId.equals("-1")) {
                    if (AppLog.photoLookupCache == null) {
                        AppLog.photoLookupCache = new HashMap<>();
                    }
                    long now = AppLog.now();
                    // contacts without a photo are remembered for 30 days
                    if (AppLog.photoLookupCache.containsKey(contactId)) {
                        long lastLookup = AppLog.photoLookupCache.get(contactId).longValue();
                        // 2592000000 ms is 30 days (30 × 86,400,000 ms), and stored times of 0 or
                        // less also expire. On expiry this row still shows the default image, and
                        // the next render looks the photo up again.
                        if (lastLookup <= 0L || now - lastLookup > 2592000000L) {
                            AppLog.photoLookupCache.remove(contactId);
                            AppLog.photoCacheDirty = true;
                        }
                    } else {
                        // The id is parsed as a long, giving -1 when it is not numeric.
                        Uri uri = AppLog.getInstance().getContactPhotoUri(AppLog.parseLong(contactId, -1L));
                        if (uri != null) {
                            imageView.setImageURI(uri);
                            photoSet = true;
                        } else {
                            // The miss is recorded with the current time, so the lookup is skipped
                            // until the entry expires.
                            AppLog.photoLookupCache.put(contactId, now);
                            AppLog.photoCacheDirty = true;
                        }
                    }
                }
                if (!photoSet) {
                    if (AppLog.getInstance().isDarkTheme(TabAct.instance)) {
                        imageView.setImageResource(R.drawable.default_contact_img_black);
                    } else {
                        imageView.setImageResource(R.drawable.default_contact_img_white);
                    }
                }
                return view;
            } catch (Throwable th) {
                AppLog.getInstance().logError(2, "contactlist SpecialAdapter getView", th);
                return view;
            }
        }
    }
}
