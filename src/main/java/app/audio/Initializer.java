/*
 * Lowers the calling thread to background priority, so init must run on the thread being adjusted.
 */
package app.audio;

import android.os.Process;

/**
 * Prepares a worker thread (an AsyncTask's doInBackground) to run at background priority.
 */
public final class Initializer {
    private Initializer() {
    }

    public static void init() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
}
