/*
 * When the view gains focus, sets the dialog window's soft input mode to always visible; a focus
 * loss leaves the mode as it was.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

public final class SoftInputFocusListenerX implements View.OnFocusChangeListener
{
    public final AlertDialog dialog;

    public SoftInputFocusListenerX(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
        {
        if(hasFocus)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
}
