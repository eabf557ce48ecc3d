/*
 * Static helpers for Opus packet framing: reading the frame duration from the TOC byte, writing
 * and reading the one- or two-byte frame length code, and splitting a packet into frames.
 * parsePacket uses getSamplesPerFrame to cap the total duration and parseSize for each coded
 * length. It reports results through caller arrays and the ByteRef and IntRef holders, any of
 * which may be null when not wanted.
 */
package app.codec;

import app.opus.ByteRef;
import app.opus.IntRef;

import java.util.Arrays;

/**
 * Opus packet layout as RFC 6716 section 3 defines it: the TOC byte, the frame count codes 0 to
 * 3, frame lengths of one or two bytes, and padding.
 */
public final class OpusPacketCodec
{
    private OpusPacketCodec()
    {
    }

    /** Samples per frame at rate fs for the packet's TOC byte (RFC 6716 section 3.1). */
    public static int getSamplesPerFrame(byte[] data, int index, int fs)
    {
        // Bits 3 and 4 select the frame duration within each mode.
        int toc = data[index] & 0xFF;
        if ((toc & 0x80) != 0)
        {
            // CELT only: 2.5, 5, 10 or 20 ms
            return (fs << ((toc >> 3) & 0x3)) / 400;
        }
        if ((toc & 0x60) == 0x60)
        {
            // hybrid: 10 or 20 ms
            return (toc & 0x08) != 0 ? fs / 50 : fs / 100;
        }
        // SILK only: 10, 20, 40 or 60 ms
        int size = (toc >> 3) & 0x3;
        // At 48000 Hz, SILK gives 480, 960, 1920 or 2880 samples.
        if (size == 3)
        {
            return fs * 60 / 1000;
        }
        return (fs << size) / 100;
    }

    /** Writes a frame length in one byte (below 252) or two; returns the bytes written. */
    public static int encodeSize(int size, byte[] data, int index)
    {
        if (size < 252)
        {
            data[index] = (byte) size;
            return 1;
        }
        // Example: 300 gives a first byte of 252 + (300 & 3) = 252 and a second of (300 − 252) >>
        // 2 = 12; parseSize reads back 4 × 12 + 252 = 300. The largest value that can be coded is
        // 255 + 4 × 255 = 1275.
        int first = 252 + (size & 0x3);
        data[index] = (byte) first;
        data[index + 1] = (byte) ((size - first) >> 2);
        return 2;
    }

    /** Reads a frame length at index; returns the bytes it took, or -1 when len is too short. */
    private static int parseSize(byte[] data, int index, int len, short[] size, int sizeIndex)
    {
        if (len < 1)
        {
            // Storing -1 in the size slot lets callers detect failure from the stored size alone.
            size[sizeIndex] = -1;
            return -1;
        }
        int first = data[index] & 0xFF;
        if (first < 252)
        {
            size[sizeIndex] = (short) first;
            return 1;
        }
        if (len < 2)
        {
            size[sizeIndex] = -1;
            return -1;
        }
        size[sizeIndex] = (short) (4 * (data[index + 1] & 0xFF) + first);
        return 2;
    }

