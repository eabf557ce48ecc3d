/*
 * Holds process-wide engine settings and network state, built once by getInstance and refilled by
 * load whenever reload runs after a setting changes. The static fields are overwritten by every
 * load, so refreshing the instance also changes them for code that reads only the statics. Besides
 * the settings, it provides gated logging and a classifier for the connection type. It also runs a
 * socket reachability probe that records lastCheckTime and tracks network changes in
 * networkChangeState. A timed loop scores device speed and caches the score in memory and in the
 * "devicespeed" setting.
 */
package app.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.gui.AppLog;

import com.welravel.blacktievoipapp.MyApplication;
import com.welravel.blacktievoipapp.PhoneService;

import settings.AppSettings;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

/**
 * Engine settings and state, one instance for the process (getInstance()). The statics and fields
 * are filled from the app settings when the instance is created and when a setting is stored; the
 * internet check, the audio queues and the Opus codec read them and report back through the
 * methods here.
 */
public final class AppFlags {
    /** Brand of this build; 0 is the plain app. */
    public static int brandId = 0;
    /** True for any brand other than 0. */
    public static boolean customBrand = false;
    /** Set at log level 9 and up. */
    public static boolean debugMode = false;
    /** The "log" setting is "true". */
    public static boolean isLogging = false;
    /** Contacts are read without ContactsContract (SDK below 5). */
    public static boolean legacyMode = false;
    /** NativeCall is on screen. */
    public static boolean nativeCallActive = false;
    /** Forced by a valid provisioning (PhoneFragment) for the SIP engine, which is not in this source. */
    public static int securityMode = 0;
    public static int connectionMode = 0;
    /** Voicemail number used when the voicemail setting is empty. */
    public static String voicemailNumber = "";
    /** Upload target of the contact sync, [scheme://][user[:password]@]host[:port][/directory]. */
    public static String contactSyncUrl = "";
    /** Negative disables the contact sync. */
    public static int contactSyncLevel = -1;

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static AppFlags instance = null;

    public int logLevel = 3;
    public int debugLevel = 3;
    /** The internet check probes only while this is set. */
    public boolean checkEnabled = true;
    /** elapsedRealtime of the last probe, 0 before one. */
    public long lastCheckTime = 0L;
    /** Average processing time per queue type (see AudioQueue.typeName), -1 when unknown. */
    public int[] queueProcessTimes = null;
    public volatile boolean shuttingDown = false;
    public volatile boolean closing = false;
    /** Packets an AudioQueue holds before it drops. */
    public int maxQueueSize = 300;
    /** The internet check waits random times instead of fixed ones. */
    public boolean randomDelays = false;
    /** Ends one pause of the internet check early. */
    public volatile boolean wakeRequested = false;
    /** 0 no change, 1 network changed or lost, 2 network came back, 3 change seen by the check. */
    public volatile int networkChangeState = 0;
    public boolean stereo = false;
    public int fecDecodeCount = 0;
    /** Opus overrides; negative means unset. */
    public int opusSampleRate = -1;
    public int opusBitrate = -1;
    public int opusComplexity = -1;
    public int opusExpectedLoss = -1;
    public int opusFec = -1;
    public int opusDtx = -1;
    public int opusVbr = -1;
    /** 1 forces auto bandwidth, 2 also leaves the bitrate to the encoder. */
    public int opusLowQuality = 0;
    public int opusReopenCount = 0;
    public int opusReopenRate = 0;
    /** Requested bitrate in bit/s, 0 for none. */
    public int requestedBitrate = 0;
    public int silenceDetection = 0;

    /**
     * Shared generator behind randomBetween.
     */
    private final Random random = new Random();
    /**
     * Cached device score, 0 until getDeviceSpeed loads or measures one.
     */
    private int deviceSpeed = 0;
    /**
     * Seed and result of the benchmark loop, carried from one measurement to the next.
     */
    private int benchmarkValue = 1;
    /**
     * Connection and type seen by the last checkInternet; -2 marks that no check has run yet, so
     * the first call reports no change.
     */
    private boolean lastConnected = false;
    private int lastNetworkType = -2;

    private AppFlags() {
        load();
    }

    public static synchronized AppFlags getInstance() {
        if (instance == null) {
            instance = new AppFlags();
        }
        return instance;
    }

    /** Reads the settings again when the instance exists (AppLog.putSetting). */
    public static synchronized void reload() {
        // Does nothing before the first getInstance, since the constructor reads the settings at
        // that point anyway.
        if (instance != null) instance.load();
    }

    private static String setting(String key) {
        return AppLog.getInstance().getSetting(key, false);
    }

    private static int intSetting(String key, int def) {
        return AppLog.getInstance().getIntSetting(key, def, false);
    }

