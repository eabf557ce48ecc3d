/*
 * Stand-in for the AndroidX fragment library's ListFragment in the minified form the app's code
 * calls (u_2). It replaces the library, which is not part of this build. The framework-named
 * lifecycle methods the host calls are routed to the minified ones: w = create, H() = view
 * created, D = resume, C = pause, G = stop, z = destroy view, y = destroy, E = save state.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A fragment showing a ListView with id @android:id/list from its view. W() looks the list up into
 * a0 and routes item clicks to X(View, int); Y sets the list's adapter.
 */
public abstract class u_2 extends Fragment {
    /** The list of the view, found by W(). */
    public ListView a0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        w(savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        H();
    }

    @Override
    public final void onResume() {
        D();
    }

    @Override
    public final void onPause() {
        C();
    }

    @Override
    public final void onStop() {
        G();
    }

    @Override
    public final void onDestroyView() {
        z();
    }

    @Override
    public final void onDestroy() {
        y();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        E(outState);
    }

    public void w(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void H() {
        W();
    }

    public void D() {
        super.onResume();
    }

    public void C() {
        super.onPause();
    }

    public void G() {
        super.onStop();
    }

    public void z() {
        a0 = null;
        super.onDestroyView();
    }

    public void y() {
        super.onDestroy();
    }

    public void E(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /** The host Activity as a Context. */
    public final Context o() {
        return h();
    }

    /** Starts an activity from this fragment. */
    public final void V(Intent intent) {
        startActivity(intent);
    }

    /** Finds the list in the view once; item clicks then go to X. */
    public final void W() {
        if (a0 != null) return;
        if (H == null) throw new IllegalStateException("Content view not yet created");
        View list = H.findViewById(android.R.id.list);
        if (!(list instanceof ListView)) {
            throw new IllegalStateException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
        }
        a0 = (ListView) list;
        a0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                X(view, position);
            }
        });
    }

    /** A click on the list's row at position. */
    public abstract void X(View view, int position);

    /** Shows adapter's rows in the list. */
    public final void Y(ListAdapter adapter) {
        W();
        a0.setAdapter(adapter);
    }
}
