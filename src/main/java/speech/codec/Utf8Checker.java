/*
 * Walks the range one encoded character at a time. The lead byte decides how many continuation
 * bytes must follow, and for a few lead values the second byte has a narrower allowed range. It
 * returns false at the first bad sequence and true once the walk reaches to, so an empty range is
 * valid.
 */
package speech.codec;

/**
 * Checks that a byte range is well-formed UTF-8: no overlong forms, no surrogates, nothing above
 * U+10FFFF and no truncated sequence at the end.
 */
public final class Utf8Checker {
    private Utf8Checker() {
    }

    /**
     * Checks bytes[from] up to, not including, bytes[to].
     */
    public static boolean isValid(byte[] bytes, int from, int to) {
        int i = from;
        while (i < to) {
            int b0 = bytes[i++] & 0xFF;
            if (b0 < 0x80) {
                continue;
            }
            if (b0 < 0xC2) {
                // Continuation byte without a lead, or an overlong two-byte form.
                return false;
            }
            if (b0 < 0xE0) {
                if (i >= to || !isContinuation(bytes[i])) {
                    return false;
                }
                i++;
            } else if (b0 < 0xF0) {
                // i already points past the lead, so two more bytes need i + 1 < to. Example: lead
                // at 8 with to = 10 gives i = 9 and i + 1 = 10, rejected as truncated.
                if (i + 1 >= to) {
                    return false;
                }
                int b1 = bytes[i] & 0xFF;
                if (!isContinuation(bytes[i]) || !isContinuation(bytes[i + 1])
                        || (b0 == 0xE0 && b1 < 0xA0) // overlong
                        || (b0 == 0xED && b1 >= 0xA0)) { // surrogate
                    return false;
                }
                i += 2;
            } else if (b0 < 0xF5) {
                // Same check for three continuation bytes: i + 2 must still lie below to.
                if (i + 2 >= to) {
                    return false;
                }
                int b1 = bytes[i] & 0xFF;
                if (!isContinuation(bytes[i]) || !isContinuation(bytes[i + 1]) || !isContinuation(bytes[i + 2])
                        || (b0 == 0xF0 && b1 < 0x90) // overlong
                        || (b0 == 0xF4 && b1 >= 0x90)) { // above U+10FFFF
                    return false;
                }
                i += 3;
            } else {
                return false;
            }
        }
        return true;
    }

    private static boolean isContinuation(byte b) {
        return (b & 0xC0) == 0x80;
    }
}
