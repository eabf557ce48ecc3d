/*
 * Resets the app's static state before every test and provides the helpers the tests build on.
 * resetApp shuts down the previous AppFlags and clears the AppLog and AppFlags singletons, so the
 * next getInstance builds them over the new Application. It also clears the statics on
 * PhoneService, TabAct, Call and NativeCall that would otherwise carry over between tests in the
 * same JVM, then registers the contacts provider. Tests then store settings with setting, create
 * the service with startService, wait for background work with settle and add contacts with
 * addContact.
 */
package com.welravel.blacktievoipapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import app.audio.AppFlags;
import app.gui.AppLog;
import contacts.ContactsStandInProvider;

/**
 * Test helpers shared by the app's tests: a fresh AppLog and AppFlags per test (they are singletons
 * over the Application that Robolectric makes anew for each test), the contacts stand-in
 * registered, and small steps the app itself takes (starting PhoneService, storing contacts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestBase {

    @Before
    public void resetApp() throws Exception {
        // The previous test's engine threads (internet check, audio queues) stop with its AppFlags.
        Field flags = AppFlags.class.getDeclaredField("instance");
        // The instance field is private, so it is read and written by reflection. The null check
        // covers the first test, when no AppFlags exists yet.
        flags.setAccessible(true);
        if (flags.get(null) != null) ((AppFlags) flags.get(null)).shuttingDown = true;
        flags.set(null, null);
        // With the instance set to null, the next AppLog.getInstance builds a fresh one, so
        // settings stored by an earlier test are not seen.
        setStatic(AppLog.class, "instance", null);
        AppLog.logLevel = 3;
        AppLog.contactNames = null;
        AppLog.photoLookupCache = null;
        AppLog.photoCacheDirty = false;
        AppFlags.brandId = 0;
        AppFlags.customBrand = false;
        AppFlags.nativeCallActive = false;
        config.Globals.exitRequested = false;
        PhoneService.instance = null;
        PhoneService.exitPending = false;
        PhoneService.callLogList.clear();
        PhoneService.recents.clear();
        PhoneService.pendingRecents.clear();
        PhoneService.pinnedRecents.clear();
        PhoneService.presence.clear();
        PhoneService.smsNewCounts.clear();
        PhoneService.chatNewCounts.clear();
        PhoneService.isInCall = false;
        PhoneService.isRecording = false;
        PhoneService.pickContactMode = false;
        PhoneService.pickContactAction = "";
        PhoneService.callLogSelection = "";
        PhoneService.contactsLoaded = false;
        TabAct.instance = null;
        Call.instance = null;
        Call.startedFromResume = false;
        Call.nameCache.clear();
        NativeCall.current = null;
        app.gui.ContactListFragment.permissionStatus = 0;
        // Registers the contacts provider under ContactsContract.AUTHORITY, so addContact and the
        // app's own contact queries both reach it through the ContentResolver.
        Robolectric.buildContentProvider(ContactsStandInProvider.class).create(ContactsContract.AUTHORITY);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Works for private fields too. The field must be static and not final, and a null value
        // clears it.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stores a setting as the Settings screen does. */
    protected static void setting(String key, String value) {
        AppLog.getInstance().putSetting(key, value);
    }

    /** Creates PhoneService as the system would after AppLog.startPhoneService. */
    protected static PhoneService startService() {
        // Only onCreate runs; onStartCommand is not called through this controller. The returned
        // service is the one tests reach through its sipStack.
        return Robolectric.buildService(PhoneService.class, new Intent()).create().get();
    }

    /** Runs what is posted to the main thread, letting background tasks finish in between. */
    protected static void settle() {
        // Each round sleeps 50 ms of real time for other threads, then runs 200 ms of Robolectric
        // looper time. Five rounds give background threads about 250 ms and let posts delayed up
        // to 1000 ms run.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it, so a caller can still see
                // it, and the loop then carries on with its remaining rounds.
                Thread.currentThread().interrupt();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Stores a contact with its phone numbers; returns the contact id. */
    protected static long addContact(String name, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact must be the first operation, because the name row and the number rows
        // use back reference 0 to take the raw contact id from the first result.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // applyBatch returns results in operation order, so result 0 is the raw contact and its
        // uri ends in the raw id. The returned value is the CONTACT_ID read from that raw
        // contact's row; if the row were missing, getLong would throw.
        long rawId = ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        try (Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, "_id = ?", new String[]{Long.toString(rawId)}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
