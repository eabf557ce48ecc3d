/*
 * Copies the lines AppLog holds into its own list, sorts them newest first and shows one line per
 * row in the platform's single-line list layout.
 */
package com.welravel.blacktievoipapp;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import app.gui.AppLog;
import app.gui.ReverseStringComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the log lines AppLog keeps, newest first: the lines start with their time stamp, so the
 * reverse string order is the reverse time order.
 */
public class LogViewer extends ListActivity {
    public final ArrayList<String> lines = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            AppLog.getInstance().prepareScreen(this, "");
            setContentView(R.layout.log_viewer);
            AppLog.applyTheme(this);
            showLines();
        } catch (Throwable e) {
            AppLog.getInstance().logError(2, "logviewer onCreate", e);
        }
    }

    @SuppressWarnings("unchecked")
    public void showLines() {
        // The list is cleared first, so calling showLines again replaces the rows instead of
        // adding duplicates; the sort works on this copy and not on AppLog's own list.
        lines.clear();
        lines.addAll(AppLog.getInstance().getLogLines());
        Collections.sort(lines, new ReverseStringComparator());
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }
}
