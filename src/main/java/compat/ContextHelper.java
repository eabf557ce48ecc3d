/*
 * Static wrappers that forward to the given Context, so callers get a permission state or a
 * theme-resolved colour through one call each.
 */
package compat;

import android.content.Context;

/**
 * Permission check and colour lookup through the Context.
 */
public final class ContextHelper {
    private ContextHelper() {
    }

    // PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1)
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    // The colour resource as ARGB, resolved with the context's theme
    public static int getColor(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
