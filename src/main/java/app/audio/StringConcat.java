package app.audio;

/**
 * Appends two strings to a builder and returns the whole text.
 */
public final class StringConcat {
    private StringConcat() {
    }

    public static String build(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }
}
