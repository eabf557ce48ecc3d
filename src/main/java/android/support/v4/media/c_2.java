package android.support.v4.media;

/**
 * Outlined string helpers: b joins a text, a number and a text; c starts a builder with two texts.
 */
public final class c_2 {
    private c_2() {
    }

    public static String b(String a, int x, String b) {
        return a + x + b;
    }

    public static StringBuilder c(String a, String b) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        return sb;
    }
}
