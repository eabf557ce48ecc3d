/*
 * Static helper whose private constructor blocks instances; it returns an input field's current
 * text, trimmed.
 */
package app.opus;

import android.widget.EditText;

/**
 * Text of an input field without leading and trailing white space.
 */
public final class EditTextHelper {
    private EditTextHelper() {
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }
}
