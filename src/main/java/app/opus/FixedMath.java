/*
 * Implements 16-bit saturating arithmetic in Q15 fixed point. Results are computed in int, then
 * clamped or special-cased so they never wrap around.
 */
package app.opus;

/**
 * GSM 06.10 fixed point arithmetic on 16-bit words: additions and products saturate to the
 * range -32768..32767 as the standard's basic operations define them.
 */
public final class FixedMath
{
    private static final short MIN_WORD = Short.MIN_VALUE;
    private static final short MAX_WORD = Short.MAX_VALUE;

    private FixedMath()
    {
    }

    /**
     * Example: add(30000, 10000) gives 40000 in int, which is clamped to 32767.
     */
    private static short saturate(int x)
    {
        if (x < MIN_WORD) return MIN_WORD;
        if (x > MAX_WORD) return MAX_WORD;
        return (short) x;
    }

    /** gsm_add: a + b, saturated. */
    public static short add(short a, short b)
    {
        return saturate(a + b);
    }

    /** gsm_sub: a - b, saturated. */
    public static short sub(short a, short b)
    {
        return saturate(a - b);
    }

    /** gsm_mult: (a * b) >> 15, with -32768 * -32768 giving 32767. */
    public static short mult(short a, short b)
    {
        // Every other product of two shorts has a magnitude below 2^30, so the shifted result fits
        // in a short; only -32768 squared would give 32768. Example: 16384 * 16384 >> 15 is 8192.
        if (a == MIN_WORD && b == MIN_WORD) return MAX_WORD;
        return (short) ((a * b) >> 15);
    }

    /** gsm_mult_r: (a * b + 16384) >> 15, with -32768 * -32768 giving 32767. */
    public static short multRound(short a, short b)
    {
        if (a == MIN_WORD && b == MIN_WORD) return MAX_WORD;
        // Adding 16384 rounds to nearest: 3 * 16384 gives 1 in mult but 2 here.
        return (short) ((a * b + 16384) >> 15);
    }

    /** gsm_abs: |a|, with -32768 giving 32767. */
    public static short abs(short a)
    {
        if (a < 0) return a == MIN_WORD ? MAX_WORD : (short) -a;
        return a;
    }

    /**
     * gsm_norm: the number of left shifts that bring a 32-bit value to the normalized range
     * (bit 30 differs from the sign bit). Values at or below -1073741824 give 0.
     */
    public static short norm(int a)
    {
        if (a < 0)
        {
            if (a <= -1073741824) return 0;
            a = ~a;
        }
        // Negative values are complemented, so both signs count the leading copies of the sign
        // bit. Example: 1 has 31 leading zeros, giving 30, and 0 gives 31.
        return (short) (Integer.numberOfLeadingZeros(a) - 1);
    }
}
