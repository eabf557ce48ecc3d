package android.support.v4.media;

import app.gui.AppLog;

/**
 * Outlined string helpers: f ends an error text with a step number and logs it with the throwable;
 * b joins text, number, text, number with a builder of the given capacity.
 */
public final class a_2 {
    private a_2() {
    }

    public static void f(int n, StringBuilder sb, AppLog log, int level, Throwable t) {
        sb.append(n);
        log.logError(level, sb.toString(), t);
    }

    public static String b(int capacity, String a, int x, String b, int y) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(a);
        sb.append(x);
        sb.append(b);
        sb.append(y);
        return sb.toString();
    }
}
