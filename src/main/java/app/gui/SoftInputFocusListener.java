/*
 * Focus listener that forces the dialog's soft keyboard to stay visible once the view gains focus;
 * losing focus changes nothing.
 */
package app.gui;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

public final class SoftInputFocusListener implements View.OnFocusChangeListener
{
    public final AlertDialog dialog;

    public SoftInputFocusListener(AlertDialog dialog)
    {
        this.dialog=dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(hasFocus)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
