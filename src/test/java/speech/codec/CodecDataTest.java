/*
 * Unit tests for the speech codec's long-term prediction analysis (lag and gain index on a
 * periodic signal, filter state kept across calls, sample scaling helpers), for ByteSequence
 * hashing, equality, UTF-8 checks and output, for the mapping of radio type codes, and for the
 * read-only string list. The LTP tests build signals with a known period of 57 samples and check
 * the lag and the gain index written into caller-supplied arrays, plus the prediction and residual
 * buffers. The other tests hold worked numbers that pin exact results, such as hash values and
 * scaled samples.
 */
package speech.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.DataOutput;
import filter.FilterState;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import org.junit.Test;

/** GSM LTP analysis, byte sequences, network types and the read-only string list. */
public class CodecDataTest {

    /**
     * JUnit builds a new test instance for each test method, so this analyzer carries no state
     * from one test into another.
     */
    private final LtpAnalyzer ltp = new LtpAnalyzer();

    /** 160 samples that repeat every 57; the last 40 are the segment analysed against the 120 before. */
    private static short[] periodic(int amp) {
        // The peak of sin p + sin 3p / 3 is about 0.943 (at p = π/4), so even amp 20000 gives
        // about 18855 and fits in a short.
        short[] s = new short[160];
        for (int k = 0; k < s.length; k++) {
            // Taking k modulo 57 makes s[k] equal s[k - 57], so the true lag is 57.
            double p = 2 * Math.PI * (k % 57) / 57.0;
            s[k] = (short) (amp * Math.sin(p) + amp / 3 * Math.sin(3 * p));
        }
        return s;
    }

    @Test
    public void ltpFindsThePeriodAndPredictsTheSegment() {
        // Two amplitudes check that the lag and the gain index do not depend on the signal's
        // level.
        for (int amp : new int[]{3000, 20000}) {
            short[] sig = periodic(amp);
            short[] x = new short[45];
            short[] y = new short[160];
            short[] nc = {0, 0};
            short[] bc = {0, 0};
            // The last argument, 1, picks the slot of nc and bc that receives the results, so
            // nc[1] and bc[1] are checked below.
            ltp.computeLtpParams(sig, 120, x, sig, y, 120, nc, bc, 1);
            assertEquals(57, nc[1]);
            assertEquals(3, bc[1]);
            // gain 32767/32768: the prediction is the past to within 1, the residual near 0
            for (int k = 0; k < 40; k++) {
                assertEquals(sig[120 + k], y[120 + k], 1);
                // x holds 45 values and the residual of the 40-sample segment is read from x[5] to
                // x[44].
                assertEquals(0, x[5 + k], 1);
            }
        }
    }

    @Test
    public void ltpGainIndexFollowsTheCorrelation() {
        short[] x = new short[45];
        short[] y = new short[160];
        short[] nc = {0};
        short[] bc = {3};
        // An all-zero signal has no correlation, so the index becomes 0 even though bc[0] held 3
        // before the call.
        ltp.computeLtpParams(new short[160], 120, x, new short[160], y, 120, nc, bc, 0);
        assertEquals(0, bc[0]);
        // A segment 1/16 the size of its past gets index 0, whatever the array held before.
        short[] past = periodic(10000);
        short[] read = new short[160];
        for (int k = 0; k < 160; k++) {
            // Integer division by 16 makes the segment about 1/16 of its past, so the correlation
            // gives the lowest gain index.
            read[k] = (short) (past[k] / 16);
        }
        bc[0] = 3;
        ltp.computeLtpParams(read, 120, x, past, y, 120, nc, bc, 0);
        assertEquals(0, bc[0]);
    }

    @Test
    public void filterWithStateCarriesHistoryAcrossCalls() {
        short[] coef = {8000, -6000, 4000, -2000, 1000, -500, 250, -100};
        short[] whole = {1000, -2000, 3000, 500, -700, 1200};
        short[] split = whole.clone();
        ltp.filterWithState(new FilterState(), coef, 6, whole, 0);
        FilterState state = new FilterState();
        // Two runs of 3 samples that share one FilterState must give the same output as a single
        // run of 6.
        ltp.filterWithState(state, coef, 3, split, 0);
        ltp.filterWithState(state, coef, 3, split, 3);
        assertArrayEquals(whole, split);
        short[] fresh = {3000};
        ltp.filterWithState(new FilterState(), coef, 1, fresh, 0);
        // The same input 3000 filtered with empty history differs from whole[2], which had two
        // samples of history behind it.
        assertNotEquals(fresh[0], whole[2]);
    }

    @Test
    public void scalingHelpersGiveTheStatedValues() {
        short[] v = {5000, 15000, 30000, -5000, -15000, -32768, 0, 11058};
        LtpAnalyzer.scaleSamples(v);
        // Small values double (5000 to 10000, 11058 to 22116), while larger ones are compressed
        // (15000 to 26059). Both ends saturate at ±32767, and -32768 also maps to -32767.
        assertArrayEquals(new short[]{10000, 26059, 32767, -10000, -26059, -32767, 0, 22116}, v);
        short[] target = new short[2];
        // 2 * round(0.5 * (((3 + 1) << 10) - 2 * 100)) = 3896
        LtpAnalyzer.squareAndScale(new short[]{3, 20}, target, 0, (short) 100, (short) 1, (short) 16384);
        assertEquals(3896, target[0]);
        // the doubling saturates
        LtpAnalyzer.squareAndScale(new short[]{3, 20}, target, 1, (short) 0, (short) 0, (short) 32767);
        assertEquals(32767, target[1]);
        // The arguments are the offset, then the length: 3 bytes from index 4 give 4, 5, 6.
        assertArrayEquals(new byte[]{4, 5, 6}, ltp.copyRange(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, 4, 3));
    }

