package common;

/**
 * Something that can hand out copies of parts of a byte array.
 */
public interface ByteCodec {
    /**
     * Returns a copy of length bytes of bytes starting at from.
     */
    byte[] copyRange(byte[] bytes, int from, int length);
}
