// Stand-in for the Android contacts provider (authority ContactsContract.AUTHORITY,
// "com.android.contacts"). Robolectric has no contacts provider, so the start and the tests
// register this one (Robolectric.buildContentProvider(ContactsStandInProvider.class)
// .create(ContactsContract.AUTHORITY)). It keeps contacts, raw contacts and data rows in an in-memory
// SQLite database and answers the ContactsContract URIs the app uses with their standard column
// names; it is not the real provider (no aggregation, no accounts, no sync).
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contacts provider over three tables: contacts (one per raw contact, holds starred),
 * raw_contacts and data (mimetype, data1, data2 and data15). The views contacts_view, data_view
 * and phone_lookup_view give the columns of Contacts, Data and PhoneLookup that the app reads,
 * and the caller's projection, selection, arguments and sort order are passed through to them.
 */
public class ContactsStandInProvider extends ContentProvider {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID_PHOTO = 3;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID_DATA = 12;
    private static final int DATA = 20;
    private static final int PHONE_LOOKUP = 30;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** A number with spaces, dashes, dots, slashes and brackets removed, as SQL over column x. */
    private static String normalized(String x) {
        return "replace(replace(replace(replace(replace(replace(" + x
                + ", ' ', ''), '-', ''), '.', ''), '(', ''), ')', ''), '/', '')";
    }

    private static final String PHOTO_URI_BASE = "content://" + AUTHORITY + "/contacts/";

    private static final String CREATE_CONTACTS = "CREATE TABLE contacts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0)";
    private static final String CREATE_RAW_CONTACTS = "CREATE TABLE raw_contacts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT)";
    private static final String CREATE_DATA = "CREATE TABLE data ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, "
            + "data1 TEXT, data2 TEXT, data15 BLOB)";

    /** The data rows of contact c (alias of a contacts row) with the given mimetype. */
    private static String dataOf(String c, String mimetype) {
        return "FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = " + c
                + "._id AND d.mimetype = '" + mimetype + "'";
    }

    /**
     * Only _id, display_name, starred and photo_uri exist here, so a projection naming other
     * Contacts columns (such as has_phone_number or lookup) fails. The real provider has them. The
     * name falls back only to the first phone number, not to email, nickname or organization as
     * the real provider's does.
     */
    private static final String CREATE_CONTACTS_VIEW = "CREATE VIEW contacts_view AS SELECT c._id AS _id, "
            + "COALESCE((SELECT d.data1 " + dataOf("c", StructuredName.CONTENT_ITEM_TYPE) + " ORDER BY d._id LIMIT 1), "
            + "(SELECT d.data1 " + dataOf("c", Phone.CONTENT_ITEM_TYPE) + " ORDER BY d._id LIMIT 1), '') AS display_name, "
            + "c.starred AS starred, "
            + "CASE WHEN EXISTS (SELECT 1 " + dataOf("c", Photo.CONTENT_ITEM_TYPE) + " AND d.data15 IS NOT NULL) "
            + "THEN '" + PHOTO_URI_BASE + "' || c._id || '/photo' END AS photo_uri "
            + "FROM contacts c";

    /**
     * Of the data columns only data1, data2 and data15 are carried; the real Data table offers
     * data1 to data15.
     */
    private static final String CREATE_DATA_VIEW = "CREATE VIEW data_view AS SELECT d._id AS _id, "
            + "d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id, d.mimetype AS mimetype, "
            + "d.data1 AS data1, d.data2 AS data2, d.data15 AS data15, cv.display_name AS display_name "
            + "FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
            + "JOIN contacts_view cv ON cv._id = r.contact_id";

    private static final String CREATE_PHONE_LOOKUP_VIEW = "CREATE VIEW phone_lookup_view AS SELECT "
            + "contact_id AS _id, display_name, data1 AS number "
            + "FROM data_view WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";

    /** Opens the in-memory database (name null) and creates the tables and views. */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CONTACTS);
            db.execSQL(CREATE_RAW_CONTACTS);
            db.execSQL(CREATE_DATA);
            db.execSQL(CREATE_CONTACTS_VIEW);
            db.execSQL(CREATE_DATA_VIEW);
            db.execSQL(CREATE_PHONE_LOOKUP_VIEW);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID_PHOTO:
                return "image/jpeg";
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case PHONE_LOOKUP:
                return ContactsContract.PhoneLookup.CONTENT_TYPE;
            case DATA:
            case RAW_CONTACTS_ID_DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            default:
                return null;
        }
    }

    /** The selection "extra AND (selection)" and its arguments, extra's first. */
    private static String where(String extra, String selection) {
        if (extra == null) {
            return selection;
        }
        if (selection == null || selection.length() == 0) {
            return extra;
        }
        return extra + " AND (" + selection + ")";
    }

    private static String[] args(String[] extraArgs, String[] selectionArgs) {
        List<String> all = new ArrayList<String>(Arrays.asList(extraArgs));
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[all.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String extra = null;
        String[] extraArgs = new String[0];
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts_view";
                break;
            case CONTACTS_ID_PHOTO:
                table = "data_view";
                extra = "contact_id = ? AND mimetype = ? AND data15 IS NOT NULL";
                extraArgs = new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE};
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data_view";
                break;
            case PHONE_LOOKUP:
                table = "phone_lookup_view";
                // A number matches only if it equals the stored one once separators are stripped,
                // so a leading + and country code make it differ. The real provider compares phone
                // numbers loosely and would still match such numbers.
                extra = normalized("number") + " = " + normalized("?");
                extraArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(extra, selection),
                args(extraArgs, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values == null ? new ContentValues() : values);
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                // Each raw contact gets its own contact (no aggregation).
                ContentValues contact = new ContentValues();
                contact.put(ContactsContract.Contacts.STARRED, 0);
                long contactId = db.insertOrThrow("contacts", null, contact);
                row.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
                long id = db.insertOrThrow("raw_contacts", null, row);
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
                break;
            }
            case RAW_CONTACTS_ID_DATA:
                row.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, row));
                break;
            case DATA:
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, row));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                // Values go straight to the contacts table, which has only _id and starred, so any
                // other column fails. The real provider also accepts columns such as
                // custom_ringtone and send_to_voicemail.
                count = db.update("contacts", values, selection, selectionArgs);
                break;
            case DATA:
                count = db.update("data", values, dataIds(selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Data rows are selected through data_view, so the caller may name contact_id and the like. */
    private static String dataIds(String selection) {
        return "_id IN (SELECT _id FROM data_view" + (selection == null || selection.length() == 0 ? "" : " WHERE " + selection) + ")";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                count = deleteRawContacts(db, selection, selectionArgs);
                break;
            case DATA:
                count = db.delete("data", dataIds(selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Deletes the selected raw contacts with their data, and contacts left without raw contacts. */
    private int deleteRawContacts(SQLiteDatabase db, String selection, String[] selectionArgs) {
        String ids = "SELECT _id FROM raw_contacts" + (selection == null || selection.length() == 0 ? "" : " WHERE " + selection);
        db.beginTransaction();
        try {
            db.delete("data", "raw_contact_id IN (" + ids + ")", selectionArgs);
            int count = db.delete("raw_contacts", selection, selectionArgs);
            db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** Contacts/<id>/photo: the photo bytes (data15), through a file in the cache folder. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACTS_ID_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor c = query(uri, new String[]{Photo.PHOTO}, null, null, null);
        byte[] photo;
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            photo = c.getBlob(0);
        } finally {
            c.close();
        }
        try {
            File file = File.createTempFile("contact_photo", ".img", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(photo);
            } finally {
                out.close();
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return pfd;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }
}
