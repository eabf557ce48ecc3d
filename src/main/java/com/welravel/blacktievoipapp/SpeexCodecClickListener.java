/*
 * Keeps an array of codec-id strings in step with one codec checkbox, editing the array in place.
 * Checking writes id "5" and clears the other box; unchecking blanks that id. Other code that
 * holds the same array sees the change.
 */
package com.welravel.blacktievoipapp;

import android.view.View;
import android.widget.CheckBox;

import app.gui.AppLog;

public final class SpeexCodecClickListener implements View.OnClickListener {
    public final CheckBox codecBox;

    /**
     * Checkbox that is forced off when this codec is turned on.
     */
    public final CheckBox otherBox;

    public final String[] codes;

    public SpeexCodecClickListener(CheckBox codecBox, CheckBox otherBox, String[] codes) {
        this.codecBox = codecBox;
        this.otherBox = otherBox;
        this.codes = codes;
    }

    // Checking adds the codec id to the first free slot (clearing a "-1" entry first); unchecking removes it
    @Override
    public final void onClick(View view) {
        AppLog.getInstance().log(5, "EVENT, settings onListItemClick 7 speex");
        if (codecBox.isChecked()) {
            otherBox.setChecked(false);
            int i = 0;
            while (i < codes.length) {
                // A "-1" entry is emptied first. For example, {"1","-1"} becomes {"1",""} and then
                // {"1","5"}.
                if (codes[i].equals("-1")) {
                    codes[i] = "";
                    break;
                }
                i++;
            }
            int j = 0;
            while (j < codes.length) {
                // The lowest-index empty string wins. If there is none, "5" is not added.
                if (codes[j].length() < 1) {
                    codes[j] = "5";
                    break;
                }
                j++;
            }
        } else {
            int k = 0;
            while (k < codes.length) {
                if (codes[k].equals("5")) {
                    codes[k] = "";
                    break;
                }
                k++;
            }
        }
    }
}