    /**
     * Integer settings pass the default shown to getIntSetting. Boolean settings are true only for
     * the exact text "true", except inetcheck, which stays on unless it is exactly "false".
     */
    private void load() {
        brandId = intSetting("brandid", 0);
        customBrand = brandId != 0;
        isLogging = setting("log").equals("true");
        logLevel = intSetting("loglevel", 3);
        // debugLevel always follows logLevel here.
        debugLevel = logLevel;
        debugMode = logLevel >= 9;
        // Taken from the platform's SDK level, not from a setting.
        legacyMode = sdkInt() < 5;
        voicemailNumber = setting("defaultvoicemail");
        contactSyncUrl = setting("contactsyncurl");
        contactSyncLevel = intSetting("contactsynclevel", -1);
        checkEnabled = !setting("inetcheck").equals("false");
        randomDelays = setting("randomdelays").equals("true");
        maxQueueSize = intSetting("maxqueuesize", 300);
        stereo = setting("stereo").equals("true");
        opusSampleRate = intSetting("opus_samplerate", -1);
        opusBitrate = intSetting("opus_bitrate", -1);
        opusComplexity = intSetting("opus_complexity", -1);
        opusExpectedLoss = intSetting("opus_expectedloss", -1);
        opusFec = intSetting("opus_fec", -1);
        opusDtx = intSetting("opus_dtx", -1);
        opusVbr = intSetting("opus_vbr", -1);
        opusLowQuality = intSetting("opus_lowquality", 0);
        opusReopenCount = intSetting("opus_reopencount", 0);
        opusReopenRate = intSetting("opus_reopenrate", 0);
        requestedBitrate = intSetting("bitrate", 0);
        silenceDetection = intSetting("silencedetection", 0);
    }