    /**
     * Splits the packet of len bytes at data[index] into its frames: each frame is copied into
     * frames[framesIndex + i] with its length in sizes[sizesIndex + i]. toc gets the TOC byte,
     * payloadOffset the offset of the first frame from index and packetOffset the whole packet
     * length with padding. Returns the frame count, or -4 for a malformed packet (RFC 6716
     * section 3.4).
     */
    public static int parsePacket(byte[] data, int index, int len, ByteRef toc, byte[][] frames, int framesIndex,
                                  short[] sizes, int sizesIndex, IntRef payloadOffset, IntRef packetOffset)
    {
        if (len < 0)
        {
            // A negative length gives -1, distinct from the -4 used for malformed packets.
            return -1;
        }
        if (len == 0)
        {
            return -4;
        }
        int ptr = index;
        // Samples per frame at 48 kHz, checked against the 5760-sample limit in code 3.
        int framesize = getSamplesPerFrame(data, index, 48000);
        int cbr = 0;
        int pad = 0;
        int count;
        int lastSize;
        int tocByte = data[ptr++] & 0xFF;
        len--;
        // len now counts the bytes after the TOC; code 0 keeps this whole remainder as its one
        // frame.
        lastSize = len;
        switch (tocByte & 0x3)
        {
            case 0:
                // one frame
                count = 1;
                break;
            case 1:
                // two frames of equal size
                count = 2;
                cbr = 1;
                // Equal halves need an even remainder, so 9 bytes of frames fail.
                if ((len & 0x1) != 0)
                {
                    return -4;
                }
                lastSize = len / 2;
                sizes[sizesIndex] = (short) lastSize;
                break;
            case 2:
                // two frames, the first size written out
                count = 2;
                int bytes = parseSize(data, ptr, len, sizes, sizesIndex);
                len -= bytes;
                // A failed parse has stored -1, so this check also catches a missing length byte.
                if (sizes[sizesIndex] < 0 || sizes[sizesIndex] > len)
                {
                    return -4;
                }
                ptr += bytes;
                lastSize = len - sizes[sizesIndex];
                break;
            default:
                // a frame count byte, then padding and sizes as it says
                if (len < 1)
                {
                    return -4;
                }
                int ch = data[ptr++] & 0xFF;
                count = ch & 0x3F;
                // The count comes from the low 6 bits. With 20 ms frames (960 samples) at most 6
                // pass, since 7 × 960 = 6720 exceeds 5760.
                if (count <= 0 || framesize * count > 5760)
                {
                    return -4;
                }
                len--;
                if ((ch & 0x40) != 0)
                {
                    int p;
                    do
                    {
                        if (len <= 0)
                        {
                            return -4;
                        }
                        p = data[ptr++] & 0xFF;
                        len--;
                        // A padding byte of 255 adds 254 bytes and means another length byte
                        // follows. For example, 255 then 10 means 264 padding bytes, and both
                        // length bytes are also taken from len.
                        int tmp = p == 255 ? 254 : p;
                        len -= tmp;
                        pad += tmp;
                    }
                    while (p == 255);
                }
                if (len < 0)
                {
                    return -4;
                }
                // Bit 7 set means VBR, so cbr is its inverse.
                cbr = (ch & 0x80) != 0 ? 0 : 1;
                if (cbr == 0)
                {
                    // VBR: sizes of all frames but the last
                    lastSize = len;
                    for (int i = 0; i < count - 1; i++)
                    {
                        int n = parseSize(data, ptr, len, sizes, sizesIndex + i);
                        len -= n;
                        if (sizes[sizesIndex + i] < 0 || sizes[sizesIndex + i] > len)
                        {
                            return -4;
                        }
                        ptr += n;
                        lastSize -= n + sizes[sizesIndex + i];
                    }
                    if (lastSize < 0)
                    {
                        return -4;
                    }
                }
                else
                {
                    // CBR splits the remaining bytes evenly: 30 bytes for 3 frames gives 10 each,
                    // while 31 fails.
                    lastSize = len / count;
                    if (lastSize * count != len)
                    {
                        return -4;
                    }
                    for (int i = 0; i < count - 1; i++)
                    {
                        sizes[sizesIndex + i] = (short) lastSize;
                    }
                }
                break;
        }
        // a frame may hold at most 1275 bytes
        if (lastSize > 1275)
        {
            return -4;
        }
        // The last size is stored here for every code; codes 1 to 3 only filled the earlier slots.
        sizes[sizesIndex + count - 1] = (short) lastSize;
        if (payloadOffset != null)
        {
            payloadOffset.value = ptr - index;
        }
        for (int i = 0; i < count; i++)
        {
            int size = sizes[sizesIndex + i];
            if (frames != null)
            {
                // Copied, so the frames stay valid if data is reused.
                frames[framesIndex + i] = Arrays.copyOfRange(data, ptr, ptr + size);
            }
            ptr += size;
        }
        if (packetOffset != null)
        {
            // ptr now sits after the last frame and the padding follows it, so this is the full
            // packet length consumed.
            packetOffset.value = pad + ptr - index;
        }
        if (toc != null)
        {
            toc.value = (byte) tocByte;
        }
        return count;
    }
}
