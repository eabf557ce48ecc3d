/*
 * Keeps the SIP stack, the internet check and the recording player running independently of any
 * screen. It publishes itself through the static instance, so screens, receivers and runnables
 * reach the stack through PhoneService.instance. onCreate sets instance first, then starts the
 * stack with the stored account, loads the call log, starts the internet check and schedules
 * presence. onDestroy undoes these steps and, unless Globals.exitRequested is set, broadcasts to
 * RestartPhoneService. The many statics are plain shared fields read and written by other classes
 * without any locking here.
 */
package com.welravel.blacktievoipapp;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.audio.AppFlags;
import app.audio.InternetCheckThread;
import app.gui.AppLog;
import app.gui.InitiateApiCallRunnable;
import app.gui.PresenceStartRunnable;
import app.gui.WorkerThread;
import config.Globals;
import settings.AppSettings;
import sip.SipStack;

/**
 * The long-running service behind the screens. It holds the SIP stack (the stand-in in stubs/),
 * the internet check, the recording player, and the state the screens share as statics: recents,
 * call log, visibility flags, times and chat counters.
 */
public class PhoneService extends Service
{
    /**
     * Set in onCreate, and cleared in onDestroy only while it still refers to the service being
     * destroyed; the static helpers copy it into a local first, so it cannot turn null between
     * their test and their use.
     */
    public static PhoneService instance = null;

    // Lists of string rows: recents [name, number, date, type, count, contactId], call log
    // [name, number, date ms, type, duration, recording, account].
    public static ArrayList<List<String>> recents = new ArrayList<List<String>>();
    public static ArrayList<List<String>> pendingRecents = new ArrayList<List<String>>();
    public static ArrayList<List<String>> pinnedRecents = new ArrayList<List<String>>();
    public static ArrayList<List<String>> callLogList = new ArrayList<List<String>>();
    public static boolean recentsChanged = false;
    public static boolean pinnedRecentsChanged = false;
    public static boolean pinnedRecentsLoaded = false;
    public static String callLogSelection = "";

    // Which screens are shown or busy.
    public static boolean isPhoneActive = false;
    public static boolean isCallLogVisible = false;
    public static boolean contactListVisible = false;
    public static boolean chatInboxVisible = false;
    public static boolean contactSearchRunning = false;
    public static boolean contactsLoaded = false;
    public static boolean isInCall = false;
    public static boolean isRecording = false;
    public static int inboxState = 0;

    // Contact picking for Chat, Call and FileTransfer (see AppLog.pickContact).
    public static boolean pickContactMode = false;
    public static String pickContactAction = "";

    // SystemClock.elapsedRealtime of the last events.
    public static long lastCallClickTime = 0L;
    public static long lastCallTime = 0L;
    public static long lastInteractionTime = 0L;
    public static long lastPhoneStartTime = 0L;
    public static long lastResumeTime = 0L;
    public static long lastShownTime = 0L;
    public static long lastUiActivityTime = 0L;
    public static long lastUserInteractionTime = 0L;

    // Service and stack state.
    public static boolean serviceStarted = false;
    public static boolean uaStarted = false;
    public static boolean startUaRequested = false;
    public static boolean exitPending = false;

    /** The account's own number (the username). */
    public static String ownNumber = "";
    /** Presence state by number; the own number holds "5" once presence started. */
    public static HashMap<String, String> presence = new HashMap<String, String>();
    public static HashMap<String, Integer> smsNewCounts = new HashMap<String, Integer>();
    public static HashMap<String, Integer> chatNewCounts = new HashMap<String, Integer>();

    public SipStack sipStack = null;
    public WorkerThread workerThread = null;
    public Player player = new Player();
    public InternetCheckThread internetCheck = null;
    public Handler handler = null;

    /**
     * Plays a call recording: play(file, true) starts it from the beginning (stopping the one
     * playing), play(file, false) stops playback.
     */
    public static final class Player
    {
        /**
         * Non-null only while a recording is loaded or playing; stop sets it back to null.
         */
        public MediaPlayer mediaPlayer = null;

