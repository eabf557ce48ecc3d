/*
 * Wraps a whole byte array as a ByteString, with the offset fixed at 0 and the size equal to the
 * array length. Equality, hashing, string decoding, output and the UTF-8 check all read size()
 * bytes starting at offset(). A subclass that overrides offset() shifts every one of these except
 * internalByteAt.
 */
package speech.codec;

import common.DataOutput;
import common.ProtocolErrors;
import java.nio.charset.Charset;

public class ByteSequence extends ByteString {

    public final byte[] data;

    /**
     * Keeps the caller's array itself rather than a copy, so later writes to that array change
     * this sequence's contents.
     */
    public ByteSequence(byte[] bytes) {
        this.data = bytes;
    }

    /**
     * Sizes are compared before anything else, and any two empty ByteStrings count as equal. A
     * ByteString of another kind is asked to compare itself with this one, so the rule for mixed
     * kinds is decided by that class.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteString)) {
            return false;
        }
        ByteString byteString = (ByteString) obj;
        if (size() != byteString.size()) {
            return false;
        }
        if (size() == 0) {
            return true;
        }
        if (!(obj instanceof ByteSequence)) {
            return obj.equals(this);
        }
        // A stored hash of 0 is treated as unknown. Only two nonzero hashes that differ settle the
        // answer as false without reading the bytes.
        int hash = this.hash;
        ByteSequence byteSequence = (ByteSequence) obj;
        int otherHash = byteSequence.hash;
        if (!(hash == 0 || otherHash == 0 || hash == otherHash)) {
            return false;
        }
        int size = size();
        if (size > byteSequence.size()) {
            int size2 = size();
            StringBuilder sb = new StringBuilder(40);
            sb.append("Length too large: ");
            sb.append(size);
            sb.append(size2);
            throw new IllegalArgumentException(sb.toString());
        } else if (size <= byteSequence.size()) {
            byte[] thisData = this.data;
            byte[] otherData = byteSequence.data;
            int end = offset() + size;
            int offset2 = offset();
            int offset3 = byteSequence.offset();
            // Walks both arrays in step from their own offsets and stops at the first byte that
            // differs; reaching end means all size() bytes matched.
            while (true) {
                int next = offset2 + 1;
                if (offset2 < end) {
                    if (thisData[offset2] != otherData[offset3]) {
                        return false;
                    }
                    offset3++;
                    offset2 = next;
                } else {
                    return true;
                }
            }
        } else {
            throw new IllegalArgumentException("Ran off end of other: 0, " + size + ", " + byteSequence.size());
        }
    }

    /**
     * Continues a polynomial hash from h over length bytes starting at offset(): each step
     * multiplies by 31 and adds the signed byte, so bytes {1, 2} from h = 0 give 1, then 31 * 1 +
     * 2 = 33.
     */
    @Override
    public final int partialHash(int h, int length) {
        byte[] bytes = this.data;
        int offset = offset();
        Charset charset = Charsets.DEFAULT_CHARSET;
        for (int i = offset; i < offset + length; i++) {
            h = (h * 31) + bytes[i];
        }
        return h;
    }

    @Override
    public final String asString(Charset charset) {
        return new String(this.data, offset(), size(), charset);
    }

    @Override
    public final void writeTo(DataOutput dataOutput) throws ProtocolErrors.ProtocolException, ErrorCodes.ErrorCodeException {
        dataOutput.write(this.data, offset(), size());
    }

    @Override
    public final boolean isValidUtf8() {
        int offset = offset();
        // The checker takes an end index, not a length, hence size() plus offset.
        return Utf8Checker.isValid(this.data, offset, size() + offset);
    }

    /**
     * Indexes data directly, without adding offset().
     */
    @Override
    public byte internalByteAt(int i) {
        return this.data[i];
    }

    @Override
    public int size() {
        return this.data.length;
    }

    public int offset() {
        return 0;
    }
}
