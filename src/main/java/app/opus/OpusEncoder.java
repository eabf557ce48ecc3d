/*
 * Wraps a Concentus VoIP encoder behind plain int fields. The constructor copies the codec's
 * current settings into bandwidth, mode and settings, callers change those fields, and every
 * encode first pushes all of them back into the codec through apply. Bandwidth and mode travel as
 * enum ordinal plus one. maxInternalRate is a sample rate, translated to and from a maximum
 * bandwidth. Values in controls that are 0 or more override the settings' complexity and packet
 * loss.
 */
package app.opus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusConstants;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusMode;

/**
 * Thin encoder over Concentus for VoIP. The public fields start at the Concentus encoder's own
 * values (the bitrate at automatic) and are applied to it before every encode. bandwidth uses
 * the codes 1 unknown, 2 auto, 3 narrow, 4 medium, 5 wide, 6 super, 7 full; mode uses 1 unknown,
 * 2 auto, 3 SILK only, 4 hybrid, 5 CELT only.
 */
public final class OpusEncoder
{
    /** Settings of the encoder as a whole. */
    public static final class Settings
    {
        /** Highest internal sample rate (8000, 12000, 16000, 24000 or 48000); caps the bandwidth. */
        public int maxInternalRate;
        public int complexity;
        public int packetLoss;
        /** 1 adds in-band FEC, 0 does not. */
        public int useFec;
        /** 1 sends no packets (or 1-2 byte ones) during silence, 0 does not. */
        public int useDtx;
    }

    public final io.github.jaredmdobson.concentus.OpusEncoder codec;
    public final int channels;
    public int bandwidth;
    /** Bit/s; -1000 (OpusConstants.OPUS_AUTO) lets the encoder choose, -1 is the maximum. */
    public int bitrate;
    public int mode;
    public final Settings settings = new Settings();
    public final EncoderControls controls = new EncoderControls();

    public OpusEncoder(int sampleRate, int channels) throws OpusException
    {
        this.codec = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
        this.channels = channels;
        this.bandwidth = this.codec.getBandwidth().ordinal() + 1;
        this.bitrate = OpusConstants.OPUS_AUTO;
        this.mode = this.codec.getForceMode().ordinal() + 1;
        // The codec's maximum bandwidth becomes a rate here, and apply maps it back with
        // rateToBandwidth; the two agree for the five listed rates.
        this.settings.maxInternalRate = bandwidthToRate(this.codec.getMaxBandwidth());
        this.settings.complexity = this.codec.getComplexity();
        this.settings.packetLoss = this.codec.getPacketLossPercent();
        this.settings.useFec = this.codec.getUseInbandFEC() ? 1 : 0;
        this.settings.useDtx = this.codec.getUseDTX() ? 1 : 0;
    }

    /**
     * Every value not listed, fullband included, gives 48000.
     */
    private static int bandwidthToRate(OpusBandwidth bw)
    {
        switch (bw)
        {
            case OPUS_BANDWIDTH_NARROWBAND:
                return 8000;
            case OPUS_BANDWIDTH_MEDIUMBAND:
                return 12000;
            case OPUS_BANDWIDTH_WIDEBAND:
                return 16000;
            case OPUS_BANDWIDTH_SUPERWIDEBAND:
                return 24000;
            default:
                return 48000;
        }
    }

    /**
     * Rounds up to the narrowest bandwidth whose rate covers the given one. For example, 20000
     * gives superwideband, anything above 24000 gives fullband, and 0 or a negative rate gives
     * narrowband.
     */
    private static OpusBandwidth rateToBandwidth(int rate)
    {
        if (rate <= 8000)
        {
            return OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND;
        }
        if (rate <= 12000)
        {
            return OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND;
        }
        if (rate <= 16000)
        {
            return OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND;
        }
        if (rate <= 24000)
        {
            return OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND;
        }
        return OpusBandwidth.OPUS_BANDWIDTH_FULLBAND;
    }

    /**
     * Goes straight to the codec and has no field, so apply never resets it.
     */
    public void setVbr(boolean vbr)
    {
        this.codec.setUseVBR(vbr);
    }

    /** Hands the public fields to Concentus; the controls come last. */
    private void apply()
    {
        // Runs before every encode, so a field change takes effect on the next packet. Order
        // matters only for complexity and packet loss, where the controls, set last, win.
        this.codec.setBitrate(this.bitrate);
        this.codec.setMaxBandwidth(rateToBandwidth(this.settings.maxInternalRate));
        // The codes are indexes plus one, so a code of 0 or one beyond the enum's length throws
        // ArrayIndexOutOfBoundsException here, before encoding.
        this.codec.setBandwidth(OpusBandwidth.values()[this.bandwidth - 1]);
        this.codec.setForceMode(OpusMode.values()[this.mode - 1]);
        this.codec.setComplexity(this.settings.complexity);
        this.codec.setPacketLossPercent(this.settings.packetLoss);
        this.codec.setUseInbandFEC(this.settings.useFec > 0);
        this.codec.setUseDTX(this.settings.useDtx > 0);
        // A negative control leaves the setting's value in place.
        if (this.controls.complexity >= 0)
        {
            this.codec.setComplexity(this.controls.complexity);
        }
        if (this.controls.packetLoss >= 0)
        {
            this.codec.setPacketLossPercent(this.controls.packetLoss);
        }
    }

    /**
     * Encodes samples 16-bit values (all channels) of little-endian PCM; samples per channel must
     * be a valid Opus frame (2.5 to 60 ms). Returns the packet length written to out.
     */
    public int encode(byte[] pcm16le, int samples, byte[] out) throws OpusException
    {
        apply();
        // Concentus takes the frame size per channel, so 1920 stereo values become 960. All of out
        // is offered as the maximum packet size.
        return this.codec.encode(pcm16le, 0, samples / this.channels, out, 0, out.length);
    }
}
