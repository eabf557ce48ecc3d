/*
 * Checks how outgoing calls are routed when dialer integration is on: an outside NEW_OUTGOING_CALL
 * broadcast, the NativeCall choice screen with its app and phone options, and NativeCall.routeCall
 * under each AppSettings.useVoip mode. The @Before method registers an account, sets
 * dialerintegration to 1 and starts PhoneService, so every test begins with a running service.
 * started() turns the next started Intent into a short "name:number" or "tel:number" string for
 * comparison.
 */
package com.welravel.blacktievoipapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import app.gui.AppLog;
import settings.AppSettings;

public class NativeCallTest extends AppTestBase {

    private Application app;
    private PhoneService service;

    @Before
    public void registered() {
        app = RuntimeEnvironment.getApplication();
        // CALL_PHONE is granted first, and the internet check is stopped before route() writes its
        // lastResult by hand.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        setting("username", "100");
        setting("password", "pw");
        setting("dialerintegration", "1");
        service = startService();
        service.internetCheck.requestStop();
    }

    private static NativeCall open(String number) {
        return Robolectric.buildActivity(NativeCall.class, new Intent().putExtra("callednumber", number)).setup().get();
    }

    /** What was started last: "call:N" for the Call screen, "tel:N" for a system call, null for nothing. */
    private String started() {
        Intent i = Shadows.shadowOf(app).getNextStartedActivity();
        if (i == null) return null;
        if (Intent.ACTION_CALL.equals(i.getAction())) return i.getData().toString();
        // For a component, the short class name loses its dots and is lowercased, so ".Call" with
        // "number" 555 reads "call:555" and ".NativeCall" with "callednumber" 555 reads
        // "nativecall:555".
        return i.getComponent().getShortClassName().replace(".", "").toLowerCase() + ":"
                + (i.hasExtra("number") ? i.getStringExtra("number") : i.getStringExtra("callednumber"));
    }

    /** Sends NEW_OUTGOING_CALL as the system does; returns the number left for the system call. */
    private String dialOutside(String number) {
        // Starts as "none" so that a final receiver that never ran can be told apart from a null
        // result.
        final String[] left = {"none"};
        // The number is both the extra and the initial result data; a receiver that takes over the
        // call sets the data to null, and that null is what gets returned.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        left[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Idling the main looper delivers the ordered broadcast to every receiver and then to the
        // final one before left[0] is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return left[0];
    }

    @Test
    public void outsideDialOpensNativeCallOnlyForIntegrationOneToThreeAndNoneOnScreen() {
        // With integration 1 the outside dial is taken over (null result) and NativeCall opens
        // with the number.
        assertNull(dialOutside("5551234"));
        assertEquals("nativecall:5551234", started());
        String[] off = {"0", "4"};
        for (String value : off) {
            setting("dialerintegration", value);
            assertEquals("555", dialOutside("555"));
            assertNull(started());
        }
        setting("dialerintegration", "1");
        // While a NativeCall screen is open, a second outside dial passes through untouched and
        // starts nothing.
        open("777");
        assertEquals("555", dialOutside("555"));
        assertNull(started());
    }

    @Test
    public void appChoiceRoutesToCallAndStoresWifiOnlyBox() {
        NativeCall screen = open("5551234");
        assertTrue(((TextView) screen.findViewById(R.id.android_number)).getText().toString().endsWith(" 5551234"));
        // Ticking wifi_only before choosing the app stores integrateifwifionly as "true", and the
        // next NativeCall screen starts with the box checked.
        screen.findViewById(R.id.wifi_only).performClick();
        screen.findViewById(R.id.layout_call_android).performClick();
        assertEquals("call:5551234", started());
        assertTrue(screen.isFinishing());
        assertEquals("true", AppLog.getInstance().getSetting("integrateifwifionly", false));
        assertTrue(((CompoundButton) open("5551235").findViewById(R.id.wifi_only)).isChecked());
    }

    @Test
    public void nativeChoiceDialsAndFinishesAfterOneAndAHalfSeconds() {
        NativeCall screen = open("5551234");
        screen.findViewById(R.id.layout_call_native).performClick();
        assertEquals("tel:5551234", started());
        // The box was left unticked, so choosing the phone stores "false".
        assertEquals("false", AppLog.getInstance().getSetting("integrateifwifionly", false));
        // The screen finishes between 1400 and 1600 ms after the choice: it is still open at 1400
        // ms and finishing 200 ms later.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(screen.isFinishing());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void integrationTwoAndThreeSkipTheChoiceAndNoNumberFinishesAtOnce() {
        setting("dialerintegration", "2");
        // Integration 2 goes straight to the app call and 3 straight to a system call, finishing
        // the screen during setup; an empty number finishes it with nothing started.
        assertTrue(open("555").isFinishing());
        assertEquals("call:555", started());
        setting("dialerintegration", "3");
        assertTrue(open("556").isFinishing());
        assertEquals("tel:556", started());
        assertTrue(open("").isFinishing());
        assertNull(started());
    }

    private String route(NativeCall screen, int useVoip, int quality) {
        AppSettings.useVoip = useVoip;
        service.internetCheck.lastResult = quality;
        screen.routeCall("555");
        return started();
    }

    @Test
    public void routeCallFollowsUseVoipModesReadinessAndNetworkQuality() {
        NativeCall screen = open("555");
        // Mode 0 dials natively even at quality 2; modes 6, 5 and 1 use the app even at quality
        // -1, while modes 2, 3 and 4 use it at qualities 2, 1 and 0.
        assertEquals("tel:555", route(screen, 0, 2));
        assertEquals("call:555", route(screen, 6, -1));
        assertEquals("call:555", route(screen, 5, -1));
        assertEquals("call:555", route(screen, 1, -1));
        assertEquals("call:555", route(screen, 2, 2));
        assertEquals("call:555", route(screen, 3, 1));
        assertEquals("call:555", route(screen, 4, 0));
        // With an access number set, one step below each of those qualities dials "tel:999"
        // instead (mode 2 at 1, mode 3 at 0, mode 4 at -1), and integrateifwifionly "true" sends
        // mode 1 there too at quality 2.
        setting("accessnumber", "999");
        assertEquals("tel:999", route(screen, 2, 1));
        assertEquals("tel:999", route(screen, 3, 0));
        assertEquals("tel:999", route(screen, 4, -1));
        setting("integrateifwifionly", "true");
        assertEquals("tel:999", route(screen, 1, 2));

        // Once unregistered, mode 5 falls back to the access number, and with no access number
        // every mode from 1 to 5 dials "555" natively.
        service.sipStack.unregister(0, "test");
        assertEquals("tel:999", route(screen, 5, 2));
        setting("accessnumber", "");
        for (int mode = 1; mode <= 5; mode++) {
            assertEquals("tel:555", route(screen, mode, 2));
        }
    }
}
