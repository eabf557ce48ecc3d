/*
 * Checks the contacts tab's sync menu item against an in-process FakeFtpServer whose sockets
 * listen only on loopback. Each test stores a sync level and an FTP target, starts the service,
 * opens TabAct on the contacts tab, waits for the list load and clicks the sync item. The upload
 * runs on WorkerThread, so uploaded polls WorkerThread.jobPending and the fake file system before
 * reading the file. Tests then compare the CSV text, or check that nothing was written when there
 * are no contacts or sync is off.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welravel.blacktievoipapp.AppTestBase;
import com.welravel.blacktievoipapp.R;
import com.welravel.blacktievoipapp.Settings;
import com.welravel.blacktievoipapp.TabAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.core.session.DefaultSession;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.socket.ServerSocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The contacts tab's sync menu item uploading the contacts CSV to an FTP server on 127.0.0.1. */
public class ContactSyncTest extends AppTestBase {
    /**
     * Binds each server socket to the loopback address with a backlog of 50; the port is passed
     * through, so 0 picks a free one.
     */
    private static final ServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

    /**
     * In-memory file system shared by server and test; uploads are read from it directly.
     */
    private final FileSystem files = new UnixFakeFileSystem();
    private FakeFtpServer server;

    @Before
    public void startFtpServer() {
        // Level 1 turns sync on for every test; syncIsOffBelowLevelZero overrides it with -1.
        setting("contactsynclevel", "1");
        // /up is needed by the test that retargets the sync to /up/.
        files.add(new DirectoryEntry("/up"));
        // control and passive data sockets both listen on 127.0.0.1
        server = new FakeFtpServer() {
            {
                // Instance initializer that replaces the server's factory, so the control socket
                // listens on loopback.
                serverSocketFactory = LOOPBACK;
            }

            @Override
            protected Session createSession(Socket socket) {
                Session session = super.createSession(socket);
                try {
                    // Each session keeps its own factory for passive data sockets in a private
                    // DefaultSession field, set here by reflection. If the field is not found,
                    // setup fails with IllegalStateException.
                    Field factory = DefaultSession.class.getDeclaredField("serverSocketFactory");
                    factory.setAccessible(true);
                    factory.set(session, LOOPBACK);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return session;
            }
        };
        // Account sync/pw with home /, matching the credentials in the test targets.
        server.addUserAccount(new UserAccount("sync", "pw", "/"));
        server.setFileSystem(files);
        // Port 0 lets the system choose; the chosen port is read after start and replaces PORT in
        // the targets.
        server.setServerControlPort(0);
        server.start();
    }

    @After
    public void stopFtpServer() {
        server.stop();
    }

    /** Sets the sync up, starts the app on the contacts tab and picks the sync menu item. */
    private TabAct sync(String target) {
        setting("username", "acct");
        // PORT in the target is replaced with the server's real control port.
        setting("contactsyncurl", target.replace("PORT", Integer.toString(server.getServerControlPort())));
        startService();
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        TabAct tab = Robolectric.buildActivity(TabAct.class).setup().get();
        tab.findViewById(R.id.tabact_tab_contacts).performClick();
        // Waits up to 100 settles for the first list load, so the sync runs against loaded
        // contacts.
        for (int i = 0; i < 100 && ContactListFragment.instance.loadTask.getStatus() != AsyncTask.Status.FINISHED; i++) settle();
        Shadows.shadowOf(tab).clickMenuItem(5); // TabAct's sync menu item
        settle();
        return tab;
    }

    /** The uploaded file's text once the worker has finished its job. */
    private String uploaded(String path) throws Exception {
        // Waits while a job is pending or the file is missing, at most 100 settles; if neither
        // clears, the read below fails.
        for (int i = 0; i < 100 && (WorkerThread.jobPending || !files.exists(path)); i++) settle();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ((FileEntry) files.getEntry(path)).createInputStream()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    public void syncUploadsTheContactsCsvNamedAfterTheAccount() throws Exception {
        addContact("Bob", "222");
        addContact("Ann", "111", "112");
        sync("ftp://sync:pw@127.0.0.1:PORT");
        // Rows come in name order, joined by CRLF with no trailing break. Each row holds the name
        // plus eight value columns, empty ones left blank.
        assertEquals("Ann,111,112,,,,,,\r\nBob,222,,,,,,,", uploaded("/acct.dat"));
    }

    @Test
    public void syncWithoutContactsShowsTheAlertAndUploadsNothing() throws Exception {
        TabAct tab = sync("ftp://sync:pw@127.0.0.1:PORT");
        // Polls up to 40 settles for the alert, then checks that no job was queued and no file
        // written.
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) settle();
        assertEquals(tab.getString(R.string.sync_alert_title),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(WorkerThread.jobPending);
        assertFalse(files.exists("/acct.dat"));
    }

    @Test
    public void syncIsOffBelowLevelZero() throws Exception {
        // Overrides the setup's level; with -1 there is no toast, no job and no file.
        setting("contactsynclevel", "-1");
        addContact("Ann", "111");
        TabAct tab = sync("ftp://sync:pw@127.0.0.1:PORT");
        assertFalse(ShadowToast.showedToast(tab.getString(R.string.sync_toast)));
        assertFalse(WorkerThread.jobPending);
        assertFalse(files.exists("/acct.dat"));
    }

    @Test
    public void targetAndCsvRules() throws Exception {
        // the scheme matches in any case, user, password and directory keep theirs, a directory gets a
        // slash, the file name is the encoded account name with its suffix; SIP addresses fill
        // columns 0 and 3 first, phones then 1, 2 and 4
        server.addUserAccount(new UserAccount("Sync", "PW", "/"));
        // /Up differs from /up only in case, so the upload proves the directory kept its case.
        files.add(new DirectoryEntry("/Up"));
        setting("accountname", "My Acct");
        setting("accountsuffix", "2");
        // Cid gets three phones and two SIP addresses; Dan has no numbers and yields no row.
        long cid = addContact("Cid", "p1", "p2", "p3");
        addSip(cid, "s1");
        addSip(cid, "s2");
        addContact("Dan");
        sync("FTP://Sync:PW@127.0.0.1:PORT/Up/");
        // s1, p1, p2, s2 and p3 land in columns 0 to 4. "My Acct" becomes My+Acct, and suffix 2
        // adds _2 before .dat.
        assertEquals("Cid,s1,p1,p2,s2,p3,,,", uploaded("/Up/My+Acct_2.dat"));
    }

    @Test
    public void targetChangedInSettingsIsUsedByTheNextSync() throws Exception {
        addContact("Ann", "111");
        TabAct tab = sync("ftp://sync:pw@127.0.0.1:PORT");
        uploaded("/acct.dat");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicks the contactsyncurl row by its index in Settings.KEYS, then types the new target
        // into the edit dialog's first child.
        settings.getListView().performItemClick(null, Arrays.asList(Settings.KEYS).indexOf("contactsyncurl"), 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) Shadows.shadowOf(edit).getView()).getChildAt(0))
                .setText("ftp://sync:pw@127.0.0.1:" + server.getServerControlPort() + "/up/");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The second sync runs with no restart and writes into /up, so the changed setting is read
        // when the sync runs.
        Shadows.shadowOf(tab).clickMenuItem(5);
        assertEquals("Ann,111,,,,,,,", uploaded("/up/acct.dat"));
    }

    /**
     * Inserts a SIP address data row for the raw contact id through the content resolver.
     */
    private static void addSip(long contactId, String address) {
        // the stand-in gives each raw contact its own contact with the same id
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);
        values.put(SipAddress.SIP_ADDRESS, address);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
