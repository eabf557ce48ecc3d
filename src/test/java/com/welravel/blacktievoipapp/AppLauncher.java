/*
 * Runs the app inside Robolectric by handing the Host test class to JUnitCore from main and
 * turning the result into an exit code. Host registers a contacts content provider, brings TabAct
 * through setup, and creates PhoneService if a start was requested. It then clicks each tab in
 * turn, waits for the work it triggers, prints the tab's visible texts and saves a PNG of the
 * window. The provider must exist before the activity is built, and the service can only be
 * created once setup has requested it.
 */
package com.welravel.blacktievoipapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contacts.ContactsStandInProvider;

/**
 * The start, not a test: runs the app under Robolectric (its host), shows each tab of TabAct,
 * prints the tab's visible texts and writes target/screens/&lt;tab&gt;.png where Robolectric's
 * native graphics can draw. Exits 0 when the app started, 1 otherwise.
 */
public final class AppLauncher {
    public static void main(String[] args) {
        // A value given on the command line is kept; the default is set only when none was given.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Host holds the single test method, so one failure means the app did not start.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "TabAct started: OK" : "TabAct did not start");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric hosts the app here. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() {
            // The provider is registered under ContactsContract.AUTHORITY before the activity
            // exists, so contact queries made during setup reach it.
            Robolectric.buildContentProvider(ContactsStandInProvider.class).create(ContactsContract.AUTHORITY);
            TabAct activity = Robolectric.buildActivity(TabAct.class).setup().get();
            // The system would now create the PhoneService that the fragments asked for.
            Intent service = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
            // getNextStartedService returns null when nothing asked for a service, and the launch
            // then goes on without one.
            if (service != null) Robolectric.buildService(PhoneService.class, service).create();
            String[] names = {"phone", "contacts", "calllog"};
            // names and tabs are parallel arrays matched by index, and their order is the order
            // the tabs are clicked.
            int[] tabs = {R.id.tabact_tab_phone, R.id.tabact_tab_contacts, R.id.tabact_tab_calllog};
            View root = activity.getWindow().getDecorView();
            for (int i = 0; i < tabs.length; i++) {
                activity.findViewById(tabs[i]).performClick();
                // Waiting after each click lets the content the tab loads appear before its texts
                // are read and drawn.
                settle();
                List<String> texts = new ArrayList<>();
                collectTexts(root, texts);
                System.out.println("[" + names[i] + "] " + String.join(" | ", texts));
                screenshot(root, new File("target/screens/" + names[i] + ".png"));
            }
        }
    }

    /** Lets background tasks finish and runs what they posted to the main thread. */
    static void settle() {
        // Each of the five rounds sleeps 100 ms of real time for background threads and then runs
        // 200 ms of queued main-looper work, about 0.5 s of real time in all.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible; the loop still
                // finishes its rounds.
                Thread.currentThread().interrupt();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The texts of shown views: a TextView's text (its hint when empty), else the description. */
    static void collectTexts(View view, List<String> out) {
        // A view that is not shown is skipped along with all of its children.
        if (!view.isShown()) return;
        CharSequence text = view.getContentDescription();
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // For a TextView its text replaces the content description, and an empty text falls
            // back to the hint, which may be null.
            text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
        }
        // Texts are trimmed, and null or blank ones are dropped.
        if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in child order, so texts come out in layout order.
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    static void screenshot(View root, File file) {
        try {
            // A root that has not been laid out has zero width or height, which makes createBitmap
            // throw; that case lands in the catch below.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file.getPath());
        } catch (Throwable t) {
            System.out.println("  no screenshot (native graphics not available here): " + t);
        }
    }
}
