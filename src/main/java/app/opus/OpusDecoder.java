/*
 * Wraps a Concentus decoder that turns Opus packets into little-endian 16-bit PCM bytes. After
 * every decode it copies the codec's bandwidth, last packet duration, packet mode and pitch into
 * public fields. The constructor sets the starting bandwidth and mode 1. Each decode call then
 * refreshes these fields, so they describe the latest packet or lost-packet concealment.
 */
package app.opus;

import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusMode;
import io.github.jaredmdobson.concentus.OpusPacketInfo;

/**
 * Thin decoder over Concentus. After every decode the public fields hold what Concentus reports
 * of the last packet: bandwidth (codes 1 unknown to 7 full, as OpusEncoder), mode (1 unknown,
 * 2 auto, 3 SILK only, 4 hybrid, 5 CELT only), the pitch of the SILK layer (primaryState) or the
 * CELT layer (secondaryState), and frameDuration in samples per channel.
 */
public final class OpusDecoder
{
    /** What is known of one layer of the decoder. */
    public static final class State
    {
        public int pitch;
    }

    public final io.github.jaredmdobson.concentus.OpusDecoder codec;
    public final int sampleRate;
    public final int channels;
    public int bandwidth;
    public int mode;
    public int frameDuration;
    public final State primaryState = new State();
    public final State secondaryState = new State();

    public OpusDecoder(int sampleRate, int channels) throws OpusException
    {
        this.codec = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        this.sampleRate = sampleRate;
        this.channels = channels;
        // The codes are the Concentus enum ordinal plus one, so the enum's first constant reads as
        // 1.
        this.bandwidth = this.codec.getBandwidth().ordinal() + 1;
        this.mode = 1;
    }

    /**
     * Decodes len bytes of in (null for a lost packet) into out at byte offset as little-endian
     * 16-bit PCM. frameSize is the room in 16-bit values (all channels) and is cut to what fits
     * in out. fec recovers the frame before this packet from its FEC data. Returns the 16-bit
     * values written.
     */
    public int decode(byte[] in, int len, byte[] out, int offset, int frameSize, boolean fec) throws OpusException
    {
        // The request is capped to the bytes left in out (two per value), then split per channel.
        // For example, 1000 bytes, offset 40, frameSize 2000 and stereo give min(2000, 480) / 2 =
        // 240 samples per channel.
        int perChannel = Math.min(frameSize, (out.length - offset) / 2) / this.channels;
        perChannel = Math.min(perChannel, 5760);
        short[] pcm = new short[perChannel * this.channels];
        // A null packet is passed with length 0, so len is ignored for a lost packet. The result
        // counts samples per channel, hence the multiply below.
        int decoded = this.codec.decode(in, 0, in == null ? 0 : len, pcm, 0, perChannel, fec);
        int values = decoded * this.channels;
        for (int i = 0; i < values; i++)
        {
            // The low byte goes first. The byte cast keeps the low 8 bits and the arithmetic shift
            // keeps the sign, so -2 (0xFFFE) is written as FE then FF.
            out[offset + i * 2] = (byte) pcm[i];
            out[offset + i * 2 + 1] = (byte) (pcm[i] >> 8);
        }
        this.bandwidth = this.codec.getBandwidth().ordinal() + 1;
        this.frameDuration = this.codec.getLastPacketDuration();
        // Mode is read only from real packet bytes, so a lost or empty packet keeps the previous
        // mode.
        if (in != null && len > 0)
        {
            this.mode = OpusPacketInfo.getEncoderMode(in, 0).ordinal() + 1;
        }
        // Pitch goes to the CELT state only when the last known mode is CELT only. Any other mode,
        // including 1 before any packet, updates primaryState.
        if (this.mode == OpusMode.MODE_CELT_ONLY.ordinal() + 1)
        {
            this.secondaryState.pitch = this.codec.getPitch();
        }
        else
        {
            this.primaryState.pitch = this.codec.getPitch();
        }
        return values;
    }
}
