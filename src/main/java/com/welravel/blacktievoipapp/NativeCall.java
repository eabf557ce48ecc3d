/*
 * Takes the number passed in the "callednumber" extra and lets the user place it either through
 * the app's VoIP path or through the phone's own dialer. The "dialerintegration" setting can skip
 * that choice in onCreate: "2" routes the call at once and "3" dials natively, and both then close
 * the screen; any other value leaves the two clickable panels shown. routeCall picks the VoIP call
 * screen, a native dial, an access number, phone-to-phone or callback, based on
 * AppSettings.useVoip, PhoneService readiness and network quality. The lifecycle callbacks keep
 * AppFlags.nativeCallActive and the PhoneService timestamps in step with the screen.
 */
package com.welravel.blacktievoipapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.AppFlags;

import app.gui.PhoneFragment;
import app.gui.AppLog;

import settings.AppSettings;

public class NativeCall extends MyBaseActivity
{
    /**
     * Most recently created instance; onDestroy clears it only if it still points to the screen
     * being destroyed.
     */
    public static NativeCall current = null;
    /**
     * Self reference set in onCreate; startCallActivity uses it as the Intent context, so that
     * method needs onCreate to have run.
     */
    public NativeCall activity = null;
    /**
     * Number to place, read from the launch extras; it is set to an empty string once a call has
     * been handed off.
     */
    public String calledNumber = "";
    /**
     * Created lazily in dialNative on the calling thread's looper, so the posted finishTimer runs
     * finish on that same thread.
     */
    public Handler handler = null;
    public FinishTimerTask finishTimer = new FinishTimerTask();

    /**
     * Posted by dialNative to close this screen after the dialer has started; a failure in finish
     * is logged, not thrown.
     */
    private final class FinishTimerTask implements Runnable{ public final void run(){ try{finish();} catch (Throwable ee){AppLog.getInstance().logError(2,"nativecall 2 on timer run", ee);}}}

