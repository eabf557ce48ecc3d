/*
 * Reads one call-log row from the intent extras, with each missing extra taken as an empty string,
 * and fills the name, number, date and type views of its layout. The name view falls back to the
 * number when no name came. The date is formatted only when it gives a positive millisecond value.
 * The type picks both a label and an icon. Any failure, including a view that is not in the
 * layout, is logged through AppLog and leaves the screen as far as it got.
 */
package com.welravel.blacktievoipapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import app.gui.AppLog;

/**
 * Shows one call-log row as CallLogFragment hands it over: extras "name", "number", "date" (ms)
 * and "type" ("0" outgoing, "1" incoming, "2" and "3" missed).
 */
public class CallLogDetails extends Activity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLog.getInstance().trackScreen(this);
            AppLog.getInstance().prepareScreen(this, getString(R.string.calllogdetails_title));
            setContentView(R.layout.call_log_details);
            AppLog.applyTheme(this);
            AppLog.getInstance().applyBackground(this, findViewById(R.id.call_log_details_layout), 0);

            Intent intent = getIntent();
            String name = intent.getStringExtra("name") == null ? "" : intent.getStringExtra("name");
            String number = intent.getStringExtra("number") == null ? "" : intent.getStringExtra("number");
            String date = intent.getStringExtra("date") == null ? "" : intent.getStringExtra("date");
            String type = intent.getStringExtra("type") == null ? "" : intent.getStringExtra("type");
            AppLog.getInstance().log(5, "EVENT, calllogdetails onCreate name: " + name + "; nr: " + number + "; date: " + date + "; type: " + type);

            ((TextView) findViewById(R.id.cld_name)).setText(name.length() > 0 ? name : number);
            ((TextView) findViewById(R.id.cld_number)).setText(getString(R.string.calllogdetails_number) + " " + number);
            // The 0L default and the ms > 0 check below leave only the label when the date extra
            // does not give a positive time.
            long ms = AppLog.parseLong(date, 0L);
            ((TextView) findViewById(R.id.cld_date)).setText(getString(R.string.calllogdetails_date) + " " + (ms > 0L ? AppLog.formatDate(ms) : ""));
            int typeText;
            int typeImage;
            if (type.equals("0")) {
                typeText = R.string.calllogdetails_type_outgoing;
                typeImage = R.drawable.icon_call_outgoing;
            } else if (type.equals("1")) {
                typeText = R.string.calllogdetails_type_incoming;
                typeImage = R.drawable.icon_call_incoming;
            } else {
                typeText = R.string.calllogdetails_type_missed;
                typeImage = R.drawable.icon_call_missed;
            }
            ((TextView) findViewById(R.id.cld_type)).setText(getString(R.string.calllogdetails_type) + " " + getString(typeText));
            ((ImageView) findViewById(R.id.cld_type_img)).setImageResource(typeImage);
        } catch (Throwable th) {
            AppLog.getInstance().logError(2, "calllogdetails onCreate", th);
        }
    }
}
