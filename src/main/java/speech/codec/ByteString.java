/*
 * Abstract immutable byte run; subclasses supply size, byte access, hashing, decoding, output and
 * UTF-8 validation. hashCode is lazy: the first call runs partialHash over all bytes, stores the
 * result in hash, and later calls return the stored value.
 */
package speech.codec;

import common.DataOutput;
import common.ProtocolErrors;
import java.nio.charset.Charset;

/**
 * An immutable run of bytes. The hash code is computed once through partialHash and cached in
 * hash; 0 means not computed yet.
 */
public abstract class ByteString {

    public int hash = 0;

    public abstract int size();

    /**
     * The byte at index i of the backing storage.
     */
    public abstract byte internalByteAt(int i);

    /**
     * Continues the hash h over the first length bytes.
     */
    public abstract int partialHash(int h, int length);

    public abstract String asString(Charset charset);

    public abstract void writeTo(DataOutput dataOutput) throws ProtocolErrors.ProtocolException, ErrorCodes.ErrorCodeException;

    public abstract boolean isValidUtf8();

    @Override
    public int hashCode() {
        int h = this.hash;
        if (h == 0) {
            int size = size();
            // The size is both the starting value and the length to hash. For an empty string the
            // seed is 0, and if partialHash returns it unchanged the stored hash becomes 1.
            h = partialHash(size, size);
            // 0 is kept for "not computed", so a real hash of 0 is stored as 1.
            if (h == 0) {
                h = 1;
            }
            this.hash = h;
        }
        return h;
    }
}
