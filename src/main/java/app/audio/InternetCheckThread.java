/*
 * Runs a background loop that asks the owning AppFlags to probe internet access and keeps the
 * latest result in lastResult. Between probes it waits through pause, which sleeps in 200 ms steps
 * so that requestStop, owner shutdown or an owner wake request take effect quickly. shouldRecheck
 * and the owner's networkChangeState decide whether a wait is cut short for an extra check.
 */
package app.audio;

import android.os.SystemClock;

public final class InternetCheckThread extends Thread {
    public AppFlags owner = null;
    public volatile boolean stopRequested = false;
    /**
     * Last value from probeInternet, -1 until the first probe; 2 together with an owner check
     * under 8 s old suppresses rechecks.
     */
    public int lastResult = -1;

    /**
     * False within 8 s of an owner check when the last result was 2, and while checks are disabled
     * or the owner is idle; otherwise true unless the owner is connected and the last result was
     * 2.
     */
    public final boolean shouldRecheck() {
        if (this.lastResult == 2 && this.owner.lastCheckTime != 0L && SystemClock.elapsedRealtime() - this.owner.lastCheckTime < 8000L && SystemClock.elapsedRealtime() - this.owner.lastCheckTime >= 0L) {
            return false;
        }
        AppFlags appFlags = this.owner;
        if (!appFlags.checkEnabled) {
            return false;
        }
        if (appFlags.isIdle()) {
            return false;
        }
        return !this.owner.isConnected() || this.lastResult != 2;
    }

    public final void requestStop() {
        try {
            this.stopRequested = true;
        } catch (Throwable unused) {
        }
    }

    /** Sleeps in 200 ms steps; returns false when stopped, true when done or woken early. */
    public final boolean pause(long millis) {
        try {
            if (this.stopRequested) {
                return false;
            }
            AppFlags appFlags = this.owner;
            if (appFlags == null || appFlags.shuttingDown) {
                return false;
            }
            // Any remainder is dropped: 8500 ms sleeps 42 steps (8400 ms), and below 200 ms there
            // are no steps, so it returns true at once.
            long steps = millis / 200L;
            for (int i = 0; i < steps; i++) {
                Thread.sleep(200L);
                AppFlags appFlags2 = this.owner;
                if (!appFlags2.wakeRequested) {
                    if (this.stopRequested) {
                        return false;
                    }
                    AppFlags appFlags3 = this.owner;
                    if (appFlags3 == null || appFlags3.shuttingDown) {
                        return false;
                    }
                } else {
                    // Clearing the flag means one wake request ends only one pause.
                    appFlags2.wakeRequested = false;
                    return true;
                }
            }
            return true;
        } catch (Throwable unused) {
            return false;
        }
    }

    @Override // java.lang.Thread
    public final void run() {
        try {
            this.owner.registerThread("inetcheck");
            this.owner.markThread("inetcheck1");
            this.stopRequested = false;
            long interval;
            // interval is the wait between checks; the first pause before the initial check is
            // shorter, either random or a fixed 3 s.
            if (this.owner.randomDelays) {
                interval = this.owner.randomBetween(5000, 17000);
                pause(this.owner.randomBetween(200, 10000));
            } else {
                pause(3000L);
                interval = 8000L;
            }
            // The initial check runs once before the loop; recheck marks a pass started by a
            // successful mid-wait check and is passed on to probeInternet.
            this.owner.checkInternet(true);
            boolean recheck = false;
            checks:
            while (!this.stopRequested && !this.owner.shuttingDown) {
                AppFlags appFlags = this.owner;
                if (appFlags.checkEnabled) {
                    // Within 8 s of a check that gave 2, a normal pass probes only if the clock
                    // reads earlier than that check or the owner reports no recheck is needed; a
                    // recheck pass always probes.
                    if (!recheck && this.lastResult == 2 && appFlags.lastCheckTime != 0L && SystemClock.elapsedRealtime() - this.owner.lastCheckTime < 8000L) {
                        if (SystemClock.elapsedRealtime() - this.owner.lastCheckTime < 0L || !this.owner.needsRecheck()) {
                            this.lastResult = this.owner.probeInternet(false, recheck);
                        }
                    } else {
                        this.lastResult = this.owner.probeInternet(false, recheck);
                    }
                }
                // Up to 10 waits of interval per pass. While the owner is idle each wait adds
                // 10 * interval more, so 8 s becomes 88 s. A pause that reports a stop ends the pass.
                for (int i = 0; i < 10 && pause(interval) && (!this.owner.isIdle() || pause(10L * interval)); i++) {
                    AppFlags appFlags2 = this.owner;
                    int state = appFlags2.networkChangeState;
                    // A network change in state 1 or 2 is marked as 3; unless the last result was
                    // 1, the waits end early and a new pass probes.
                    if (state > 0 && state < 3) {
                        appFlags2.networkChangeState = 3;
                        if (this.lastResult != 1) {
                            break;
                        }
                    }
                    // A successful owner check while a recheck is due restarts the outer loop with
                    // recheck set, skipping the remaining waits.
                    if (shouldRecheck() && this.owner.checkInternet(false)) {
                        recheck = true;
                        continue checks;
                    }
                }
                recheck = false;
            }
        } catch (Throwable unused) {
        }
    }

    public InternetCheckThread(AppFlags appFlags) {
        this.owner = appFlags;
    }
}
