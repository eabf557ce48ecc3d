/*
 * Runs upload jobs on one background thread by polling static fields. The loop checks jobPending
 * every 100 ms, runs the job on this thread and then clears the flag. An interrupt ends the loop
 * and resets running. Failures inside a job are logged and never stop the loop.
 */
package app.gui;

import com.welravel.blacktievoipapp.PhoneService;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Background worker for upload jobs. It is started once and then waits until jobPending is raised;
 * the job fields are filled in before that. The job type "contactsync" stores payload as the file
 * remotePath on the FTP server host:port, logged in with user and password. jobPending is cleared
 * when the job is done, whether it worked or not.
 */
public final class WorkerThread extends Thread {
    /** True from start() until the loop ends. */
    public static volatile boolean running = false;
    /** Raised last by the caller, after every other job field is set. */
    public static volatile boolean jobPending = false;
    /**
     * Only contactsync is handled; any other value is logged as an error.
     */
    public static String jobType = "";
    /**
     * Only written into the log line when a job starts.
     */
    public static String jobArgument = "";
    public static String sourceUrl = "";
    public static String host = "";
    /**
     * Default FTP control port.
     */
    public static int port = 21;
    public static String user = "";
    public static String password = "";
    public static String remotePath = "";
    public static String payload = "";

    /**
     * owner, the phone service that keeps the worker (or null), is not needed by the thread itself;
     * daemon and priority are applied to the thread.
     */
    public WorkerThread(final PhoneService owner, final boolean daemon, final int priority) {
        super("WorkerThread");
        setDaemon(daemon);
        setPriority(priority);
    }

    @Override
    public final synchronized void start() {
        // Set before the thread runs, so a second caller that checks running does not start
        // another worker.
        running = true;
        super.start();
    }

    @Override
    public final void run() {
        try {
            AppLog.getInstance().log(5, "EVENT, workerthread started");
            // An interrupt during the sleep ends the loop through InterruptedException. An
            // interrupt that arrives while a job runs is seen here once the job finishes.
            while (!isInterrupted()) {
                if (jobPending) {
                    runJob();
                    // runJob catches everything, so this line is always reached after a job; the
                    // job fields must not be changed until it has run.
                    jobPending = false;
                }
                else {
                    // A job raised just after this check waits up to 100 ms before it starts.
                    Thread.sleep(100L);
                }
            }
        }
        catch (InterruptedException ex) {
            AppLog.getInstance().log(5, "EVENT, workerthread interrupted");
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "workerthread run", th);
        }
        // Reached on every way out of the loop, so running is false once the thread ends.
        running = false;
        AppLog.getInstance().log(5, "EVENT, workerthread finished");
    }

    private void runJob() {
        try {
            AppLog.getInstance().log(4, "EVENT, workerthread job: " + jobType + " " + jobArgument);
            // Comparing from the constant side keeps a null jobType from throwing.
            if ("contactsync".equals(jobType)) {
                upload(host, port, user, password, remotePath, payload);
            }
            else {
                AppLog.getInstance().log(2, "ERROR, workerthread unknown job type: " + jobType);
            }
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "workerthread runJob", th);
        }
    }

    /** Stores text (UTF-8) as the file remotePath on the FTP server in passive binary mode. */
    private static void upload(final String host, final int port, final String user, final String password,
            final String remotePath, final String text) {
        final FTPClient ftp = new FTPClient();
        try {
            // Connect waits at most 15000 ms.
            ftp.setConnectTimeout(15000);
            ftp.connect(host, port);
            // A server that answers with anything other than a 2xx greeting is treated as refused.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                AppLog.getInstance().log(2, "ERROR, workerthread ftp connect refused: " + ftp.getReplyString());
                return;
            }
            // Early returns still reach the finally block, which closes the connection.
            if (!ftp.login(user, password)) {
                AppLog.getInstance().log(2, "ERROR, workerthread ftp login failed: " + ftp.getReplyString());
                return;
            }
            // Passive mode has the client open the data connection to the server.
            ftp.enterLocalPassiveMode();
            // Binary type sends the UTF-8 bytes unchanged, with no line ending conversion.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            boolean stored = ftp.storeFile(remotePath, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            // A false result is only logged, and logout still follows.
            AppLog.getInstance().log(4, "EVENT, workerthread ftp stored " + remotePath + ": " + stored + " " + ftp.getReplyString());
            ftp.logout();
        }
        catch (Throwable th) {
            AppLog.getInstance().logError(2, "workerthread ftp upload", th);
        }
        finally {
            try {
                // Skipped when connect itself failed, since then there is nothing to close.
                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            }
            catch (Throwable th) {
                AppLog.getInstance().logError(4, "workerthread ftp disconnect", th);
            }
        }
    }
}
