/*
 * The AppLog singleton is created lazily from MyApplication.appContext. It owns one private
 * SharedPreferences file that every setting, stored list and cache goes through. Lists such as the
 * call log, pinned recents, contact names and photo misses are saved as escaped tab/newline text
 * by formatList and read back by parseList. putSetting reloads AppSettings and AppFlags on every
 * write. Contacts come from ContactsContract queries that always close their cursors and return
 * empty results rather than null. loadRecents merges starred contacts, PhoneService.pinnedRecents
 * and the call log into PhoneService.recents. logStartup must run before contactNames is read, and
 * flushLogs writes it back.
 */
package app.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.AppFlags;

import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.Chat;
import com.welravel.blacktievoipapp.Exiter;
import com.welravel.blacktievoipapp.MyApplication;
import com.welravel.blacktievoipapp.PhoneService;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.TabAct;

import compat.ContextHelper;
import config.Globals;
import settings.AppSettings;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's common helper, one instance over MyApplication.appContext: the kept log, the settings
 * store (one SharedPreferences), number and list parsing, contacts through ContactsContract, the
 * stored call log and the recents, native calls and API requests, screen styling and the exit,
 * rate and problem report dialogs.
 */
public final class AppLog
{
    /** Lines with a level above this are dropped. */
    public static int logLevel = 3;
    /** number -> "name_*_contactId" (or "name - " as ChatInboxList caches it); kept by flushLogs and logStartup. */
    public static HashMap<String, String> contactNames;
    /** contact id -> time of a photo lookup that found nothing. */
    public static HashMap<String, Long> photoLookupCache;
    /**
     * flushLogs writes photoLookupCache back only while this is true, and clears it once the write
     * is done.
     */
    public static boolean photoCacheDirty = false;
    /** -1 once both contact permissions are granted. */
    public static int contactsPermissionState = 0;

    private static final String TAG = "VoipApp";
    private static final int MAX_LOG_LINES = 2000;
    /** Stored lists: fields end with a tab, rows with a newline; backslash escapes both. */
    private static final char FIELD_END = '\t';
    private static final char ROW_END = '\n';
    /**
     * The account name is appended to this prefix, giving each account its own key; for example,
     * account "100" is stored under "calllog_100".
     */
    private static final String KEY_CALLLOG = "calllog_";
    private static final String KEY_PINNED = "pinnedrecents";
    private static final String KEY_NAMES = "contactnames";
    private static final String KEY_PHOTOS = "photolookups";

    /**
     * Created once by getInstance and never replaced.
     */
    private static AppLog instance;
    /**
     * Static and written from any thread; every access synchronizes on this list itself.
     */
    private static final ArrayList<String> logLines = new ArrayList<String>();
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized block in
     * log.
     */
    private static final SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** BLF state per watched number; element 0 is the state. */
    public final HashMap<String, List<String>> blfStates = new HashMap<String, List<String>>();

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Held so that cancelProgress, or the next showLoading, can cancel the notice already showing.
     */
    private Toast loadingToast;
    /**
     * darkTheme and textColor keep their light defaults until initResources runs, and the styling
     * helpers read whatever it last set.
     */
    private boolean darkTheme = false;
    private int textColor = Color.BLACK;

