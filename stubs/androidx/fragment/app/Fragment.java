/*
 * Stand-in for the AndroidX fragment library (androidx.fragment.app.Fragment): the members the
 * app's code calls, under the library's names. It replaces the library, which is not part of this
 * build; the host activity (TabAct) drives the lifecycle itself.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of an activity's screen. The host calls onAttach, onCreate, performCreateView,
 * onViewCreated, onStart and onResume to show it, onPause and onStop to hide it, and
 * onDestroyView and onDestroy to drop it.
 */
public abstract class Fragment implements View.OnCreateContextMenuListener {
    /** The view returned by onCreateView. */
    private View mView;
    private Activity host;

    /** The host Activity, null before onAttach. */
    public final Activity getActivity() {
        return host;
    }

    /** The host Activity as a Context. */
    public Context getContext() {
        return host;
    }

    /** The fragment's view, null before it is created and after it is destroyed. */
    public View getView() {
        return mView;
    }

    public Resources getResources() {
        // With no host this throws NullPointerException, unlike AndroidX, which throws
        // IllegalStateException when the fragment is not attached.
        return host.getResources();
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void onAttach(Activity activity) {
        // Here onAttach itself sets the host, so an override that skips super leaves getActivity
        // null. AndroidX sets the host before calling onAttach.
        host = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** Creates the fragment's view, or returns null when it fails. */
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** Called by the host: creates the view through onCreateView and keeps it as the fragment's view. */
    public final View performCreateView(LayoutInflater inflater, ViewGroup container) {
        mView = onCreateView(inflater, container, null);
        return mView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
        mView = null;
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        host.onCreateContextMenu(menu, v, menuInfo);
    }
}
