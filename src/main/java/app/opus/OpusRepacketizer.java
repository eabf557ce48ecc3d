/*
 * Collects frames from Opus packets that share the same TOC configuration bits and writes a chosen
 * number of them back out as one packet, optionally padded to an exact length. appendPacket takes
 * the TOC byte and samples per frame from the first packet, rejects later packets whose upper six
 * TOC bits differ, and has OpusPacketCodec.parsePacket fill frames and frameSizes starting at
 * index frameCount. emitPacket reads those arrays, picks the one-frame, two-frame or counted
 * framing, and copies the frame bytes after the header. padPacket runs both steps on a single
 * packet inside one buffer.
 */
package app.opus;

import app.codec.OpusPacketCodec;
import java.util.Arrays;

    // Gathers Opus frames and writes them back out as one packet
    public final class OpusRepacketizer
    {
        public byte toc;
        /**
         * frames[i] and frameSizes[i] describe the same frame, filled in arrival order by
         * appendPacket.
         */
        public final byte[][] frames = new byte[48][];
        public final short[] frameSizes = new short[48];
        /**
         * Samples per frame at 8000 Hz, read from the first packet; it sets the total-duration
         * budget for later packets.
         */
        public int samplesPerFrame;
        public int frameCount;

        public OpusRepacketizer()
        {
            this.toc = 0;
            this.samplesPerFrame = 0;
            this.frameCount = 0;
        }

        /**
         * Grows the packet at data[index] of length len to exactly newLen bytes in place,
         * returning 0 on success or a negative code; data must hold newLen bytes from index. A
         * packet already that long is left untouched, and shrinking is refused with -1.
         */
        public static int padPacket(byte[] data, int index, int len, int newLen)
        {
            OpusRepacketizer rp = new OpusRepacketizer();
            if (len < 1)
            {
                return -1;
            }
            if (len == newLen)
            {
                return 0;
            }
            if (len > newLen)
            {
                return -1;
            }
            rp.frameCount = 0;
            // move the packet to the end of the buffer, then rewrite it from the start
            int moved = index + newLen - len;
            System.arraycopy(data, index, data, moved, len);
            rp.appendPacket(data, moved, len);
            // All gathered frames are emitted with padding on, so the result fills exactly newLen
            // bytes: a 100-byte single-frame packet padded to 120 gets a two-byte counted header
            // and 19 bytes of padding.
            int frameReturn = rp.emitPacket(rp.frameCount, data, index, newLen, 1);
            if (frameReturn > 0)
            {
                return 0;
            }
            else
            {
                return frameReturn;
            }
        }

        /**
         * Adds every frame of one packet, returning 0 on success, -4 for an empty, mismatched or
         * oversized packet, or the parser's own result when it is below 1; frameCount grows only
         * on success.
         */
        public final int appendPacket(byte[] data, int index, int len)
        {
            ByteRef tocRef = new ByteRef((byte) 0);
            IntRef payloadOffset = new IntRef(0);
            int curr_size;
            if (len < 1)
            {
                 return -4;
            }
            if (this.frameCount == 0)
            {
                this.toc = data[index];
                this.samplesPerFrame = OpusPacketCodec.getSamplesPerFrame(data, index, 8000);
            }
            else if ((this.toc & 0xFC) != (data[index] & 0xFC)) /* fail if TOC sample rate or mode differs */
            {
                return -4;
            }
            // number of frames in the packet, taken from the TOC byte
            int code = data[index] & 3;
            // Code 0 carries one frame and codes 1 and 2 carry two; code 3 stores the count in the
            // low six bits of the next byte, which must exist.
            if (code == 0)
            {
                curr_size = 1;
            }
            else if (code != 3)
            {
                curr_size = 2;
            }
            else if (len < 2)
            {
                curr_size = -4;
            }
            else
            {
                curr_size = data[index + 1] & 0x3F;
            }
            // All frames together may cover at most 960 samples at 8000 Hz; with 160-sample
            // frames, that allows 6.
            if (curr_size < 1 || (this.frameCount + curr_size) * this.samplesPerFrame > 960)
            {
                return -4;
            }
            int ret = OpusPacketCodec.parsePacket(data, index, len, tocRef, this.frames, this.frameCount, this.frameSizes, this.frameCount, payloadOffset, payloadOffset);
            if (ret < 1)
            {
                return ret;
            }
            this.frameCount += curr_size;
            return 0;
        }

        /**
         * Writes frames 0 to end-1 as one packet starting at data[out] and returns its length, -1
         * for a bad end, or -2 when the result would exceed maxlen. With pad set and spare room it
         * uses the counted framing even for one or two frames, since only that framing carries
         * padding, and fills exactly maxlen bytes.
         */
        public final int emitPacket(int end, byte[] data, int out, int maxlen, int pad)
        {
            int i;
            int vbr;
            int len;
            int ptr;
            if (end < 1 || end > this.frameCount)
            {
                return -1;
            }
            int count = end;
            if (count == 1)
            {
                // one frame
                len = this.frameSizes[0] + 1;
                if (len > maxlen)
                {
                    return -2;
                }
                ptr = out + 1;
                data[out] = (byte) (this.toc & 0xFC);
            }
            else if (count == 2)
            {
                if (this.frameSizes[1] == this.frameSizes[0])
                {
                    // two frames of equal size
                    len = this.frameSizes[0] * 2 + 1;
                    if (len > maxlen)
                    {
                        return -2;
                    }
                    ptr = out + 1;
                    data[out] = (byte) ((this.toc & 0xFC) | 0x1);
                }
                else
                {
                    // two frames, size of the first one written out
                    len = this.frameSizes[0] + this.frameSizes[1] + 2 + (this.frameSizes[0] >= 252 ? 1 : 0);
                    if (len > maxlen)
                    {
                        return -2;
                    }
                    ptr = out + 1;
                    data[out] = (byte) ((this.toc & 0xFC) | 0x2);
                    ptr += OpusPacketCodec.encodeSize(this.frameSizes[0], data, ptr);
                }
            }
            else
            {
                // With three or more frames, len stays 0 here and the counted framing below
                // computes it.
                len = 0;
                ptr = out;
            }
            if (count > 2 || pad != 0 && len < maxlen)
            {
                // frame count byte follows the TOC byte
                vbr = 0;
                // Frames of differing sizes need the 0x80 flag in the count byte and a stored size
                // before every frame but the last; for sizes 100, 120 and 80, the length is 2 +
                // 101 + 121 + 80 = 304.
                for (i = 1; i < count; i++)
                {
                    if (this.frameSizes[i] != this.frameSizes[0])
                    {
                        vbr = 1;
                        break;
                    }
                }
                if (vbr != 0)
                {
                    len = 2;
                    for (i = 0; i < count - 1; i++)
                    {
                        len += (this.frameSizes[i] >= 252 ? 1 : 0) + 1 + this.frameSizes[i];
                    }
                    len += this.frameSizes[count - 1];
                    if (len > maxlen)
                    {
                        return -2;
                    }
                    data[out] = (byte) ((this.toc & 0xFC) | 0x3);
                    data[out + 1] = (byte) (count | 0x80);
                    ptr = out + 2;
                }
                else
                {
                    // Equal sizes need only the count, so three 50-byte frames give 152 bytes.
                    len = this.frameSizes[0] * count + 2;
                    if (len > maxlen)
                    {
                        return -2;
                    }
                    data[out] = (byte) ((this.toc & 0xFC) | 0x3);
                    data[out + 1] = (byte) count;
                    ptr = out + 2;
                }
                int padAmount;
                if (pad != 0)
                {
                    padAmount = maxlen - len;
                }
                else
                {
                    padAmount = 0;
                }
                // Padding sets 0x40 in the count byte, and its length is written as 255-valued
                // bytes plus a final remainder, with these length bytes counted in the total: 300
                // bytes of padding become one 255 byte and a 44.
                if (padAmount != 0)
                {
                    data[out + 1] |= 0x40;
                    int full = (padAmount - 1) / 255;
                    for (i = 0; i < full; i++)
                    {
                        data[ptr++] = -1;
                    }
                    data[ptr] = (byte) (padAmount - full * 255 - 1);
                    len += padAmount;
                    ptr++;
                }
                // Frame sizes follow the padding length bytes and come before the frame data.
                if (vbr != 0)
                {
                    for (i = 0; i < count - 1; i++)
                    {
                        ptr += OpusPacketCodec.encodeSize(this.frameSizes[i], data, ptr);
                    }
                }
            }
            // Frame bytes are appended in order after the header.
            for (i = 0; i < count; i++)
            {
                if (data == this.frames[i])
                {
                    System.arraycopy(data, 0, data, ptr, this.frameSizes[i]);
                }
                else
                {
                    System.arraycopy(this.frames[i], 0, data, ptr, this.frameSizes[i]);
                }
                ptr += this.frameSizes[i];
            }
            // The padding region at the end, up to out+maxlen, is zeroed.
            if (pad != 0)
            {
                Arrays.fill(data, ptr, out + maxlen, (byte) 0);
            }
            return len;
        }
    }
