/*
 * Dialog click listener whose onClick does nothing; attaching it gives a button no action of its
 * own.
 */
package com.welravel.blacktievoipapp;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    public EmptyDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
