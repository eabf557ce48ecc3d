/*
 * Holds the shared default charset, UTF-8, in a class with no instances.
 */
package speech.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set that byte strings use by default.
 */
public final class Charsets {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