    /**
     * Starts the system dialer with ACTION_CALL on a tel: URI, then schedules finishTimer 1500 ms
     * later so the screen closes behind the dialer. Earlier callbacks are removed first, so at
     * most one finish is pending: two quick dials close the screen 1.5 s after the second. A
     * failure while scheduling is logged on its own and does not undo the call already started.
     */
    public final void dialNative(String numberEntered){
        try {
            String url = "tel:" + numberEntered;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            try{ if (handler == null) handler = new Handler(); handler.removeCallbacks(finishTimer); handler.postDelayed(finishTimer,1500);}
            catch(Throwable t){AppLog.getInstance().logError(3,"nativecall StartEnableReceiverTimer", t);}
        }catch(Throwable ex){
            AppLog.getInstance().logError(2,"nativecall InitiateNativeCall", ex);
        }
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            current = this;
            PhoneService.lastShownTime = SystemClock.elapsedRealtime();
            // requestWindowFeature must run before setContentView, otherwise Android throws; here
            // it removes the title bar.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            AppLog.getInstance().prepareScreen(this, "");
            setContentView(R.layout.native_call);
            AppLog.applyWindowFlags( this );
            // Full width but only as tall as its content, so the window does not fill the screen
            // vertically.
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            activity = this;
            AppLog.getInstance().log(5, "EVENT, nativecall created");
            // Set true here, in onResume and in onRestart, and false again in onPause, onStop and
            // onDestroy.
            AppFlags.nativeCallActive = true;

            final LinearLayout layout_call_android = (LinearLayout) findViewById(R.id.layout_call_android);
            AppLog.getInstance().applyBackground( this, layout_call_android, 0 );
            final LinearLayout layout_call_native = (LinearLayout) findViewById(R.id.layout_call_native);
            AppLog.getInstance().applyBackground( this, layout_call_native, 0 );

            final TextView android_caller = (TextView) findViewById(R.id.android_caller);
            final TextView android_number = (TextView) findViewById(R.id.android_number);
            final TextView native_caller = (TextView) findViewById(R.id.native_caller);
            final TextView native_number = (TextView) findViewById(R.id.native_number);
            final CheckBox wifi_only = (CheckBox) findViewById(R.id.wifi_only);

            final Bundle extras = getIntent().getExtras();
            // getString returns null when the extra is missing, and the next check treats that
            // like an empty number.
            if(extras != null) calledNumber = extras.getString("callednumber");
            // With no number there is nothing to route, so the screen closes before any text or
            // listener is set up.
            if (calledNumber == null || calledNumber.length() <= 0) {finish(); AppLog.getInstance().log(3, "ERROR, nativecall no calledNumber"); return;}

            android_caller.setText(getResources().getString(R.string.nativecall_text1)+" "+AppSettings.accountName);
            android_number.setText(getResources().getString(R.string.nativecall_text2)+" "+calledNumber);
            native_caller.setText(getResources().getString(R.string.nativecall_text3));
            native_number.setText(getResources().getString(R.string.nativecall_text2)+" "+calledNumber);

            // Only the exact string "true" ticks the box; any other value leaves it unticked.
            if (AppSettings.integrateIfWifiOnly.equals("true")) wifi_only.setChecked(true);

            // Tapping the app panel routes the number through routeCall, saves the wifi-only
            // choice and closes the screen at once.
            layout_call_android.setOnClickListener(new View.OnClickListener() {public void onClick(View v){
                AppLog.getInstance().log(5, "EVENT, nativecall onCreate android onclick");
                boolean debugClick = AppFlags.debugMode;
                PhoneService.lastCallTime = SystemClock.elapsedRealtime();
                routeCall(calledNumber);
                calledNumber = "";
                // The box state is written back to "integrateifwifionly" on every tap, whichever
                // way it was left.
                if (wifi_only.isChecked()) AppLog.getInstance().putSetting("integrateifwifionly","true"); else AppLog.getInstance().putSetting("integrateifwifionly","false");
                finish();
            }});

            // Tapping the native panel does not call finish here; dialNative's delayed finishTimer
            // closes the screen 1.5 s after the dialer opens.
            layout_call_native.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                AppLog.getInstance().log(5, "EVENT, nativecall onCreate native onclick");
                dialNative(calledNumber);
                if (wifi_only.isChecked()) AppLog.getInstance().putSetting("integrateifwifionly","true"); else AppLog.getInstance().putSetting("integrateifwifionly","false");
                // Cleared only after dialNative has built its tel: URI from the old value, so the
                // started call is unaffected.
                calledNumber = "";
            }});

            // Values "2" and "3" make the choice automatically and close the screen; any other
            // value, for example "1", returns early and leaves both panels waiting for a tap.
            String integrate = AppLog.getInstance().getSetting("dialerintegration",false);
            if (integrate.equals("2")){
                routeCall(calledNumber);
                calledNumber = "";
            }
            else if (integrate.equals("3")){dialNative(calledNumber); calledNumber = "";} else return;
            // Reached only for "2" or "3"; for "3" this closes the screen before the pending
            // finishTimer fires.
            finish();
        }catch (Throwable t){AppLog.getInstance().logError(2, "create nativecall", t);}
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        try{
            super.onConfigurationChanged(newConfig);
        }
        catch(Throwable ex){AppLog.getInstance().logError(2,"nativecall onConfigurationChanged", ex);}
    }

    @Override public final void onResume() {
        try {
            super.onResume();
            PhoneService.lastShownTime = SystemClock.elapsedRealtime();
            AppFlags.nativeCallActive = true;
            AppLog.getInstance().log(5, "EVENT, nativecall resumed");
        }catch(Throwable ex){AppLog.getInstance().logError(2,"nativecall resume", ex);}
    }

    @Override public final void onRestart() {
        try{
            super.onRestart();
            AppFlags.nativeCallActive = true;
            AppLog.getInstance().log(5, "EVENT, nativecall restarted");
        }catch(Throwable ex){AppLog.getInstance().logError(2,"nativecall restart", ex);}
    }

    /**
     * Clearing the flag on pause means that another screen covering this one is enough to mark it
     * inactive.
     */
    @Override public final void onPause() {
        try {
            super.onPause();
            AppFlags.nativeCallActive = false;
            AppLog.getInstance().log(5, "EVENT, nativecall paused");
        }catch(Throwable ex){AppLog.getInstance().logError(2,"nativecall pause", ex);}
    }

    @Override public final void onStop() {
        try {
            super.onStop();
            AppFlags.nativeCallActive = false;
            AppLog.getInstance().log(5, "EVENT, nativecall stopped");
        }catch(Throwable ex){AppLog.getInstance().logError(2,"nativecall stop", ex);}
    }

    /**
     * Forwards the trim level to PhoneService with the tag "nativecall", and only when
     * PhoneService.instance is set; nothing is caught here.
     */
    @Override public final void onTrimMemory(int level){
        super.onTrimMemory(level);
        PhoneService PhoneServiceContext = PhoneService.instance;
        if (PhoneServiceContext != null) PhoneServiceContext.handleTrimMemory(level, "nativecall");
    }

    @Override public final void onDestroy() {
        try {
            super.onDestroy();
            // If a second NativeCall was created before this one is destroyed, current keeps
            // pointing to the newer one.
            if (current == this) current = null;
            AppLog.getInstance().log(5, "EVENT, nativecall destroyed");
            AppFlags.nativeCallActive = false;
        }catch(Throwable ex){AppLog.getInstance().logError(2,"nativecall destroy", ex);}
    }

    @Override public final void onUserInteraction(){
        try {
            // Records the time of each touch or key event on this screen.
            PhoneService.lastUserInteractionTime = SystemClock.elapsedRealtime();
        }catch(Throwable ex){AppLog.getInstance().logError(3,"nativecall onUserInteraction", ex);}
    }

    /**
     * routeCall uses this whenever the chosen path is a VoIP call; a failure is logged and no call
     * is placed.
     */
    public final void startCallActivity(String number){
        try{
            AppLog.getInstance().log(4,"EVENT, nativecall StartCallActivity number: "+number);
            Intent callActivity = new Intent(activity, Call.class);
            callActivity.putExtra("number", number);
            callActivity.putExtra("type", "outgoing");
            startActivity(callActivity);
        }catch(Throwable t){AppLog.getInstance().logError(2,"nativecall StartCallActivity",t);}
    }

    /**
     * Modes 2 to 4 use VoIP only when PhoneService is ready and getNetworkQuality() is at least 2,
     * 1 or 0 respectively; mode 1 tries AppLog.canUseVoip first, and mode 5 needs only readiness.
     * When VoIP is ready but not chosen, modes 1 to 4 fall back in order to the access number,
     * phone-to-phone, then callback; when VoIP is not ready, they dial the number natively. Mode 5
     * tries access number, phone-to-phone and callback number when VoIP is not ready, and dials
     * natively last.
     */
    public final void routeCall(String number)
    {
        try {
            AppLog.getInstance().log(5, "EVENT, nativecall HandleUsevoip number: "+number+"; usevoip: "+Integer.toString(AppSettings.useVoip));
            int useVoip = AppSettings.useVoip;
            switch (useVoip) {
                case 0:
                default:
                    // modes above 5 always use VoIP, zero or less never
                    if (useVoip > 0)
                    {
                        startCallActivity(number);
                        break;
                    }
                    AppLog.getInstance().dialNative(number, NativeCall.this);
                    break;
                case 1:
                    if (AppLog.canUseVoip(this))
                    {
                        startCallActivity(number);
                        break;
                    }

                    // canUseVoip said no; if PhoneService is not ready either, the number itself
                    // is dialed natively rather than going through a fallback.
                    if(!PhoneService.isVoipReady())
                    {
                        AppLog.getInstance().dialNative(number, NativeCall.this);
                        break;
                    }

                    String cellNumber = AppSettings.accessNumber;

                    // A configured access number is dialed instead of the target number; the
                    // target is not passed on here.
                    if (cellNumber != null && cellNumber.length() > 0){
                        AppLog.getInstance().dialNative(AppSettings.accessNumber, NativeCall.this);
                        break;
                    }

                    String p2pExtension = AppSettings.p2pExtension;

                    if (p2pExtension != null && p2pExtension.length() > 0){
                        // Without a PhoneFragment instance, this branch ends with no call placed.
                        if (PhoneFragment.instance == null) break;
                        PhoneFragment.instance.showPhone2Phone(number);
                        break;
                    }

                    if (PhoneFragment.instance == null) break;
                    PhoneFragment.instance.handleCallback(number, NativeCall.this);
                    break;
                case 2:
                    // Example: with quality 1 and VoIP ready, 1 < 2 sends the call to the fallback
                    // chain, while mode 3 with the same quality (1 < 1 is false) opens the VoIP
                    // call screen.
                    if (!PhoneService.isVoipReady() || PhoneService.getNetworkQuality() < 2)
                    {
                        if (PhoneService.isVoipReady()){
                            String cellNumber2 = AppSettings.accessNumber;

                            if (cellNumber2 != null && cellNumber2.length() > 0){
                                AppLog.getInstance().dialNative(AppSettings.accessNumber, NativeCall.this);
                                break;
                            }

                            String p2pExtension2 = AppSettings.p2pExtension;

                            if (p2pExtension2 != null && p2pExtension2.length() > 0){
                                if (PhoneFragment.instance == null) break;
                                PhoneFragment.instance.showPhone2Phone(number);
                                break;
                            }

                            if (PhoneFragment.instance == null) break;
                            PhoneFragment.instance.handleCallback(number, NativeCall.this);
                            break;
                        }

                        // VoIP is not ready, so the fallbacks are skipped and the number is dialed
                        // natively.
                        AppLog.getInstance().dialNative(number, NativeCall.this);
                        break;
                    }
                    startCallActivity(number);
                    break;
                case 3:
                    if (!PhoneService.isVoipReady() || PhoneService.getNetworkQuality() < 1)
                    {
                        if (PhoneService.isVoipReady()){
                            String cellNumber3 = AppSettings.accessNumber;

                            if (cellNumber3 != null && cellNumber3.length() > 0){
                                AppLog.getInstance().dialNative(AppSettings.accessNumber, NativeCall.this);
                                break;
                            }

                            String p2pExtension3 = AppSettings.p2pExtension;

                            if (p2pExtension3 != null && p2pExtension3.length() > 0){
                                if (PhoneFragment.instance == null) break;
                                PhoneFragment.instance.showPhone2Phone(number);
                                break;
                            }

                            if (PhoneFragment.instance == null) break;
                            PhoneFragment.instance.handleCallback(number, NativeCall.this);
                            break;
                        }

                        AppLog.getInstance().dialNative(number, NativeCall.this);
                        break;
                    }
                    startCallActivity(number);
                    break;
                case 4:
                    // Only a negative quality counts as too poor here, so with quality 0 and VoIP
                    // ready the call screen opens.
                    if (!PhoneService.isVoipReady() || PhoneService.getNetworkQuality() < 0)
                    {
                        if (PhoneService.isVoipReady()){
                            String cellNumber4 = AppSettings.accessNumber;

                            if (cellNumber4 != null && cellNumber4.length() > 0){
                                AppLog.getInstance().dialNative(AppSettings.accessNumber, NativeCall.this);
                                break;
                            }

                            String p2pExtension4 = AppSettings.p2pExtension;

                            if (p2pExtension4 != null && p2pExtension4.length() > 0){
                                if (PhoneFragment.instance == null) break;
                                PhoneFragment.instance.showPhone2Phone(number);
                                break;
                            }

                            if (PhoneFragment.instance == null) break;
                            PhoneFragment.instance.handleCallback(number, NativeCall.this);
                            break;
                        }

                        AppLog.getInstance().dialNative(number, NativeCall.this);
                        break;
                    }
                    startCallActivity(number);
                    break;
                case 5:
                    if (PhoneService.isVoipReady())
                    {
                        startCallActivity(number);
                        break;
                    }

                    String cellNumber5 = AppSettings.accessNumber;

                    if (cellNumber5 != null && cellNumber5.length() > 0){
                        AppLog.getInstance().dialNative(AppSettings.accessNumber, NativeCall.this);
                        break;
                    }

                    String p2pExtension5 = AppSettings.p2pExtension;

                    if (p2pExtension5 != null && p2pExtension5.length() > 0){
                        if (PhoneFragment.instance == null) break;
                        PhoneFragment.instance.showPhone2Phone(number);
                        break;
                    }

                    // The local is reused for callbackNumber: the callback path is taken only when
                    // a callback number is configured; otherwise the target is dialed natively.
                    cellNumber5 = AppSettings.callbackNumber;

                    if (cellNumber5 != null && cellNumber5.length() > 0){
                        if (PhoneFragment.instance == null) break;
                        PhoneFragment.instance.handleCallback(number, NativeCall.this);
                        break;
                    }

                    AppLog.getInstance().dialNative(number, NativeCall.this);

                    break;
            }
        }catch (Throwable t){AppLog.getInstance().logError(2,"nativecall HandleUsevoip",t);}
    }
}
