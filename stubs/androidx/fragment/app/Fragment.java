/*
 * Stand-in for the AndroidX fragment library (androidx.fragment.app.Fragment) in the minified form
 * the app's code calls: H is the fragment's view, F the "super was called" flag, h() the host
 * Activity and x(LayoutInflater, ViewGroup) creates the view. It replaces the library, which is
 * not part of this build; the host activity (TabAct) drives the lifecycle itself.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of an activity's screen. The host calls onAttach, onCreate, x (create view),
 * onViewCreated, onStart and onResume to show it, onPause and onStop to hide it, and
 * onDestroyView and onDestroy to drop it. Each lifecycle method here sets F, so a subclass that
 * calls through to super is seen to have done so.
 */
public abstract class Fragment implements View.OnCreateContextMenuListener {
    /** The view returned by x, set when the host reports it created. */
    public View H;
    /** Set by every lifecycle method of this class: "super was called". */
    public boolean F;
    private Activity host;

    /** The host Activity, null before onAttach. */
    public final Activity h() {
        return host;
    }

    public Resources getResources() {
        return host.getResources();
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void onAttach(Activity activity) {
        host = activity;
        F = true;
    }

    public void onCreate(Bundle savedInstanceState) {
        F = true;
    }

    /** Creates the fragment's view, or returns null when it fails. */
    public abstract View x(LayoutInflater inflater, ViewGroup container);

    public void onViewCreated(View view, Bundle savedInstanceState) {
        H = view;
    }

    public void onStart() {
        F = true;
    }

    public void onResume() {
        F = true;
    }

    public void onPause() {
        F = true;
    }

    public void onStop() {
        F = true;
    }

    public void onDestroyView() {
        H = null;
        F = true;
    }

    public void onDestroy() {
        F = true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        F = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        F = true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        host.onCreateContextMenu(menu, v, menuInfo);
    }
}
