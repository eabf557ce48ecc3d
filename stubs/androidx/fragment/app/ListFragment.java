/*
 * Stand-in for the AndroidX fragment library's ListFragment: the members the app's code calls,
 * under the library's names. It replaces the library, which is not part of this build.
 */
package androidx.fragment.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A fragment showing a ListView with id @android:id/list from its view. Item clicks go to
 * onListItemClick; setListAdapter sets the list's adapter.
 */
public abstract class ListFragment extends Fragment {
    /** The list of the view, found by ensureList(). */
    private ListView mList;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ensureList();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /** The list of the fragment's view. */
    public ListView getListView() {
        ensureList();
        return mList;
    }

    /** Finds the list in the view once; item clicks then go to onListItemClick. */
    private void ensureList() {
        if (mList != null) return;
        View root = getView();
        if (root == null) throw new IllegalStateException("Content view not yet created");
        View list = root.findViewById(android.R.id.list);
        if (!(list instanceof ListView)) {
            throw new IllegalStateException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
        }
        mList = (ListView) list;
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
    }

    /** A click on the list's row at position. */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /** Shows adapter's rows in the list. */
    public void setListAdapter(ListAdapter adapter) {
        // Throws when the view is not created yet, unlike AndroidX, which keeps the adapter and
        // applies it once the list exists.
        ensureList();
        mList.setAdapter(adapter);
    }
}
