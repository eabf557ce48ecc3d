/*
 * Provides fixed-point speech helpers on 16-bit samples, built on FixedMath. The main path is
 * computeLtpParams: it scales a 40-sample block, searches lags 40 to 120 of past samples for the
 * strongest cross-correlation, picks one of four gain indexes, and then writes the prediction and
 * the residual. filterWithState runs an eight-stage lattice whose per-stage history lives in a
 * FilterState, so one state object must be reused across consecutive blocks of the same signal.
 * The static methods rescale samples, and copyRange serves the ByteCodec interface.
 */
package speech.codec;

import app.opus.FixedMath;
import common.ByteCodec;
import common.DataOutput;
import filter.FilterState;
import java.util.Arrays;
import output.FloatSink;

public class LtpAnalyzer implements ByteCodec {

    public static LtpAnalyzer instance;

    public int mode;

    /**
     * The default mode is 3, a value the tag constructor cannot produce, since that constructor
     * yields only 0 or 1.
     */
    public LtpAnalyzer() {
        this(3);
    }
    public LtpAnalyzer(int mode) {
        this.mode = mode;
    }

    // Any mode other than 1 ends up as mode 0.
    public LtpAnalyzer(ConstructorTag tag, int mode) {
        this(mode != 1 ? 0 : 1);
    }

    @Override
    public final byte[] copyRange(byte[] bytes, int from, int length) {
        // length is a count, not an end index, so copyRange(b, 4, 3) returns the bytes at 4, 5 and 6.
        return Arrays.copyOfRange(bytes, from, length + from);
    }

