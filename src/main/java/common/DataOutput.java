/*
 * Defines an abstract byte sink whose write reports failure as ProtocolErrors.ProtocolException,
 * and holds a shared table of four increasing gain decision levels.
 */
package common;

/**
 * A sink for bytes. It also holds the GSM 06.10 decision levels of the LTP gain (DLB), which
 * split the gain range into four quantizer steps.
 */
public abstract class DataOutput {
    public static final short[] GAIN_THRESHOLDS = {6554, 16384, 26214, 32767};

    /**
     * Writes length bytes of bytes starting at offset.
     */
    public abstract void write(byte[] bytes, int offset, int length) throws ProtocolErrors.ProtocolException;
}