    @Test
    public void byteSequenceEqualityAndHash() {
        ByteSequence a = new ByteSequence(new byte[]{1, 2, 3});
        // the hash starts at the size and follows partialHash; signed bytes add negatively
        assertEquals(((3 * 31 + 1) * 31 + 2) * 31 + 3, a.hashCode());
        // A seed of 3, which is the size, over all 3 bytes reproduces hashCode.
        assertEquals(a.hashCode(), a.partialHash(3, 3));
        // Seed 1, then 1 * 31 + 2 = 33, then 33 * 31 + 3 = 1026.
        assertEquals(1026, new ByteSequence(new byte[]{2, 3}).partialHash(1, 2));
        // Byte 200 is -56 as a signed byte, and seed 0 leaves just that.
        assertEquals(-56, new ByteSequence(new byte[]{(byte) 200}).partialHash(0, 1));
        // a's hash is cached, the other's is not
        assertEquals(a, new ByteSequence(new byte[]{1, 2, 3}));
        assertEquals(new ByteSequence(new byte[]{1, 2, 3}), a);
        assertNotEquals(new ByteSequence(new byte[]{1, 2, 4}), new ByteSequence(new byte[]{1, 2, 3}));
        ByteSequence c = new ByteSequence(new byte[]{1, 2, 4});
        // Calling hashCode here makes c's hash cached too, so the next comparison is between two
        // cached hashes.
        c.hashCode();
        assertNotEquals(a, c);
        assertNotEquals(a, new ByteSequence(new byte[]{1, 2}));
        // Two empty sequences are equal.
        assertEquals(new ByteSequence(new byte[0]), new ByteSequence(new byte[0]));
    }

    @Test
    public void byteSequenceTextAndOutput() throws Exception {
        byte[] text = "grüße".getBytes(StandardCharsets.UTF_8);
        ByteSequence s = new ByteSequence(text);
        assertEquals("grüße", s.asString(Charsets.DEFAULT_CHARSET));
        assertTrue(s.isValidUtf8());
        // 0xC3 starts a two-byte sequence, but no continuation byte follows.
        assertFalse(new ByteSequence(new byte[]{'a', (byte) 0xC3}).isValidUtf8());
        // C0 AF is an overlong two-byte encoding of '/', which UTF-8 forbids.
        assertFalse(new ByteSequence(new byte[]{(byte) 0xC0, (byte) 0xAF}).isValidUtf8());
        // ED A0 80 encodes the surrogate U+D800, which is not allowed in UTF-8.
        assertFalse(new ByteSequence(new byte[]{(byte) 0xED, (byte) 0xA0, (byte) 0x80}).isValidUtf8());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sink copies whatever ranges writeTo hands it, so the output must equal the UTF-8
        // bytes however writeTo splits them.
        s.writeTo(new DataOutput() {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                out.write(bytes, offset, length);
            }
        });
        assertArrayEquals(text, out.toByteArray());
    }

    @Test
    public void networkTypeResolverMapsTheRadioCodes() {
        NetworkTypeResolver resolver = new NetworkTypeResolver();
        // Codes 0 to 19 map to RadioType by ordinal.
        for (int code = 0; code <= 19; code++) {
            assertSame(ConnectionInfo.RadioType.values()[code], resolver.fromNumber(code));
        }
        assertSame(ConnectionInfo.RadioType.COMBINED, resolver.fromNumber(100));
        // NETWORK_TYPE_LTE is 13 and NETWORK_TYPE_1xRTT is 7, so these check that those ordinals
        // hold LTE and RTT.
        assertSame(ConnectionInfo.RadioType.LTE, resolver.fromNumber(android.telephony.TelephonyManager.NETWORK_TYPE_LTE));
        assertSame(ConnectionInfo.RadioType.RTT, resolver.fromNumber(android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT));
        // Each code lies just outside a mapped range (0 to 19, or 100), or between the two.
        for (int code : new int[]{-1, 20, 99, 101}) {
            assertNull(resolver.fromNumber(code));
        }
    }

    @Test
    public void stringListIsReadOnly() {
        List<String> backing = new ArrayList<>(Arrays.asList("a", "b", "c"));
        StringList list = new StringList(backing);
        // Index 1 puts the cursor before "b".
        ListIterator<String> it = list.listIterator(1);
        assertEquals("b", it.next());
        assertEquals("c", it.next());
        assertFalse(it.hasNext());
        assertEquals("c", it.previous());
        // After previous returns "c" the cursor sits at 2, so previousIndex is 1.
        assertEquals(1, it.previousIndex());
        // Every change, whether through the iterator or through the list, must throw
        // UnsupportedOperationException.
        for (Runnable change : new Runnable[]{() -> it.add("x"), it::remove, () -> it.set("x"), () -> list.add("x")}) {
            try {
                change.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
        // The failed changes left the backing list as it was.
        assertEquals(Arrays.asList("a", "b", "c"), list);
    }
}