        public void play(String file, boolean start)
        {
            try
            {
                // Stopping first means a second play call replaces the current playback instead of
                // running two players at once.
                stop();
                if (!start) return;
                MediaPlayer mp = new MediaPlayer();
                // Stored before setDataSource and prepare, so the stop in the catch below also
                // releases a player that failed in either call.
                mediaPlayer = mp;
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    public void onCompletion(MediaPlayer finished)
                    {
                        // Compared with the current player, so an earlier player that has already
                        // been replaced by a newer play call cannot stop the newer one when it
                        // finishes.
                        if (mediaPlayer == finished) stop();
                    }
                });
                mp.setDataSource(file);
                // prepare is synchronous and blocks the calling thread until the file is ready to
                // play.
                mp.prepare();
                mp.start();
                AppLog.getInstance().log(4, "EVENT, phoneservice playback started: " + file);
            }
            catch (Throwable t)
            {
                AppLog.getInstance().logError(2, "phoneservice player play", t);
                stop();
            }
        }

        public void stop()
        {
            MediaPlayer mp = mediaPlayer;
            // The field is cleared before stopping, so a repeated or nested stop sees null and
            // returns; release still runs when mp.stop threw.
            mediaPlayer = null;
            if (mp == null) return;
            try
            {
                mp.stop();
            }
            catch (Throwable t)
            {
                AppLog.getInstance().logError(4, "phoneservice player stop", t);
            }
            mp.release();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // Set first, so anything started below that reaches PhoneService.instance already sees
            // this service.
            instance = this;
            serviceStarted = true;
            // Bound to the main looper, so runnables posted from any thread run on the UI thread.
            handler = new Handler(Looper.getMainLooper());
            AppLog.getInstance().log(2, "EVENT, phoneservice onCreate");
            ownNumber = AppSettings.username;

            sipStack = new SipStack();
            sipStack.start(AppSettings.username, AppSettings.password);
            uaStarted = true;
            startUaRequested = false;

            // Loaded once at service start for the current account, replacing whatever list the
            // static held before.
            callLogList = AppLog.loadCallLogs(AppLog.getInstance().getAccount());

            internetCheck = new InternetCheckThread(AppFlags.getInstance());
            internetCheck.start();

            // PresenceStartRunnable runs on the main thread 2000 ms later, after the stack has had
            // time to start.
            if (AppLog.getInstance().isPresenceEnabled())
                handler.postDelayed(new PresenceStartRunnable(), 2000);
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "phoneservice onCreate", t);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means no client can bind; the service is reached only through starting it
        // and through the static instance.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            AppLog.getInstance().log(2, "EVENT, phoneservice onDestroy, exit requested: " + Boolean.toString(Globals.exitRequested));
            serviceStarted = false;
            // requestStop only asks the check thread to end; this method does not wait for it.
            if (internetCheck != null) internetCheck.requestStop();
            player.stop();
            if (sipStack != null) sipStack.stop();
            uaStarted = false;
            // A newer service may already have stored itself, so only a reference to this service
            // is cleared.
            if (instance == this) instance = null;
            // Destroyed by the system rather than by the user's exit: start again.
            if (!Globals.exitRequested) sendBroadcast(new Intent(this, RestartPhoneService.class));
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "phoneservice onDestroy", t);
        }
    }

    public static boolean isRegistered()
    {
        PhoneService service = instance;
        // False when there is no service, no stack, or an unregistered stack.
        return service != null && service.sipStack != null && service.sipStack.isRegistered();
    }

    /** The stand-in stack has one account: 1 while it is registered, else 0. */
    public static int getRegisteredAccountCount()
    {
        return isRegistered() ? 1 : 0;
    }

    public static boolean isVoipReady()
    {
        // Same test as isRegistered.
        return isRegistered();
    }

    /** The internet check's last result (2 reachable, 1 network without answer, 0 none); -1 before one. */
    public static int getNetworkQuality()
    {
        PhoneService service = instance;
        if (service == null || service.internetCheck == null) return -1;
        return service.internetCheck.lastResult;
    }

    public static AppFlags getFlags()
    {
        return AppFlags.getInstance();
    }

    /** Starts the stack with the stored account when it is not running. */
    public void prepareApiCall(int callId)
    {
        // callId is only written to the log.
        AppLog.getInstance().log(5, "EVENT, phoneservice prepareApiCall callId: " + callId);
        // Creates the stack only when it is missing and starts it only when it has not started, so
        // repeated calls leave a running stack alone.
        if (sipStack == null) sipStack = new SipStack();
        if (!sipStack.started)
        {
            sipStack.start(AppSettings.username, AppSettings.password);
            uaStarted = true;
        }
    }

    /**
     * Hands an API request (callback, phone2phone, recharge) to the stack; when the stack is not
     * running it is restarted first by InitiateApiCallRunnable.
     */
    public void initiateApiCall(String data, int type)
    {
        try
        {
            AppLog.getInstance().log(4, "EVENT, phoneservice initiateApiCall type: " + type);
            // A running stack gets the request directly with call id -1; otherwise the runnable is
            // posted to the main-thread handler.
            if (sipStack != null && sipStack.started)
                sipStack.initiateApiCall(-1, data, type);
            else
                handler.post(new InitiateApiCallRunnable(this, data, type));
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "phoneservice initiateApiCall", t);
        }
    }

    /** Gives the stack the stored account before a reconnect. */
    public void applyStoredAccount()
    {
        // Only the fields are updated; the stack is not restarted here.
        ownNumber = AppSettings.username;
        if (sipStack != null)
        {
            sipStack.username = AppSettings.username;
            sipStack.password = AppSettings.password;
        }
    }

    /** Opens a send (e-mail) intent to the "supportemail" setting with the report and the log. */
    public void sendReport(String text)
    {
        try
        {
            String to = AppLog.getInstance().getSetting("supportemail", false);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // EXTRA_EMAIL takes an array of addresses, here the single one from the setting.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_SUBJECT, AppSettings.appName + " problem report");
            // The body is the report text, a blank line, and then the whole log text.
            intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + AppLog.getInstance().getLogText());
            // Needed because a Service context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            AppLog.getInstance().log(2, "EVENT, phoneservice sendReport to: " + to);
        }
        catch (Throwable t)
        {
            AppLog.getInstance().logError(2, "phoneservice sendReport", t);
        }
    }

    /** At TRIM_MEMORY_MODERATE and above the contact photo lookup cache is dropped. */
    public void handleTrimMemory(int level, String from)
    {
        AppLog.getInstance().log(4, "EVENT, phoneservice trim memory level: " + level + " from: " + from);
        // Example: TRIM_MEMORY_MODERATE (60) and TRIM_MEMORY_COMPLETE (80) drop the cache, while
        // TRIM_MEMORY_UI_HIDDEN (20) and the RUNNING levels keep it.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        {
            AppLog.photoLookupCache = null;
        }
    }

    /** Clears isRecording when no Call screen is recording. */
    public void refreshState()
    {
        Call call = Call.instance;
        // This method only ever clears the flag; it never sets it to true.
        if (call == null || call.recorder == null) isRecording = false;
    }

    /** Starts presence: the own number's state becomes "5" (online). */
    public void startPresence()
    {
        AppLog.getInstance().log(4, "EVENT, phoneservice startPresence");
        // Keyed by ownNumber at the time of the call, so if ownNumber changes later the old key
        // remains in the map.
        presence.put(ownNumber, "5");
    }

    /**
     * Leaves the app: marks the exit, stops the service and posts ExitAppTask, which ends the
     * process 3 s later unless exitPending is cleared first.
     */
    public static void handleExit()
    {
        AppLog.getInstance().log(2, "EVENT, phoneservice handleExit");
        exitPending = true;
        PhoneService service = instance;
        // stopSelf leads to onDestroy, whose restart test reads Globals.exitRequested and not
        // exitPending.
        if (service != null) service.stopSelf();
        // A new main-looper handler is used because the service, and with it its handler, may not
        // exist.
        new Handler(Looper.getMainLooper()).postDelayed(new ExitAppTask(), 3000);
    }
}
