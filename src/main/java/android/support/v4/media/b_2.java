package android.support.v4.media;

/**
 * Outlined string helper: b starts a builder with a text.
 */
public final class b_2 {
    private b_2() {
    }

    public static StringBuilder b(String s) {
        return new StringBuilder(s);
    }
}