    private AppLog(Context context)
    {
        this.context = context;
        // packageName + "_preferences" is the file Android's default shared preferences use, so
        // this store holds the same values as the app's preference screens.
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized AppLog getInstance()
    {
        // The method is synchronized so two threads cannot each create an instance.
        if (instance == null)
        {
            instance = new AppLog(MyApplication.appContext);
            // The log level is read only once, when the instance is created; an empty or
            // non-numeric "loglevel" keeps the default 3.
            logLevel = parseInt(instance.getSetting("loglevel", true), logLevel);
        }
        return instance;
    }

    // ---- log ----

    public void log(int level, String text)
    {
        // Lower levels are more important: with logLevel 3, levels 1 to 3 are kept and 4 and 5 are
        // dropped, both from the kept lines and from the Android log.
        if (level > logLevel) return;
        synchronized (logLines)
        {
            logLines.add(logTimeFormat.format(new Date()) + " " + text);
            if (logLines.size() > MAX_LOG_LINES) logLines.remove(0);
        }
        // Level mapping for the Android log: 2 or below is ERROR, 3 is WARN, 4 is INFO, and
        // anything above is DEBUG.
        android.util.Log.println(level <= 2 ? android.util.Log.ERROR : level == 3 ? android.util.Log.WARN : level == 4 ? android.util.Log.INFO : android.util.Log.DEBUG, TAG, text);
    }

    public void logError(int level, String text, Throwable t)
    {
        log(level, t == null ? text : text + ": " + t.toString());
        // The stack trace goes only to the Android log, never into the kept lines, and only when
        // the level passes the filter.
        if (level <= logLevel && t != null) android.util.Log.println(android.util.Log.ERROR, TAG, android.util.Log.getStackTraceString(t));
    }

    /** The kept lines, oldest first. */
    public List<String> getLogLines()
    {
        synchronized (logLines)
        {
            // A copy is returned so callers can iterate without holding the lock and without
            // seeing lines added later.
            return new ArrayList<String>(logLines);
        }
    }

    public String getLogText()
    {
        StringBuilder sb = new StringBuilder();
        // Every line ends with a newline, including the last one; no lines gives "".
        for (String line : getLogLines()) sb.append(line).append('\n');
        return sb.toString();
    }

    /** The log mode: 0 while logging is off, else the log level (above 1 shows account names). */
    public static int getMode()
    {
        // Only the exact value "true" (after trimming) turns logging on. For example, "log" =
        // "true" with logLevel 4 gives 4, and "yes" gives 0.
        return getInstance().getSetting("log", true).equals("true") ? logLevel : 0;
    }

    // ---- settings ----

    /** The stored value, "" when unset; trimmed when trim is true. */
    public String getSetting(String key, boolean trim)
    {
        String s = prefs.getString(key, "");
        return trim ? s.trim() : s;
    }

    /** Stores the value; AppSettings and an existing AppFlags read the settings again. */
    public void putSetting(String key, String value)
    {
        // commit() writes synchronously, so the stored value is in place before the two reloads
        // below read the settings again.
        prefs.edit().putString(key, value == null ? "" : value).commit();
        AppSettings.load();
        AppFlags.reload();
    }

    public int getIntSetting(String key, int def, boolean trim)
    {
        // Any value that is not an integer falls back to def; for example, "" or "2a" with def 1
        // gives 1.
        return parseInt(getSetting(key, trim), def);
    }

    /** The account the call log is kept for: the username. */
    public String getAccount()
    {
        return AppSettings.username;
    }

    public static boolean isRegistered(String account)
    {
        // The account is only checked for being non-empty and is not compared with the account
        // that PhoneService registered.
        return account != null && account.length() > 0 && PhoneService.isRegistered();
    }

    // ---- parsing and numbers ----

    public static long parseLong(String s, long def)
    {
        try
        {
            // Surrounding spaces are trimmed, so " 12 " gives 12. A null s or text like "1.5"
            // throws inside the try and returns def.
            return Long.parseLong(s.trim());
        }
        catch (Throwable t)
        {
            return def;
        }
    }

    public static int parseInt(String s, int def)
    {
        try
        {
            // Same rules as parseLong; a value outside the int range, such as "3000000000", also
            // returns def.
            return Integer.parseInt(s.trim());
        }
        catch (Throwable t)
        {
            return def;
        }
    }

    /** An integer: digits with an optional leading minus. */
    public static boolean isNumeric(String s)
    {
        // "-12" passes; "+12", "1.0" and "" do not.
        return s != null && s.matches("-?[0-9]+");
    }

    /** A phone number: digits with an optional leading plus. */
    public static boolean isValidNumber(String s)
    {
        // "+4912" passes; "-1", "+" and "" do not.
        return s != null && s.matches("\\+?[0-9]+");
    }

    public static boolean hasText(String s)
    {
        // A string of only whitespace counts as empty.
        return s != null && s.trim().length() > 0;
    }

    /** Drops spaces, dashes, dots and brackets: "+1 (555) 010-0100" gives "+15550100100". */
    public static String normalizeNumber(String s)
    {
        if (s == null) return "";
        // Only whitespace, '-', '.', parentheses and square brackets are removed; other characters
        // such as '/' or '#' are kept, and null gives "".
        return s.trim().replaceAll("[\\s\\-.()\\[\\]]", "");
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static String formatDate(long ms)
    {
        // A new formatter is made on each call, so concurrent callers never share one; it uses the
        // device time zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    /** Reads the stored form of a list of string lists (see formatList). */
    public static ArrayList<List<String>> parseList(String data)
    {
        ArrayList<List<String>> rows = new ArrayList<List<String>>();
        // Null or empty data gives an empty list, never null.
        if (data == null || data.length() == 0) return rows;
        ArrayList<String> row = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            // A backslash escapes the next character. A lone backslash at the very end of the data
            // has nothing to escape, so the branches below keep it as a literal character.
            if (c == '\\' && i + 1 < data.length())
            {
                char n = data.charAt(++i);
                // "\t" and "\n" become tab and newline, and any other escaped character stands for
                // itself, so "\\" yields one backslash.
                field.append(n == 't' ? FIELD_END : n == 'n' ? ROW_END : n);
            }
            else if (c == FIELD_END)
            {
                row.add(field.toString());
                field.setLength(0);
            }
            else if (c == ROW_END)
            {
                // A row end always adds the row, even an empty one, so "\n" parses as one empty
                // row; callers check the row size.
                rows.add(row);
                row = new ArrayList<String>();
            }
            else field.append(c);
        }
        // Text not closed by a tab or newline still forms a last field and row: "a\tb" gives [[a,
        // b]], the same as "a\tb\t\n".
        if (field.length() > 0) row.add(field.toString());
        if (row.size() > 0) rows.add(row);
        return rows;
    }

    /** Each field ends with a tab and each row with a newline; backslash, tab and newline are escaped. */
    private static String formatList(List<? extends List<String>> rows)
    {
        StringBuilder sb = new StringBuilder();
        for (List<String> row : rows)
        {
            for (String f : row)
            {
                String s = f == null ? "" : f;
                // Backslashes must be escaped first; if tabs were replaced first, the backslash
                // added for a tab would be doubled and read back as a backslash followed by "t". A
                // null field is stored as "".
                sb.append(s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")).append(FIELD_END);
            }
            // Every row ends with a newline, even an empty one, so [[a, b], [c]] becomes
            // "a\tb\t\nc\t\n" and parseList returns it unchanged.
            sb.append(ROW_END);
        }
        return sb.toString();
    }

    /** "sms" for phone numbers (6 to 20 digits or spaces after an optional "+"), else "chat". */
    public static String getChatAction(String number)
    {
        String s = number == null ? "" : number.trim();
        // Everything up to and including the first "+" is dropped: "+49 151 234567" becomes "49
        // 151 234567" (13 characters), which gives sms.
        if (s.indexOf("+") >= 0) s = s.substring(s.indexOf("+") + 1);
        // Only digits and spaces are allowed, so "12345" (too short) or any name gives chat.
        return s.matches("^[0-9 ]{6,20}$") ? "sms" : "chat";
    }

    /** The text XOR-ed byte by byte with the key (repeated), Base64 encoded. */
    public String encodeWithKey(String text, String key)
    {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        // Byte i is XOR-ed with key byte i % key length; with a two-byte key, bytes 0, 2, 4 use
        // the first key byte and bytes 1, 3, 5 the second.
        for (int i = 0; i < data.length && k.length > 0; i++) data[i] = (byte) (data[i] ^ k[i % k.length]);
        // NO_WRAP keeps the Base64 output on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // ---- contacts ----

    private static boolean hasContactsPermission()
    {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return ContextHelper.checkPermission(getInstance().context, Manifest.permission.READ_CONTACTS) == 0;
    }

    /**
     * Fills ContactListFragment.contactEntries with "name[ID_]id" for the contacts whose name holds
     * the filter text. "filtercontacts": 0 all, 1 starred first, 2 only contacts online in
     * PhoneService.presence. "sortcontacts": 1 name, 3 surname, 0 starred first, 2 online first.
     */
    public void loadContacts(String filter)
    {
        // The list is created before the try, so the finally block always publishes a list, even
        // an empty one when permission is missing.
        ArrayList entries = new ArrayList();
        Cursor c = null;
        try
        {
            if (!hasContactsPermission())
            {
                log(3, "EVENT, loadContacts: no contacts permission");
                return;
            }
            String selection = null;
            String[] args = null;
            if (filter != null && filter.trim().length() > 0)
            {
                selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
                // The filter is passed as a bound argument with "%" on each side, so it matches
                // anywhere in the name; a "%" or "_" typed by the user also acts as a LIKE
                // wildcard.
                args = new String[]{"%" + filter.trim() + "%"};
            }
            c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED},
                    selection, args, null);
            // The defaults are filter 1 and sort 1 when a setting is empty or not a number.
            int filterMode = getIntSetting("filtercontacts", 1, false);
            int sortMode = getIntSetting("sortcontacts", 1, false);
            final HashSet<String> starred = new HashSet<String>();
            final HashSet<String> online = new HashSet<String>();
            while (c != null && c.moveToNext())
            {
                String id = c.getString(0);
                String name = c.getString(1);
                // Rows without an id or a non-blank name are skipped.
                if (id == null || name == null || name.trim().length() == 0) continue;
                String entry = name.trim() + "[ID_]" + id;
                if (c.getInt(2) == 1) starred.add(entry);
                // Presence is looked up only when a mode needs it, because isOnline queries both
                // phone and SIP data for the contact.
                if (filterMode == 2 || sortMode == 2)
                {
                    if (isOnline(id)) online.add(entry);
                    if (filterMode == 2 && !online.contains(entry)) continue;
                }
                entries.add(entry);
            }
            // All three sorts are stable, so each later sort only moves its group to the front and
            // keeps the earlier order inside each group. Example: with filter 1, [Carl, Bob*,
            // Anna] is sorted to [Anna, Bob, Carl] and then to [Bob, Anna, Carl].
            Collections.sort(entries, sortMode == 3 ? new TrimmedStringComparator() : new CaseInsensitiveComparator());
            if (sortMode == 2) Collections.sort(entries, new MembershipComparator(online));
            // Starred is applied last, so when both sorts run, starred contacts come ahead of
            // online ones.
            if (sortMode == 0 || filterMode == 1) Collections.sort(entries, new MembershipComparator(starred));
            log(5, "EVENT, loadContacts: " + entries.size() + " entries, filter " + filterMode + ", sort " + sortMode);
        }
        catch (Throwable t)
        {
            logError(2, "commongui loadContacts", t);
        }
        finally
        {
            // If an exception happens part-way, the entries gathered so far are published
            // unsorted.
            if (c != null) c.close();
            ContactListFragment.contactEntries = entries;
        }
    }

    /** Puts the members of the set first; a stable sort keeps the order inside each part. */
    private static final class MembershipComparator implements Comparator
    {
        private final HashSet<String> first;

        MembershipComparator(HashSet<String> first)
        {
            this.first = first;
        }

        public int compare(Object a, Object b)
        {
            // The result is -1 when only a is in the set and 1 when only b is; it is 0 when both
            // or neither are, which lets the stable sort keep the earlier order.
            return (first.contains(b) ? 1 : 0) - (first.contains(a) ? 1 : 0);
        }
    }

    /** True when a number or SIP address of the contact has a presence state other than "0". */
    private static boolean isOnline(String contactId)
    {
        ArrayList<String[]> numbers = new ArrayList<String[]>();
        Collections.addAll(numbers, getContactPhoneNumbers(contactId));
        Collections.addAll(numbers, getContactOtherNumbers(contactId));
        for (String[] n : numbers)
        {
            // Presence is keyed by the number exactly as stored in the contact (trimmed), without
            // normalizeNumber.
            String state = PhoneService.presence.get(n[0]);
            // Only the part before "_#_" is the state; for example, "1_#_x" counts as "1", which
            // means online.
            if (state != null && state.indexOf("_#_") >= 0) state = state.substring(0, state.indexOf("_#_"));
            if (state != null && state.length() > 0 && !state.equals("0")) return true;
        }
        return false;
    }

    /** The contact's phone numbers as {number, type} rows. */
    public static String[][] getContactPhoneNumbers(String contactId)
    {
        return queryContactData(contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE);
    }

    /** The contact's SIP addresses as {address, type} rows. */
    public static String[][] getContactOtherNumbers(String contactId)
    {
        return queryContactData(contactId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, ContactsContract.CommonDataKinds.SipAddress.TYPE);
    }

    private static String[][] queryContactData(String contactId, String mimeType, String valueColumn, String typeColumn)
    {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        Cursor c = null;
        try
        {
            // A null id or missing permission gives an empty array without a query.
            if (contactId != null && hasContactsPermission())
            {
                c = getInstance().context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{valueColumn, typeColumn},
                        ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId.trim(), mimeType}, null);
                while (c != null && c.moveToNext())
                {
                    String value = c.getString(0);
                    // Blank values are skipped and a null type is stored as "".
                    if (value != null && value.trim().length() > 0) rows.add(new String[]{value.trim(), c.getString(1) == null ? "" : c.getString(1)});
                }
            }
        }
        catch (Throwable t)
        {
            getInstance().logError(2, "commongui queryContactData " + mimeType, t);
        }
        finally
        {
            if (c != null) c.close();
        }
        // Always returns an array, possibly empty, never null.
        return rows.toArray(new String[rows.size()][]);
    }