    /**
     * Finds the long term predictor lag and gain index for one 40 sample sub-segment and
     * writes the predicted and residual signals.
     */
    public final void computeLtpParams(short[] read, int readStart, short[] x, short[] dp, short[] y, int dpStart, short[] Nc, short[] bc, int segment) {
        // read supplies 40 samples from index readStart, and dp must hold the 120 past samples
        // before index dpStart. Results go to Nc[segment], bc[segment], y[dpStart..dpStart+39]
        // and x[5..44].
        short[] scaled = new short[40];
        // dmax is the largest magnitude in the block, and it decides how far the samples are
        // shifted down before correlating.
        short dmax = 0;
        for (int k = 0; k <= 39; k++) {
            short abs = FixedMath.abs(read[k + readStart]);
            if (abs > dmax) {
                dmax = abs;
            }
        }
        short temp;
        if (dmax == 0) {
            temp = 0;
        } else {
            if (dmax <= 0) {
                throw new IllegalArgumentException("Calculation_of_the_LTP_parameters: dmax = "
                        + dmax + " should be > 0.");
            }
            temp = FixedMath.norm(dmax << 16);
        }
        // scal is 6 - temp, clamped at 0. A temp of 2 shifts every sample right by 4, and a temp
        // of 6 or more leaves samples unshifted; an all-zero block gives temp 0 and so the largest
        // shift, 6.
        short scal;
        if (temp > 6) {
            scal = 0;
        } else {
            scal = (short) (6 - temp);
        }
        if (scal < 0) {
            throw new IllegalArgumentException("Calculation_of_the_LTP_parameters: scal = "
                    + scal + " should be >= 0.");
        }
        for (int k = 0; k <= 39; k++) {
            scaled[k] = (short) (read[k + readStart] >> scal);
        }
        // Search the lag with the highest cross-correlation against the past signal.
        int maxCorrelation = 0;
        short bestLag = 40;
        // Each lag correlates the scaled block with the 40 past samples that start lag positions
        // before dpStart. Only a strictly larger sum replaces the best, so ties keep the smaller
        // lag, and a block with no positive correlation keeps lag 40 and maxCorrelation 0.
        for (int lag = 40; lag <= 120; lag++) {
            int base = dpStart - lag;
            int sum = scaled[0] * dp[base];
            sum += scaled[1] * dp[base + 1];
            sum += scaled[2] * dp[base + 2];
            sum += scaled[3] * dp[base + 3];
            sum += scaled[4] * dp[base + 4];
            sum += scaled[5] * dp[base + 5];
            sum += scaled[6] * dp[base + 6];
            sum += scaled[7] * dp[base + 7];
            sum += scaled[8] * dp[base + 8];
            sum += scaled[9] * dp[base + 9];
            sum += scaled[10] * dp[base + 10];
            sum += scaled[11] * dp[base + 11];
            sum += scaled[12] * dp[base + 12];
            sum += scaled[13] * dp[base + 13];
            sum += scaled[14] * dp[base + 14];
            sum += scaled[15] * dp[base + 15];
            sum += scaled[16] * dp[base + 16];
            sum += scaled[17] * dp[base + 17];
            sum += scaled[18] * dp[base + 18];
            sum += scaled[19] * dp[base + 19];
            sum += scaled[20] * dp[base + 20];
            sum += scaled[21] * dp[base + 21];
            sum += scaled[22] * dp[base + 22];
            sum += scaled[23] * dp[base + 23];
            sum += scaled[24] * dp[base + 24];
            sum += scaled[25] * dp[base + 25];
            sum += scaled[26] * dp[base + 26];
            sum += scaled[27] * dp[base + 27];
            sum += scaled[28] * dp[base + 28];
            sum += scaled[29] * dp[base + 29];
            sum += scaled[30] * dp[base + 30];
            sum += scaled[31] * dp[base + 31];
            sum += scaled[32] * dp[base + 32];
            sum += scaled[33] * dp[base + 33];
            sum += scaled[34] * dp[base + 34];
            sum += scaled[35] * dp[base + 35];
            sum += scaled[36] * dp[base + 36];
            sum += scaled[37] * dp[base + 37];
            sum += scaled[38] * dp[base + 38];
            sum += scaled[39] * dp[base + 39];
            if (sum > maxCorrelation) {
                bestLag = (short) lag;
                maxCorrelation = sum;
            }
        }
        Nc[segment] = bestLag;
        int doubled = maxCorrelation << 1;
        if (scal > 100 || scal < -100) {
            throw new IllegalArgumentException("Calculation_of_the_LTP_parameters: scal = "
                    + scal + " should be >= -100 and <= 100.");
        }
        // Shift binds looser than subtraction, so this is doubled >> (6 - scal); with scal 4 the
        // doubled correlation is shifted right by 2.
        int Lmax = doubled >> 6 - scal;
        if (bestLag > 120 || bestLag < 40) {
            throw new IllegalArgumentException("Calculation_of_the_LTP_parameters: Nc = "
                    + bestLag + " should be >= 40 and <= 120.");
        }
        // power is twice the energy of the chosen past segment, with each sample shifted right by
        // 3 before squaring.
        int cor = 0;
        for (int k = 0; k <= 39; k++) {
            short shortValue = (short) (dp[k - bestLag + dpStart] >> 3);
            cor += shortValue * shortValue;
        }
        int power = cor << 1;
        // The gain index is 0 when there is no positive correlation and 3 when Lmax reaches power.
        // Otherwise both values are normalized by the same shift, and the index rises by one for
        // each entry in DataOutput.GAIN_THRESHOLDS that R exceeds relative to S, stopping at the
        // first entry it does not exceed.
        if (Lmax <= 0) {
            bc[segment] = 0;
        } else if (Lmax >= power) {
            bc[segment] = 3;
        } else {
            short shift = FixedMath.norm(power);
            short R = (short) (Lmax << shift >> 16);
            short S = (short) (power << shift >> 16);
            bc[segment] = 0;
            for (int level = 0; level <= 2 && R > FixedMath.mult(S, DataOutput.GAIN_THRESHOLDS[level]); level++) {
                bc[segment] = (short) (level + 1);
            }
        }
        short gainIndex = bc[segment];
        short corLag = Nc[segment];
        // The four cases differ only in the multiplier, which grows with the gain index. y is the
        // lagged past sample times that multiplier, and x[k + 5] is the input minus y; x[0..4] are
        // left untouched.
        switch (gainIndex) {
            case 0:
                for (int k = 0; k <= 39; k++) {
                    int yIndex = k + dpStart;
                    y[yIndex] = FixedMath.multRound((short) 3277, dp[(k - corLag) + dpStart]);
                    x[k + 5] = FixedMath.sub(read[k + readStart], y[yIndex]);
                }
                return;
            case 1:
                for (int k = 0; k <= 39; k++) {
                    int yIndex = k + dpStart;
                    y[yIndex] = FixedMath.multRound((short) 11469, dp[(k - corLag) + dpStart]);
                    x[k + 5] = FixedMath.sub(read[k + readStart], y[yIndex]);
                }
                return;
            case 2:
                for (int k = 0; k <= 39; k++) {
                    int yIndex = k + dpStart;
                    y[yIndex] = FixedMath.multRound((short) 21299, dp[(k - corLag) + dpStart]);
                    x[k + 5] = FixedMath.sub(read[k + readStart], y[yIndex]);
                }
                return;
            case 3:
                for (int k = 0; k <= 39; k++) {
                    int yIndex = k + dpStart;
                    y[yIndex] = FixedMath.multRound((short) 32767, dp[(k - corLag) + dpStart]);
                    x[k + 5] = FixedMath.sub(read[k + readStart], y[yIndex]);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs 8 lattice stages over count values starting at index and overwrites them in place.
     * history carries one value per stage across calls, so calls must follow the signal order.
     */
    public final void filterWithState(FilterState filterState, short[] coefficients, int count, short[] originalNextValues, int index) {
        // The history array is updated in place, so the write-back at the end only stores the same
        // reference again.
        short[] history = filterState.history;
        while (true) {
            int remaining = count - 1;
            // A count of 0 leaves both the values and the history unchanged.
            if (count != 0) {
                short s = originalNextValues[index];
                short s2 = s;
                // Per stage, the old history value and the current value cross-couple through the
                // coefficient. history[stage] takes s2, the value entering that stage, for use
                // with the next sample.
                for (int stage = 0; stage < 8; stage++) {
                    short previous = history[stage];
                    short coefficient = coefficients[stage];
                    history[stage] = s2;
                    s2 = FixedMath.add(previous, FixedMath.multRound(coefficient, s));
                    s = FixedMath.add(s, FixedMath.multRound(coefficient, previous));
                }
                originalNextValues[index] = s;
                index++;
                count = remaining;
            } else {
                filterState.history = history;
                return;
            }
        }
    }

    // Piecewise linear expansion of the first 8 values, keeping their sign.
    public static void scaleSamples(short[] values) {
        // Only indexes 0 to 7 are touched, so values must hold at least 8 entries. For example,
        // 5000 doubles to 10000, 15000 becomes 26059, and 24000 becomes 6000 + 26112 = 32112;
        // negative inputs map the same way and get their sign back.
        for (int i = 0; i < 8; i++) {
            boolean negative = values[i] < 0;
            // -32768 is taken as 32767 because its negation does not fit in a short.
            int abs = negative ? (short) (values[i] == -32768 ? 32767 : -values[i]) : values[i];
            if (abs < 11059) {
                abs <<= 1;
            } else if (abs < 20070) {
                abs += 11059;
            } else {
                abs = FixedMath.add((short) (abs >> 2), (short) 26112);
            }
            values[i] = (short) (negative ? -abs : abs);
        }
    }

    public static void squareAndScale(short[] source, short[] target, int k, short bias, short offset, short gain) {
        // Computes ((source[k] + offset) << 10) minus bias * 2, scales it by gain with rounding,
        // then adds the result to itself; only target[k] is written.
        short f = FixedMath.multRound(gain, FixedMath.sub((short) (FixedMath.add(source[k], offset) << 10), (short) (bias << 1)));
        target[k] = FixedMath.add(f, f);
    }

    /**
     * Only x reaches the sink; y is ignored.
     */
    public void writeFloat(float x, float y, FloatSink floatSink) {
        floatSink.accept(x);
    }
}