    public static int sdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String boolToStr(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * An interrupt is caught and ignored, so the sleep simply ends early.
     */
    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException unused) {
        }
    }

    /** Reports an error caught at the top of a thread. */
    public static void fatal(String text) {
        try {
            // Forced, so it reaches the app log whatever logLevel is set.
            getInstance().log(1, "ERROR, " + text, true);
        } catch (Throwable th) {
            // Falls back to the platform log when the instance or the app log cannot be used.
            Log.e("AppFlags", text);
        }
    }

    /** Hands levels up to logLevel, or any level with force, to the app log (which keeps its own level). */
    public void log(int level, String text, boolean force) {
        // Lower numbers are more important: with logLevel 3, levels 1 to 3 pass and level 5 events
        // are dropped unless forced.
        if (force || level <= logLevel) {
            AppLog.getInstance().log(level, text);
        }
    }

    public void logError(int level, String text, Throwable th) {
        AppLog.getInstance().logError(level, text, th);
    }

    public void saveSetting(String key, int value) {
        AppLog.getInstance().putSetting(key, Integer.toString(value));
    }

    /** Names the calling thread, so thread dumps and markThread show what it runs. */
    public void registerThread(String name) {
        Thread.currentThread().setName(name);
    }

    /** Logs how far the calling thread got. */
    public void markThread(String mark) {
        log(9, "EVENT, thread " + Thread.currentThread().getName() + " at " + mark, false);
    }

    public int randomBetween(int from, int to) {
        // Both ends are inclusive: from 3 to 5 draws nextInt(3), giving 3, 4 or 5; an empty or
        // reversed range returns from.
        if (to <= from) {
            return from;
        }
        return from + random.nextInt(to - from + 1);
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated as having no network.
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /** The connectivity service reports a connected network. */
    public boolean isConnected() {
        try {
            NetworkInfo info = activeNetwork();
            return info != null && info.isConnected();
        } catch (Throwable th) {
            // Errors count as offline.
            logError(3, "AppFlags isConnected", th);
            return false;
        }
    }

    /**
     * -1 no network, 0 slow mobile (2G), 1 medium mobile (3G), 2 fast or unknown mobile, 3 wifi
     * or ethernet.
     */
    public int getNetworkType() {
        try {
            NetworkInfo info = activeNetwork();
            if (info == null || !info.isConnected()) {
                return -1;
            }
            // Any connected non-mobile type counts as 3, not only wifi and ethernet.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return 3;
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 0;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 1;
                // Newer or unlisted mobile subtypes, such as LTE, count as fast.
                default:
                    return 2;
            }
        } catch (Throwable th) {
            logError(3, "AppFlags getNetworkType", th);
            return -1;
        }
    }

    /**
     * Reads the connectivity service and notes a change of connection or network type in
     * networkChangeState. A quick check only reports whether a network is connected; a full one
     * also needs the check host to answer.
     */
    public boolean checkInternet(boolean quick) {
        boolean connected = isConnected();
        int type = getNetworkType();
        // Example: if the last check saw no connection and one exists now, the state becomes 2.
        // Losing the connection, or switching type while connected, gives 1.
        if (lastNetworkType != -2 && (connected != lastConnected || type != lastNetworkType)) {
            networkChangeState = connected && !lastConnected ? 2 : 1;
            log(5, "EVENT, network change connected: " + boolToStr(connected) + " type: " + Integer.toString(type), false);
        }
        lastConnected = connected;
        lastNetworkType = type;
        // A full check with no network skips the probe, which would only return 0.
        if (quick || !connected) {
            return connected;
        }
        // Uses the 1.5 s timeout with two attempts; a missing check host yields 1 and so false.
        return probeInternet(true, false) == 2;
    }

    /**
     * Connects to the "inetcheckhost" / "inetcheckport" settings: 2 reachable, 1 network but no
     * answer (or no host set), 0 no network. A quick probe waits 1.5 s instead of 4 s; a recheck tries twice.
     */
    public int probeInternet(boolean quick, boolean recheck) {
        int result = 0;
        try {
            if (!isConnected()) {
                return 0;
            }
            String host = setting("inetcheckhost");
            // With no host configured, reachability cannot be tested, so only "network present" is
            // reported.
            if (host.length() < 1) {
                return 1;
            }
            int port = intSetting("inetcheckport", 53);
            int timeout = quick ? 1500 : 4000;
            int attempts = recheck ? 2 : 1;
            // Raised from 0 so that a failed connect still reports that a network exists.
            result = 1;
            // Stops at the first successful connect, so a recheck spends at most two timeouts.
            for (int i = 0; i < attempts && result != 2; i++) {
                Socket socket = new Socket();
                try {
                    // Only the TCP connect matters; nothing is sent.
                    socket.connect(new InetSocketAddress(host, port), timeout);
                    result = 2;
                } catch (Throwable unused) {
                } finally {
                    try {
                        socket.close();
                    } catch (Throwable unused) {
                    }
                }
            }
            log(5, "EVENT, internet check " + host + ":" + Integer.toString(port) + " result: " + Integer.toString(result), false);
            return result;
        } catch (Throwable th) {
            logError(3, "AppFlags probeInternet", th);
            // Returns what was known when the failure happened: 0 before the host was read, 1
            // after.
            return result;
        } finally {
            // Runs on every return path, including the early 0 and 1, so lastCheckTime marks every
            // attempt.
            lastCheckTime = SystemClock.elapsedRealtime();
        }
    }

    /** VoIP calls are switched on: the usevoip setting is above 0 (0 or less dials natively). */
    public boolean isVoipEnabled() {
        return AppSettings.useVoip > 0;
    }

    /** A network change is waiting to be seen by the internet check. */
    public boolean needsRecheck() {
        // State 3 means the check already saw the change, so only 1 and 2 ask for a recheck.
        return networkChangeState > 0 && networkChangeState < 3;
    }

    /** No call and no screen of the app shown. */
    public boolean isIdle() {
        return !PhoneService.isInCall && !PhoneService.isPhoneActive && !PhoneService.contactListVisible
                && !PhoneService.isCallLogVisible && !PhoneService.chatInboxVisible && !nativeCallActive;
    }

    /** An AudioQueue got its first packet while its session is active. */
    public void notifyQueueState(AudioQueue queue, String message) {
        log(5, "EVENT, " + message + " queue " + Integer.toString(queue.queueId), false);
    }

    /** An AudioQueue processes its first packet while its session is active. */
    public void notifyQueueActive(String message) {
        log(5, "EVENT, " + message, false);
    }

    /**
     * A speed score of this device, about its clock rate in MHz: one step of the measured loop is
     * a dependent multiply and add of about four cycles. A stored score is reused when allowed; a
     * new one is measured and stored as "devicespeed".
     */
    public int getDeviceSpeed(boolean useStored) {
        // With useStored false, a new measurement always runs and replaces both cached copies.
        if (useStored) {
            if (deviceSpeed > 0) {
                return deviceSpeed;
            }
            int stored = intSetting("devicespeed", 0);
            if (stored > 0) {
                deviceSpeed = stored;
                return stored;
            }
        }
        long best = Long.MAX_VALUE;
        int x = benchmarkValue;
        // The best of five runs of one million steps.
        for (int run = 0; run < 5; run++) {
            long start = System.nanoTime();
            for (int i = 0; i < 1000000; i++) {
                // Each step depends on the previous x, so the steps cannot overlap; int overflow
                // simply wraps.
                x = x * 1103515245 + 12345;
            }
            long took = System.nanoTime() - start;
            // The fastest run is the one least disturbed by other work on the device.
            if (took < best) {
                best = took;
            }
        }
        // Kept so the loop has a result to compute.
        benchmarkValue = x;
        // Guards the division when the timer reports 0 ns.
        if (best < 1L) {
            best = 1L;
        }
        // 4e9 divided by the nanoseconds per million steps: a best run of 2,000,000 ns scores
        // 2000. The result is kept between 1 and 100000.
        deviceSpeed = (int) Math.max(1L, Math.min(4000000000L / best, 100000L));
        saveSetting("devicespeed", deviceSpeed);
        return deviceSpeed;
    }
}