    /** The contact's photo URI, null when the contact has none. */
    public Uri getContactPhotoUri(long contactId)
    {
        // A negative id, such as the "-1" that recentsRow stores for unknown numbers, returns null
        // without a query.
        if (contactId < 0) return null;
        Cursor c = null;
        try
        {
            c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.PHOTO_URI},
                    ContactsContract.Contacts._ID + " = ?", new String[]{Long.toString(contactId)}, null);
            // An empty PHOTO_URI column also means no photo.
            if (c != null && c.moveToFirst() && hasText(c.getString(0))) return Uri.parse(c.getString(0));
        }
        catch (Throwable t)
        {
            logError(2, "commongui getContactPhotoUri", t);
        }
        finally
        {
            if (c != null) c.close();
        }
        return null;
    }

    /** The contact's thumbnail photo, null when the contact has none. */
    public Bitmap getContactPhoto(long contactId)
    {
        try
        {
            if (contactId < 0) return null;
            // The two-argument openContactPhotoInputStream opens the thumbnail, not the full-size
            // photo.
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            if (in == null) return null;
            try
            {
                // decodeStream returns null for data it cannot decode.
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                // The stream is closed even when decoding throws.
                in.close();
            }
        }
        catch (Throwable t)
        {
            logError(2, "commongui getContactPhoto", t);
            return null;
        }
    }

    /** True when the contact is starred. */
    public boolean isFavorite(String contactId)
    {
        Cursor c = null;
        try
        {
            // A null contactId throws on trim inside the try, so it gives false.
            c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.STARRED},
                    ContactsContract.Contacts._ID + " = ?", new String[]{contactId.trim()}, null);
            return c != null && c.moveToFirst() && c.getInt(0) == 1;
        }
        catch (Throwable t)
        {
            logError(2, "commongui isFavorite", t);
            return false;
        }
        finally
        {
            if (c != null) c.close();
        }
    }

    /** Stars or unstars the contact. */
    public void setFavorite(String contactId, boolean favorite)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
            context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                    ContactsContract.Contacts._ID + " = ?", new String[]{contactId.trim()});
            // Starred contacts become pinned rows in loadRecents, so the recents are marked for
            // rebuilding.
            PhoneService.recentsChanged = true;
            log(5, "EVENT, commongui setFavorite " + contactId + ": " + favorite);
        }
        catch (Throwable t)
        {
            logError(2, "commongui setFavorite", t);
        }
    }

    /** Where contacts come from; 1 is the phone's contacts. */
    public int getContactSource()
    {
        // An empty or non-numeric setting gives 1.
        return getIntSetting("contactsource", 1, false);
    }

    /** True while READ_CONTACTS or WRITE_CONTACTS is missing and contactsPermissionState is not -1. */
    public boolean canRequestContactsPermission()
    {
        // Once the state is -1, asking is off even while a permission is still missing.
        return contactsPermissionState >= 0
                && (ContextHelper.checkPermission(context, Manifest.permission.READ_CONTACTS) != 0
                || ContextHelper.checkPermission(context, Manifest.permission.WRITE_CONTACTS) != 0);
    }

    /** Loads contactNames (and the photo miss cache when none is in memory) from storage. */
    public void logStartup()
    {
        HashMap<String, String> names = new HashMap<String, String>();
        for (List<String> row : parseList(getSetting(KEY_NAMES, false)))
            if (row.size() >= 2) names.put(row.get(0), row.get(1));
        // contactNames is always replaced by the stored map.
        contactNames = names;
        // The photo cache is read only when none is in memory, so entries added since startup are
        // not overwritten.
        if (photoLookupCache == null)
        {
            HashMap<String, Long> photos = new HashMap<String, Long>();
            for (List<String> row : parseList(getSetting(KEY_PHOTOS, false)))
                if (row.size() >= 2) photos.put(row.get(0), parseLong(row.get(1), 0L));
            photoLookupCache = photos;
        }
        log(5, "EVENT, commongui logStartup contact names: " + names.size());
    }

    /** Stores contactNames, and the photo miss cache when it changed. */
    public void flushLogs()
    {
        ArrayList<List<String>> rows = new ArrayList<List<String>>();
        if (contactNames != null)
            for (Map.Entry<String, String> e : contactNames.entrySet()) rows.add(listOf(e.getKey(), e.getValue()));
        // Written on every call; when contactNames is null an empty list is stored, so the next
        // logStartup gets an empty map.
        putSetting(KEY_NAMES, formatList(rows));
        HashMap<String, Long> photos = photoLookupCache;
        if (photoCacheDirty && photos != null)
        {
            ArrayList<List<String>> photoRows = new ArrayList<List<String>>();
            for (Map.Entry<String, Long> e : photos.entrySet()) photoRows.add(listOf(e.getKey(), Long.toString(e.getValue())));
            putSetting(KEY_PHOTOS, formatList(photoRows));
            // The flag is cleared only after the write, so a failure in putSetting leaves the
            // cache marked for the next flush.
            photoCacheDirty = false;
        }
    }

    private static List<String> listOf(String... fields)
    {
        ArrayList<String> row = new ArrayList<String>();
        // The result is a resizable ArrayList, so loadRecents can update counts and dates in place
        // with set.
        Collections.addAll(row, fields);
        return row;
    }

    // ---- call log and recents ----

    /** The stored call log of the account, newest first. */
    public static ArrayList<List<String>> loadCallLogs(String account)
    {
        // The whole log of one account is one stored string under "calllog_" + account.
        ArrayList<List<String>> rows = parseList(getInstance().getSetting(KEY_CALLLOG + account, false));
        Collections.sort(rows, new DateFieldComparator());
        return rows;
    }

    /** Stores the call log rows [name, number, date, type, duration, recording, account] of the account. */
    public static void saveCallLogs(String account, List<? extends List<String>> rows)
    {
        // Overwrites the account's whole stored log, and, like any putSetting, reloads AppSettings
        // and AppFlags.
        getInstance().putSetting(KEY_CALLLOG + account, formatList(rows));
    }

    public static void clearCallLogs(String account)
    {
        // The key is removed directly rather than through putSetting, so AppSettings and AppFlags
        // are not reloaded.
        getInstance().prefs.edit().remove(KEY_CALLLOG + account).commit();
        getInstance().log(5, "EVENT, commongui call log cleared for " + account);
    }

    /** The stored pinned recents (rows in the recents form). */
    public String getPinnedRecentsData()
    {
        return getSetting(KEY_PINNED, false);
    }

    /**
     * Builds PhoneService.recents, one row [name, number, date, type, count, contactId] per number:
     * the pinned rows (starred contacts and PhoneService.pinnedRecents) first, then the call log's
     * numbers by call count. pinnedOnly leaves the call log out; refresh reads the call log from
     * storage first.
     */
    public void loadRecents(Activity activity, boolean pinnedOnly, boolean refresh)
    {
        try
        {
            if (PhoneService.pinnedRecentsChanged)
            {
                // Pending in-memory pin edits are stored before anything reads the store, so they
                // are not lost.
                putSetting(KEY_PINNED, formatList(PhoneService.pinnedRecents));
                PhoneService.pinnedRecentsChanged = false;
            }
            if (!PhoneService.pinnedRecentsLoaded)
            {
                PhoneService.pinnedRecents = parseList(getPinnedRecentsData());
                PhoneService.pinnedRecentsLoaded = true;
            }
            // Without refresh, the call log already held in PhoneService.callLogList is used.
            if (refresh) PhoneService.callLogList = loadCallLogs(getAccount());

            // Keys are lower-cased numbers, so "SIP:X" and "sip:x" fall into one row.
            // LinkedHashMap keeps starred contacts in cursor order, followed by the pinned rows.
            LinkedHashMap<String, List<String>> pinned = new LinkedHashMap<String, List<String>>();
            if (hasContactsPermission())
            {
                Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts.STARRED + " = ?", new String[]{"1"}, null);
                try
                {
                    while (c != null && c.moveToNext())
                    {
                        String id = c.getString(0);
                        String[][] numbers = getContactPhoneNumbers(id);
                        // Only the first phone number is used, with the first SIP address as a
                        // fallback; a starred contact with neither is left out.
                        if (numbers.length == 0) numbers = getContactOtherNumbers(id);
                        if (numbers.length == 0) continue;
                        String name = hasText(c.getString(1)) ? c.getString(1).trim() : numbers[0][0];
                        // Starred rows start with date "0", an empty type and count "0", and carry
                        // the contact id.
                        pinned.put(numbers[0][0].toLowerCase(Locale.US), listOf(name, numbers[0][0], "0", "", "0", id));
                    }
                }
                finally
                {
                    if (c != null) c.close();
                }
            }
            for (List<String> row : PhoneService.pinnedRecents)
            {
                if (row.size() < 2 || !hasText(row.get(1))) continue;
                String key = row.get(1).toLowerCase(Locale.US);
                // A number already pinned through a starred contact is not added twice, so the
                // starred row wins. Missing date and type default to "0" and "".
                if (!pinned.containsKey(key)) pinned.put(key, recentsRow(row.get(0), row.get(1), row.size() > 2 ? row.get(2) : "0", row.size() > 3 ? row.get(3) : "", "0"));
            }

            LinkedHashMap<String, List<String>> called = new LinkedHashMap<String, List<String>>();
            if (!pinnedOnly && PhoneService.callLogList != null)
            {
                for (List<String> entry : PhoneService.callLogList)
                {
                    // A usable entry needs at least name, number, date and type, with a non-blank
                    // number.
                    if (entry.size() < 4 || !hasText(entry.get(1))) continue;
                    String key = entry.get(1).toLowerCase(Locale.US);
                    List<String> row = pinned.containsKey(key) ? pinned.get(key) : called.get(key);
                    if (row == null)
                    {
                        called.put(key, recentsRow(entry.get(0), entry.get(1), entry.get(2), entry.get(3), "1"));
                    }
                    else
                    {
                        // Each call-log entry adds one to the count. Example: entries for 555 at
                        // dates 100 then 200 create the row with count 1 and date 100, then raise
                        // it to count 2 and take date 200 and its type.
                        row.set(4, Integer.toString(parseInt(row.get(4), 0) + 1));
                        // Dates are compared as numbers; an unparsable date counts as 0 and so
                        // never replaces another.
                        if (parseLong(entry.get(2), 0L) > parseLong(row.get(2), 0L))
                        {
                            row.set(2, entry.get(2));
                            row.set(3, entry.get(3));
                        }
                    }
                }
            }
            ArrayList<List<String>> others = new ArrayList<List<String>>(called.values());
            // Only the rows from the call log are sorted; the pinned rows keep their own order at
            // the top.
            Collections.sort(others, new ListByIntFieldComparator());
            ArrayList<List<String>> recents = new ArrayList<List<String>>(pinned.values());
            recents.addAll(others);
            PhoneService.recents = recents;
            PhoneService.pendingRecents.clear();
            // This clears the flag that setFavorite sets, marking the recents as rebuilt.
            PhoneService.recentsChanged = false;
            log(5, "EVENT, commongui loadRecents: " + recents.size() + " rows, " + pinned.size() + " pinned");
        }
        catch (Throwable t)
        {
            // On failure, PhoneService.recents keeps its previous list.
            logError(2, "commongui loadRecents", t);
        }
    }

    /** A recents row for one number; an empty name is looked up in the contacts. */
    private static List<String> recentsRow(String name, String number, String date, String type, String count)
    {
        // A blank name is looked up through Call.getContactName; if that is blank too, the number
        // itself is shown.
        String n = hasText(name) ? name.trim() : Call.getContactName(number, true);
        if (!hasText(n)) n = number;
        String id = Call.findContactId(number);
        // A number with no contact gets id "-1", which getContactPhotoUri treats as no contact. A
        // null date becomes "0".
        return listOf(n, number, date == null ? "0" : date, type == null ? "" : type, count, hasText(id) ? id.trim() : "-1");
    }

    // ---- calls ----

    /**
     * An in-app call is possible when registered and online; with "integrateifwifionly" set to
     * "true" only on Wi-Fi.
     */
    @SuppressWarnings("deprecation")
    public static boolean canUseVoip(Context ctx)
    {
        if (!PhoneService.isRegistered()) return false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        // Example: registered on mobile data with "integrateifwifionly" = "true" gives false; on
        // Wi-Fi, or with the setting off, it gives true.
        return !getInstance().getSetting("integrateifwifionly", true).equals("true") || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Places a system call; "[#]" (access number then number) becomes a pause ",". */
    public void dialNative(String number, Activity activity)
    {
        try
        {
            // Example: "0800123[#]5551234" becomes "0800123,5551234".
            String n = number == null ? "" : number.replace("[#]", ",");
            log(5, "EVENT, commongui dialNative: " + n);
            if (ContextHelper.checkPermission(activity, Manifest.permission.CALL_PHONE) != 0)
            {
                // Without CALL_PHONE, CallPhonePermissionRunnable is posted to the main thread and
                // no call is placed by this invocation.
                new Handler(Looper.getMainLooper()).post(new CallPhonePermissionRunnable(activity));
                return;
            }
            // Uri.fromParts encodes the number, so characters such as "#" and "," reach the dialer
            // as written.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", n, null));
            activity.startActivity(intent);
        }
        catch (Throwable t)
        {
            logError(2, "commongui dialNative", t);
        }
    }

    /**
     * Sends a "*" URL (callback, phone2phone, recharge), without the "*", through
     * PhoneService.initiateApiCall with [ANUM], [BNUM] and [COUPON] filled (URL-encoded) and extra
     * appended. The type is 2 with a coupon, 1 with a second number, else 0.
     */
    public void sendApiRequest(String url, String coupon, String aNumber, String bNumber, String extra, String from)
    {
        try
        {
            String data = url.trim();
            if (data.startsWith("*")) data = data.substring(1);
            // URLEncoder turns "+" into "%2B". Example: "*cb?a=[ANUM]&b=[BNUM]" with aNumber
            // "+4912" and an empty bNumber becomes "cb?a=%2B4912&b=" followed by extra. A null
            // coupon or number throws here, so nothing is sent and the error is only logged.
            data = data.replace("[ANUM]", URLEncoder.encode(aNumber, "UTF-8"))
                    .replace("[BNUM]", URLEncoder.encode(bNumber, "UTF-8"))
                    .replace("[COUPON]", URLEncoder.encode(coupon, "UTF-8")) + extra;
            // The coupon decides first: a coupon with both numbers still gives type 2.
            int type = coupon.length() > 0 ? 2 : bNumber.length() > 0 ? 1 : 0;
            log(5, "EVENT, commongui sendApiRequest from " + from + ", type " + type);
            // Without a running PhoneService the request is only logged and is not queued.
            if (PhoneService.instance == null) log(2, "ERROR, sendApiRequest: PhoneService instance is NULL");
            else PhoneService.instance.initiateApiCall(data, type);
        }
        catch (Throwable t)
        {
            logError(2, "commongui sendApiRequest", t);
        }
    }

    public boolean isVideoEnabled()
    {
        // Each of these flags is on only for the exact value "true"; any other value, including
        // empty, is off.
        return getSetting("video", true).equals("true");
    }

    public boolean isPresenceEnabled()
    {
        return getSetting("presence", true).equals("true");
    }

    public boolean isBlfVisible()
    {
        return getSetting("blf", true).equals("true");
    }

    /** BLF state (dialog-info or 0/1/2): 0 idle, 1 ringing, 2 busy. */
    private static int blfKind(String state)
    {
        // Matching is trimmed and case-insensitive, so "Confirmed " gives 2; unknown states give
        // -1, which makes the hint and image "".
        String s = state == null ? "" : state.trim().toLowerCase(Locale.US);
        if (s.equals("0") || s.equals("idle") || s.equals("terminated")) return 0;
        if (s.equals("1") || s.equals("early") || s.equals("proceeding") || s.equals("ringing")) return 1;
        if (s.equals("2") || s.equals("confirmed") || s.equals("busy")) return 2;
        return -1;
    }

    public String getBlfHint(String state)
    {
        int kind = blfKind(state);
        return kind == 0 ? context.getString(R.string.applog_blf_idle) : kind == 1 ? context.getString(R.string.applog_blf_ringing)
                : kind == 2 ? context.getString(R.string.applog_blf_busy) : "";
    }

    /** The drawable name for the state, "" when unknown. */
    public String getBlfImage(String state)
    {
        int kind = blfKind(state);
        return kind == 0 ? "presence_green" : kind == 1 ? "presence_yellow" : kind == 2 ? "presence_red" : "";
    }

    // ---- screens ----

    public void startPhoneService(Activity activity, String from)
    {
        try
        {
            log(3, "EVENT, commongui startPhoneService from " + from);
            activity.startService(new Intent(activity, PhoneService.class));
        }
        catch (Throwable t)
        {
            logError(2, "commongui startPhoneService", t);
        }
    }

    /** Opens an SMS conversation with the number (a blank one when empty); closeOnBack finishes the caller. */
    public void startSmsChat(Activity activity, String from, String number, boolean closeOnBack)
    {
        try
        {
            log(4, "EVENT, commongui startSmsChat from " + from + ": " + number);
            Intent intent = new Intent(activity, Chat.class);
            // The number is used both as the address and as the displayed name; null becomes "".
            intent.putExtra("action", "sms");
            intent.putExtra("tofrom", number == null ? "" : number);
            intent.putExtra("tofromname", number == null ? "" : number);
            intent.putExtra("message", "");
            activity.startActivity(intent);
            // finish() runs right after the chat starts, so Back from the chat does not return to
            // the caller.
            if (closeOnBack) activity.finish();
        }
        catch (Throwable t)
        {
            logError(2, "commongui startSmsChat", t);
        }
    }

    public void openUrl(Activity activity, String url, String title)
    {
        try
        {
            log(4, "EVENT, commongui openUrl " + title + ": " + url);
            // A null url, or no app able to open it, throws inside the try and is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        }
        catch (Throwable t)
        {
            logError(2, "commongui openUrl", t);
        }
    }

    /** Callers may be on a background thread (the contact sync task): the dialog is made on the UI thread. */
    public void showAlert(final Activity activity, final String title, final String message, final boolean cancelable)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(cancelable);
                    // OK only dismisses the dialog.
                    builder.setPositiveButton(activity.getString(R.string.btn_ok), new NoOpDialogListener());
                    builder.create().show();
                }
                catch (Throwable t)
                {
                    logError(2, "commongui showAlert", t);
                }
            }
        });
    }

    /** Shows a short loading notice (the message, or "Loading..." when empty); cancelProgress takes it away. */
    public void showLoading(Activity activity, String message)
    {
        try
        {
            // Any earlier notice is cancelled first, so only one is tracked in loadingToast.
            cancelProgress(activity);
            loadingToast = hasText(message) ? Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                    : Toast.makeText(activity, R.string.applog_loading, Toast.LENGTH_SHORT);
            loadingToast.show();
        }
        catch (Throwable t)
        {
            logError(2, "commongui showLoading", t);
        }
    }

    public void cancelProgress(Activity activity)
    {
        try
        {
            if (loadingToast != null) loadingToast.cancel();
            loadingToast = null;
        }
        catch (Throwable t)
        {
            logError(2, "commongui cancelProgress", t);
        }
    }

    /** Focuses the number field with the soft keyboard hidden (the dialpad types into it). */
    public void focusInput(Activity activity, EditText input, String from)
    {
        try
        {
            input.requestFocus();
            // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard from opening on later focus
            // changes too; the call below hides one that is already open.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        catch (Throwable t)
        {
            logError(2, "commongui focusInput " + from, t);
        }
    }

    /** Reads the theme for the styling helpers and sets a non-empty title. */
    public void prepareScreen(Activity activity, String title)
    {
        // The theme is read before any styling helper runs on this screen.
        initResources();
        if (title != null && title.length() > 0) activity.setTitle(title);
    }

    /** Logs the screen shown. */
    public void trackScreen(Activity activity)
    {
        log(4, "EVENT, screen shown: " + activity.getClass().getSimpleName());
    }

    /** Gives the activity's window the theme background. */
    public static void applyTheme(Activity activity)
    {
        AppLog appLog = getInstance();
        appLog.initResources();
        // The decor view gets the screen colour (kind 0) of the theme just read.
        activity.getWindow().getDecorView().setBackgroundColor(appLog.backgroundColor(0));
    }

    /** Popup screens (NativeCall) dim what is behind them and keep the screen on. */
    public static void applyWindowFlags(Activity activity)
    {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Reads the "theme" setting (22 is the dark theme) and its text colour. */
    public void initResources()
    {
        // Only 22 is dark; any other value, or an empty setting (read as 0), is light.
        darkTheme = getIntSetting("theme", 0, false) == 22;
        textColor = darkTheme ? ContextHelper.getColor(context, R.color.text_color_white_22) : Color.BLACK;
    }

    public boolean isDarkTheme(Activity activity)
    {
        // Reads the setting directly, so it is current even if initResources has not run since the
        // theme changed.
        return getIntSetting("theme", 0, false) == 22;
    }

    /** kind 0 screen, 1 bar (search), 3 list row. */
    private int backgroundColor(int kind)
    {
        if (kind == 1) return darkTheme ? 0xFF333333 : 0xFFEEEEEE;
        if (kind == 3) return darkTheme ? 0xFF2A2A2A : 0xFFFAFAFA;
        // Any other kind, including 2, gets the screen colour.
        return darkTheme ? 0xFF222222 : 0xFFFFFFFF;
    }

    /** kind 0 a normal button, 1 the call button. */
    public void styleButton(Activity activity, View button, int kind)
    {
        if (button == null) return;
        // The call button is always green whatever the theme.
        button.setBackgroundColor(kind == 1 ? 0xFF2E7D32 : darkTheme ? 0xFF3A3A3A : 0xFFF2F2F2);
        // Only TextView subclasses, such as Button, get the text colour; an ImageButton keeps its
        // own.
        if (button instanceof TextView) ((TextView) button).setTextColor(kind == 1 ? Color.WHITE : textColor);
    }

    public void applyBackground(Activity activity, View view, int kind)
    {
        if (view != null) view.setBackgroundColor(backgroundColor(kind));
    }

    public void applyRowBackground(Activity activity, View row, int kind)
    {
        if (row != null) row.setBackgroundColor(backgroundColor(kind));
    }

    /** Tints the dialpad keys with the theme's text colour (dark theme) or clears the tint. */
    public void styleDialpad(PhoneFragment fragment)
    {
        ImageButton[] keys = {fragment.digit0Button, fragment.digit1Button, fragment.digit2Button, fragment.digit3Button,
                fragment.digit4Button, fragment.digit5Button, fragment.digit6Button, fragment.digit7Button,
                fragment.digit8Button, fragment.digit9Button, fragment.starButton, fragment.hashButton};
        for (ImageButton key : keys)
        {
            if (key == null) continue;
            // Uses the textColor from the last initResources, so prepareScreen or applyTheme must
            // have run for the current theme.
            if (darkTheme) key.setColorFilter(textColor);
            else key.clearColorFilter();
        }
    }

    // ---- dialogs and navigation ----

    /** Exit alert: keep running to notify of calls, or unregister and exit. */
    public void showExitAlert(Activity activity)
    {
        try
        {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Padding values are in pixels, not dp.
            layout.setPadding(30, 20, 30, 10);
            RadioGroup group = new RadioGroup(activity);
            RadioButton notify = new RadioButton(activity);
            notify.setId(R.id.radio_notify);
            notify.setText(R.string.applog_exit_notify);
            RadioButton unregExit = new RadioButton(activity);
            unregExit.setId(R.id.radio_unregexit);
            unregExit.setText(R.string.applog_exit_unregister);
            group.addView(notify);
            group.addView(unregExit);
            // The stored "exitnotify" choice is preselected: "true" selects notify, anything else
            // selects unregister and exit.
            group.check(getSetting("exitnotify", true).equals("true") ? R.id.radio_notify : R.id.radio_unregexit);
            layout.addView(group);
            Button exitButton = new Button(activity);
            exitButton.setText(R.string.applog_exit_button);
            Button cancelButton = new Button(activity);
            cancelButton.setText(R.string.btn_cancel);
            layout.addView(exitButton);
            layout.addView(cancelButton);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.applog_exit_title);
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            // The listener gets the radio group to read the choice when Exit is pressed.
            exitButton.setOnClickListener(new ExitAlertClickListener(this, group, activity, dialog));
            cancelButton.setOnClickListener(new ExitAlertCancelListener(dialog));
            dialog.show();
            log(5, "EVENT, commongui exit alert shown");
        }
        catch (Throwable t)
        {
            logError(2, "commongui showExitAlert", t);
        }
    }

    /** Rate app: OK (stop asking), remind later, or cancel; Back only closes. */
    public void showRateDialog(Activity activity)
    {
        try
        {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(30, 20, 30, 10);
            TextView message = new TextView(activity);
            message.setText(R.string.applog_rate_msg);
            layout.addView(message);
            Button okButton = new Button(activity);
            okButton.setText(R.string.applog_rate_ok);
            Button laterButton = new Button(activity);
            laterButton.setText(R.string.applog_rate_later);
            Button cancelButton = new Button(activity);
            cancelButton.setText(R.string.btn_cancel);
            layout.addView(okButton);
            layout.addView(laterButton);
            layout.addView(cancelButton);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.applog_rate_title);
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            okButton.setOnClickListener(new RateAppOkListener(dialog));
            laterButton.setOnClickListener(new RemindRateLaterListener(dialog));
            cancelButton.setOnClickListener(new CancelRateAppListener(dialog));
            // Back is handled by DismissOnBackKeyListener, so it takes none of the three button
            // actions.
            dialog.setOnKeyListener(new DismissOnBackKeyListener(dialog));
            dialog.show();
            log(5, "EVENT, commongui rate app shown");
        }
        catch (Throwable t)
        {
            logError(2, "commongui showRateDialog", t);
        }
    }

    /** Problem report: an email field (only while no email is stored) and the message. */
    public void showProblemReport(Activity activity)
    {
        try
        {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(30, 20, 30, 10);
            EditText email = new EditText(activity);
            email.setHint(R.string.applog_report_email);
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // The email field stays in the layout even while hidden; ProblemReportListener
            // receives it either way.
            email.setVisibility(getSetting("email", true).length() > 0 ? View.GONE : View.VISIBLE);
            EditText message = new EditText(activity);
            message.setHint(R.string.applog_report_message);
            message.setMinLines(3);
            layout.addView(email);
            layout.addView(message);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.applog_report_title);
            builder.setView(layout);
            builder.setPositiveButton(activity.getString(R.string.applog_report_send), new ProblemReportListener(email, message, activity));
            builder.setNegativeButton(activity.getString(R.string.btn_cancel), new NoOpDialogListener());
            builder.create().show();
        }
        catch (Throwable t)
        {
            logError(2, "commongui showProblemReport", t);
        }
    }

    /**
     * "onexitalert" sends the task to the back (the service keeps notifying); "helpmenu" after an
     * exit request leaves the app; other names open through TabAct.openScreen.
     */
    public void openActivityFromMenu(Activity activity, String name, Activity caller)
    {
        try
        {
            // A null caller or name throws here and is only logged.
            log(5, "EVENT, commongui openActivityFromMenu " + name + " from " + caller.getClass().getSimpleName());
            if (name.equals("onexitalert"))
            {
                // The task goes to the back without finishing any activity.
                activity.moveTaskToBack(true);
            }
            else if (name.equals("helpmenu") && Globals.exitRequested)
            {
                // PhoneService.handleExit runs before Exiter starts. NEW_TASK with CLEAR_TASK
                // removes the app's other activities, so Back cannot return to them.
                PhoneService.handleExit();
                Intent intent = new Intent(activity, Exiter.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
            else if (TabAct.instance != null)
            {
                TabAct.instance.openScreen(name);
            }
            else log(2, "ERROR, openActivityFromMenu: TabAct instance is NULL");
        }
        catch (Throwable t)
        {
            logError(2, "commongui openActivityFromMenu", t);
        }
    }

    /** Opens the contacts tab in pick mode; the picked number comes back as the activity result. */
    public void pickContact(Activity activity, String action, int requestCode)
    {
        try
        {
            // The pick mode travels both in static PhoneService fields and in the "pick" extra; a
            // null action is stored as "".
            PhoneService.pickContactMode = true;
            PhoneService.pickContactAction = action == null ? "" : action;
            Intent intent = new Intent(activity, TabAct.class);
            intent.putExtra("pick", true);
            activity.startActivityForResult(intent, requestCode);
        }
        catch (Throwable t)
        {
            logError(2, "commongui pickContact", t);
        }
    }

    /** Deletes a conversation file from the app's files folder. */
    public static void deleteChat(String fileName)
    {
        // The name is resolved inside the app's files folder; a missing file only makes delete
        // return false, which is logged.
        boolean deleted = new File(getInstance().context.getFilesDir(), fileName).delete();
        getInstance().log(5, "EVENT, commongui deleteChat " + fileName + ": " + deleted);
    }
}
