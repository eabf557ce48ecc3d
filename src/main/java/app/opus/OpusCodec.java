/*
 * Configures and runs either an Opus encoder or an Opus decoder over 16-bit PCM byte buffers, with
 * settings drawn from a shared AppFlags object. init must succeed before encode or decode will
 * work. It picks a sample rate, bitrate and bandwidth preset from a mode code, trims them by
 * network type, derives complexity from device speed and then applies explicit flag overrides.
 * encode and decode take and return lengths in bytes: they halve them into sample counts for the
 * codec and double decoded counts back. decode also tracks runs of all-zero output, and when the
 * decoder's signalled bandwidth implies a rate other than the configured one, it saves a reopen
 * rate and counter through AppFlags.saveSetting.
 */
package app.opus;

import app.audio.AppFlags;

public final class OpusCodec extends Thread
{
    /**
     * Chooses which of encoder or decoder init builds; encode and decode each refuse to run when
     * it points the other way.
     */
    public boolean isEncoder;
    /**
     * Set by init and used for every setting read, log call and saved reopen value.
     */
    public AppFlags flags;
    public OpusEncoder encoder;
    public OpusDecoder decoder;
    public int channels;
    public int sampleRate;
    public int complexity;
    public int bandwidth;
    public int bitrateKbps;
    public int expectedLoss;
    /**
     * Byte length of the last normal decode of at least 320 bytes; halved, it caps the samples
     * asked for in FEC recovery, and while it is zero recovery is skipped.
     */
    public int lastDecodedLength;
    /**
     * Counts consecutive all-zero decoded frames while zero or more; reset to 0 when audio
     * returns, and set to -1 once audio is heard with no silent run pending, which stops the
     * counting.
     */
    public int reopenCounter;
    /**
     * Decoder rate recorded when a silent run reaches its threshold; cleared to 0 whenever audio
     * is heard.
     */
    public int reopenRate;
    /**
     * True when the last positive decode held any nonzero byte.
     */
    public boolean hasSignal;
    /**
     * Cleared at the start of init and by release; encode and decode refuse to work while it is
     * false.
     */
    public boolean initialized;

    /**
     * Defaults describe a mono 16 kHz encoder; init overwrites most of them but only raises
     * channels for stereo and leaves expectedLoss unchanged on network types other than 0 and 1.
     */
    public OpusCodec()
    {
        this.isEncoder = true;
        this.flags = null;
        this.encoder = null;
        this.decoder = null;
        this.channels = 1;
        this.sampleRate = 16000;
        this.complexity = 9;
        this.bandwidth = 2;
        this.bitrateKbps = 20;
        this.expectedLoss = 1;
        this.lastDecodedLength = 0;
        this.reopenCounter = 0;
        this.reopenRate = 0;
        this.hasSignal = true;
        this.initialized = false;
    }
    
    /**
     * Drops both codec objects and clears initialized, so encode and decode log an error and
     * return 0 until init runs again; logging failures are swallowed, so release itself does not
     * throw.
     */
    public final void release()
    {
        try
        {
            this.initialized = false;
            this.encoder = null;
            this.decoder = null;
            if (this.flags == null)
            {
                return;
            }
            if (this.flags.logLevel >= 5)
            {
                this.flags.log(5, "EVENT,opus destroyN", false);
            }
        }
        catch (Throwable e)
        {
            try
            {
                this.flags.logError(5, "opus.DestroyN", e);
            }
            catch (Throwable ee)
            {
                // ignore
            }
        }
    }
    
    /**
     * Maps the decoder's current bandwidth code through bandwidthToSampleRate, so a code of 6
     * gives 24000; unknown codes and an absent decoder give 0.
     */
    public final int getDecoderSampleRate()
    {
        if (this.decoder == null)
        {
            return 0;
        }
        return bandwidthToSampleRate(this.decoder.bandwidth);
    }
    
    /**
     * Returns true only when every step completes; any exception, including the range checks
     * thrown below, is logged and yields false with initialized left false. Settings are layered
     * in a fixed order (mode preset, network trim, device-speed complexity, low-quality flags,
     * requested bitrate, then explicit opus flags), so a later step overrides an earlier one.
     */
    public final boolean init(AppFlags context, boolean isEncoder, int value) 
    {
        int n = 0;
        try
        {
            // A failed init leaves the codec refusing work, even after an earlier init succeeded.
            this.initialized = false;
            this.isEncoder = isEncoder;
            this.flags = context;
            // Only stereo changes channels; otherwise the count from construction or an earlier
            // init is kept.
            if (context.stereo)
            {
                this.channels = 2;
            }
            // Preset per mode code: for example, -1012 gives 24000 Hz, 24 kbit/s and bandwidth
            // code 6, and any unlisted code falls to 16000 Hz at 20 kbit/s with code 5.
            switch (value)
            {
                case -109:
                    this.sampleRate = 8000;
                    this.bitrateKbps = 12;
                    this.bandwidth = 3;
                    break;
    
                case -1010:
                    this.sampleRate = 8000;
                    this.bitrateKbps = 16;
                    this.bandwidth = 4;
                    break;
    
                case -1012:
                    this.sampleRate = 24000;
                    this.bitrateKbps = 24;
                    this.bandwidth = 6;
                    break;
    
                case -1013:
                    this.sampleRate = 48000;
                    this.bitrateKbps = 32;
                    this.bandwidth = 7;
                    break;
    
                default: // base
                    this.sampleRate = 16000;
                    this.bitrateKbps = 20;
                    this.bandwidth = 5;
                    break;
            }
            // Network type 0 takes a larger cut than type 1 and raises expected loss more: with
            // the default 20 kbit/s, type 0 leaves 12 and type 1 leaves 16, while a 12 kbit/s
            // preset drops to 7 or 10. Other types keep the preset bitrate and the current
            // expectedLoss.
            n  = context.getNetworkType();
            switch( n ) {
                case 0:
                    if(this.bitrateKbps > 17) {
                        this.bitrateKbps -= 8;
                    }
                    else {
                        this.bitrateKbps -= 5;
                    }
                    this.expectedLoss = 3;
                    break;
                case 1:
                    if(this.bitrateKbps > 17){
                        this.bitrateKbps -= 4;
                    }
                    else {
                        this.bitrateKbps -= 2;
                    }
                    this.expectedLoss = 2;
                    break;
            }
            // Faster devices get higher encoder complexity on a fixed ladder, from 0 below 500 up
            // to 10 at 3200 and above; a speed of 1500 falls in the 1300 to 1599 band and gives 5.
            int i = this.flags.getDeviceSpeed(true);
            if (i < 500)
            {
                this.complexity = 0;
            }
            else if (i < 700)
            {
                this.complexity = 1;
            }
            else if (i < 900)
            {
                this.complexity = 2;
            }
            else if (i < 1100)
            {
                this.complexity = 3;
            }
            else if (i < 1300)
            {
                this.complexity = 4;
            }
            else if (i < 1600)
            {
                this.complexity = 5;
            }
            else if (i < 1900)
            {
                this.complexity = 6;
            }
            else if (i < 2200)
            {
                this.complexity = 7;
            }
            else if (i < 2600)
            {
                this.complexity = 8;
            }
            else if (i < 3200)
            {
                this.complexity = 9;
            }
            else
            {
                this.complexity = 10;
            }
            // Level 1 forces bandwidth code 2; level 2 also zeroes the bitrate, which makes the
            // encoder step skip setting a bitrate unless a later override raises it.
            if (this.flags.opusLowQuality >= 1)
            {
                this.bandwidth = 2;
            }
            if (this.flags.opusLowQuality >= 2)
            {
                this.bitrateKbps = 0;
            }
            // A requested bitrate in bits per second, between 6144 and 300000, replaces the
            // current value only when it is higher; integer division truncates, so 6500 becomes 6
            // kbit/s.
            if (this.flags.requestedBitrate >= 6144 && this.flags.requestedBitrate <= 300000 && this.flags.requestedBitrate > this.bitrateKbps * 1000)
            {
                 this.bitrateKbps = this.flags.requestedBitrate / 1000;
            }
            // Negative opus flags mean unset; any value of zero or more overrides everything
            // chosen above with no range check here, so an out-of-range complexity or loss only
            // fails later by an exception.
            if (this.flags.opusSampleRate >= 0)
            {
                this.sampleRate = this.flags.opusSampleRate;
            }
            if (this.flags.opusBitrate >= 0)
            {
                this.bitrateKbps = this.flags.opusBitrate;
            }
            if (this.flags.opusExpectedLoss >= 0)
            {
                 this.expectedLoss = this.flags.opusExpectedLoss;
            }
            if (this.flags.opusComplexity >= 0)
            {
                this.complexity = this.flags.opusComplexity;
            }
            if (this.isEncoder)
            {
                this.encoder = new OpusEncoder(this.sampleRate, this.channels);
                this.encoder.bandwidth = this.bandwidth;
                // The internal rate cap follows the bandwidth code: 3 gives 8000, 4 gives 12000,
                // and every other code, including 2, gives 16000.
                if (this.encoder.bandwidth == 3)
                {
                    this.encoder.settings.maxInternalRate = 8000;
                }
                else if (this.encoder.bandwidth == 4)
                {
                    this.encoder.settings.maxInternalRate = 12000;
                }
                else
                {
                    this.encoder.settings.maxInternalRate = 16000;
                }
                // A positive kbit/s value is converted and clamped to 300000 times the encoder's
                // channel count, so 700 kbit/s on mono becomes 300000; a zero or negative value
                // leaves the encoder's bitrate as constructed.
                if (this.bitrateKbps > 0)
                {
                    int bitrate = this.bitrateKbps * 1000;
                    int limited = 500;
                    if (bitrate != -1000 && bitrate != -1)
                    {
                        if (bitrate <= 0)
                        {
                            throw new IllegalArgumentException("Bitrate must be positive");
                        }
                        // at most 300 kbit/s per channel, at least 500 bit/s
                        if (bitrate > 500)
                        {
                            limited = this.encoder.channels * 300000;
                            if (bitrate <= limited)
                            {
                                limited = bitrate;
                            }
                        }
                    }
                    else
                    {
                        limited = bitrate;
                    }
                    this.encoder.bitrate = limited;
                }
                this.encoder.mode = 3;
                // Complexity goes to both the settings and the controls objects, and so does
                // packet loss below; each range check throws into the catch, making init return
                // false.
                int chCount = this.complexity;
                if (chCount < 0 || chCount > 10)
                {
                    throw new IllegalArgumentException("Complexity must be between 0 and 10");
                }
                this.encoder.settings.complexity = chCount;
                EncoderControls plan = this.encoder.controls;
                if (chCount < 0 || chCount > 10)
                {
                    throw new IllegalArgumentException("Complexity must be between 0 and 10 inclusive");
                }
                plan.complexity = chCount;
                int loss = this.expectedLoss;
                if (loss < 0 || loss > 100)
                {
                    throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                }
                this.encoder.settings.packetLoss = loss;
                EncoderControls lossPlan = this.encoder.controls;
                if (loss < 0 || loss > 100)
                {
                    throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                }
                lossPlan.packetLoss = loss;
                // Collects the enabled feature names, used only in the log line.
                String str = "";
                // For FEC, DTX and VBR, a flag of 1 or more turns the feature on and 0 turns it
                // off. A negative FEC flag leaves the encoder's own setting, a negative DTX flag
                // falls back to silence detection, and a negative VBR flag turns VBR on.
                if (this.flags.opusFec >= 1)
                {
                    str += " FEC";
                    this.encoder.settings.useFec = 1;
                }
                else if (this.flags.opusFec == 0)
                {
                    this.encoder.settings.useFec = 0;
                }
                if (this.flags.opusDtx >= 1)
                {
                    str += " DTX";
                    this.encoder.settings.useDtx = 1;
                }
                else if (this.flags.opusDtx == 0)
                {
                    this.encoder.settings.useDtx = 0;
                }
                else if (this.flags.silenceDetection > 0)
                {
                    str += " DTX";
                    this.encoder.settings.useDtx = 1;
                }
                if (this.flags.opusVbr >= 1)
                {
                    str += " VBR";
                    this.encoder.setVbr(true);
                }
                else if (this.flags.opusVbr == 0)
                {
                    this.encoder.setVbr(false);
                }
                else
                {
                    str += " VBR";
                    this.encoder.setVbr(true);
                }
                if (this.flags.logLevel >= 5)
                {
                    this.flags.log(5, "EVENT, opus encoder init with module: new type: " + modeName(value) + " samplerate: " + Integer.toString(this.sampleRate) + " kbits: " + Integer.toString(this.bitrateKbps) + " complexity: " + Integer.toString(this.complexity) + " channels: " + Integer.toString(this.channels) + " expectedloss: " + Integer.toString(this.expectedLoss) + str, false);
                }
            }
            else
            {
                // The decoder gets only sample rate and channels; bitrate, complexity and loss
                // computed above apply only to encoding.
                this.decoder = new OpusDecoder(this.sampleRate, this.channels);
                if (this.flags.logLevel >= 5)
                {
                    this.flags.log(5, "EVENT, opus decoder init with module: new type: " + modeName(value) + " samplerate: " + Integer.toString(this.sampleRate) + " channels: " + Integer.toString(this.channels), false);
                }
            }
            this.initialized = true;
            return true;
        }
        catch (Throwable ea)
        {
            this.flags.logError(3, "opusinitN", ea);
            return false;
        }
    }
    
    /**
     * Returns the encoded packet length in bytes, or 0 for every refusal, short result or
     * exception; bufferSamples is the input length in bytes, so 640 bytes are passed on as 320
     * samples.
     */
    public final int encode(byte[] buffer, int bufferSamples, byte[] outB)
    {
        try
        {
            if (this.initialized && this.encoder != null)
            {
                // init never clears encoder, so an encoder left from an earlier init is still
                // present after a decoder init; this check keeps it from being used.
                if (!this.isEncoder)
                {
                    this.flags.log(3, "ERROR,opus using encoder on decoder codec", false);
                    return 0;
                }
                if (buffer == null || bufferSamples<1)
                {
                    this.flags.log(3, "ERROR,opus using encoder with no in buffer", false);
                    return 0;
                }
                if (outB == null)
                {
                    this.flags.log(3, "ERROR,opus using encoder with no out buffer", false);
                    return 0;
                }
                // 2 bytes per sample. android short
                int ret = this.encoder.encode(buffer, bufferSamples / 2, outB);
                // Results of fewer than 3 bytes are returned as 0, so callers get no packet; above
                // debug level 6 they are logged as an event rather than a warning when the DTX or
                // VBR flag is on.
                if (ret < 3)
                {
                    if (this.flags.debugLevel > 6)
                    {
                        if (this.flags.opusDtx < 1 && this.flags.opusVbr < 1)
                        {
                            this.flags.log(6, "WARNING,opus encoded lenth is " + Integer.toString(ret), false);
                        }
                        else
                        {
                            this.flags.log(6, "EVENT,opus encoded lenth is " + Integer.toString(ret), false);
                        }
                    }
                }
                else
                {
                    return ret;
                }
            }
            else
            {
                this.flags.log(3, "ERROR,opus using unitialized codec  on encode", false);
            }
        }
        catch (Throwable e)
        {
            this.flags.logError(3, "opusencodeN " + Integer.toString(bufferSamples), e);
        }
        return 0;
    }
    
    /**
     * Decodes one packet into outp and returns the number of bytes written, or 0 on refusal or
     * exception; a zero or negative result from the decoder is returned unchanged. outpLength is
     * the output capacity in bytes.
     */
    public final int decode(byte[] buffer, int bufferSamples, byte[] outp, int outpLength, int plc_act)
    {
        try
        {
            int decodedLength;
            if (!this.initialized)
            {
                this.flags.log(3, "ERROR,opus using unitialized codec on decode", false);
                return 0;
            }
            if (this.decoder == null)
            {
                this.flags.log(3, "ERROR,opus using unitialized codec on decode", false);
                return 0;
            }
            if (this.isEncoder)
            {
                this.flags.log(3, "ERROR,opus using decoder on encoder codec", false);
                return 0;
            }
            if (outp == null)
            {
                this.flags.log(3, "ERROR,opus using decoder with no out buffer", false);
                return 0;
            }
            // Loss recovery needs a packet to draw redundancy from and a size from an earlier
            // normal decode; without either it falls back to a plain decode.
            if (plc_act > 0 && (buffer == null || this.lastDecodedLength <= 0))
            {
                plc_act = 0;
            }
            // Capacity is converted from bytes to samples, so 1920 bytes allow 960 samples; a
            // missing capacity defaults to 16000 samples.
            if (outpLength < 1)
            {
                outpLength = 16000;
            }
            else
            {
                outpLength = outpLength / 2;
            }
            // decode
            if (plc_act > 0)
            {
                // do plc indicated by pkt loss
                int fec_out_len = this.decoder.decode(buffer, bufferSamples, outp, 0, this.lastDecodedLength / 2, true);
                // The FEC pass asks for up to half of lastDecodedLength samples; fewer than 160
                // recovered samples are discarded, so the normal decode then writes from the start
                // of outp.
                if (fec_out_len < 160)
                {
                    if (this.flags.debugLevel > 6)
                    {
                        this.flags.log(7, "WARNING,opus decoded fec lenth is " + Integer.toString(fec_out_len), false);
                    }
                    decodedLength = 0;
                }
                else
                {
                    decodedLength = fec_out_len;
                }
                // The packet is then decoded normally after any recovered samples, at a byte
                // offset of twice their count, and the two sample counts are summed.
                int decode_out_len = this.decoder.decode(buffer, bufferSamples, outp, decodedLength * 2, outpLength, false);
                if (decode_out_len > 0)
                {
                    decodedLength += decode_out_len;
                }
            }
            else
            {
                decodedLength = this.decoder.decode(buffer, bufferSamples, outp, 0, outpLength, false);
            }
            if (decodedLength > 0)
            {
                // From here on decodedLength counts bytes, two per sample.
                decodedLength *= 2;
                
                // Any nonzero byte marks the frame as carrying signal; an all-zero frame drives
                // the reopen counting below.
                this.hasSignal = false;
                for (int i = 0; i < decodedLength; i++)
                {
                    if (outp[i] != 0)
                    {
                        this.hasSignal = true;
                        break;
                    }
                }
                
                if (flags.debugLevel >= 9)
                {
                    flags.log(9, "EVENT,opus decoded OK. ret: " + Integer.toString(decodedLength) + ", from: " + Integer.toString(bufferSamples) + ", fec: " + Integer.toString(plc_act) + ", out: " + Integer.toString(outpLength) + " " + Integer.toString(lastDecodedLength)  +
                      ", samplerate: " + Integer.toString(decoder.sampleRate) +
                      ", channels: "  + Integer.toString(decoder.channels) +
                      ", gain: " + Integer.toString(0) +
                      ", pitch: "  + Integer.toString(decoder.mode == 5 ? decoder.secondaryState.pitch : decoder.primaryState.pitch) +
                      ", duration: " + Integer.toString(decoder.frameDuration) +
                      ", bw: " + bandwidthName(decoder.bandwidth) +
                      " good: " + AppFlags.boolToStr(hasSignal) + " " + Integer.toString(this.reopenCounter), false);
                }
                
                // Recovery decodes and calls with no packet bytes are counted in the shared flags
                // instead of updating lastDecodedLength; a normal decode of at least 320 bytes is
                // stored, so a 640-byte frame later lets FEC ask for up to 320 samples.
                if (plc_act > 0 || bufferSamples < 1)
                {
                    flags.fecDecodeCount++;
                    
                } 
                else if (plc_act < 1 && decodedLength >= 320)
                {
                    this.lastDecodedLength = decodedLength;
                }
                
                // Counting runs only while reopenCounter and reopenRate are both non-negative;
                // once the counter is -1, silent frames do nothing.
                if (!this.hasSignal && this.reopenCounter >= 0 && this.reopenRate >= 0)
                {
                    // ch is the rate implied by the decoder's signalled bandwidth; only when it is
                    // positive and differs from the configured rate can the threshold drop below
                    // the default of 400000 frames.
                    int ch = bandwidthToSampleRate(decoder.bandwidth);
                    this.reopenCounter++;
                    // number of silent frames needed before asking for a reopen
                    int event_mindur = 400000;
                    // The threshold depends on the saved reopen count and rate. With count 0,
                    // saved rate 0 and ch 48000, the third and fourth tests pass and the fifth
                    // gives 10; the same with ch 24000 gives 50. With count 3, saved rate 48000
                    // and ch 48000, the third test fails and gives 1. With count -1, saved rate
                    // 24000 and ch 8000, the first test gives 400000.
                    if (ch != this.sampleRate && ch > 0)
                    {
                        if (flags.opusReopenCount < 0 && flags.opusReopenRate > 0 && ch != flags.opusReopenRate && ch != 48000)
                        {
                            event_mindur = 400000;
                        }
                        else if (flags.opusReopenCount < -2 && (flags.opusReopenRate > 0 && ch != flags.opusReopenRate || ch != 48000))
                        {
                            event_mindur = 400000;
                        }
                        else if (flags.opusReopenCount <= 0 || ch != flags.opusReopenRate || ch != 48000)
                        {
                            if (flags.opusReopenCount <= 2 || ch != flags.opusReopenRate && ch != 48000)
                            {
                                if (flags.opusReopenCount >= 0 && (flags.opusReopenRate <= 0 || ch == flags.opusReopenRate) &&  ch == 48000)
                                {
                                    event_mindur = 10;
                                }
                                else
                                {
                                    event_mindur = 50;
                                }
                            }
                            else
                            {
                                event_mindur = 10;
                            }
                        }
                        else
                        {
                            event_mindur = 1;
                        }
                    }
                    
                    // Reaching the threshold saves ch as the reopen rate and raises the saved
                    // count by one, capped at 4, or resets a negative count to 0.
                    if (this.reopenCounter >= event_mindur)
                    {
                        this.reopenRate = ch;
                        if (this.flags.debugLevel >= 9)
                        {
                            this.flags.log(9, "EVENT,opus audio should reopen with samplerate " + Integer.toString(ch) + " (" + Integer.toString(this.sampleRate) + " " + Integer.toString(this.reopenCounter) + " " + Integer.toString(event_mindur) + " " + Integer.toString(this.flags.opusReopenCount) + " " + Integer.toString(this.flags.opusReopenRate) + ")", false);
                        }
                        flags.opusReopenRate = ch;
                        if (this.flags.opusReopenCount < 0)
                        {
                            this.flags.opusReopenCount = 0;
                            flags.saveSetting("opus_reopencount", this.flags.opusReopenCount);
                        }
                        else if (this.flags.opusReopenCount < 4)
                        {
                            this.flags.opusReopenCount++;
                            flags.saveSetting("opus_reopencount", this.flags.opusReopenCount);
                        }
                        flags.saveSetting("opus_reopenrate", flags.opusReopenRate);
                    }
                }
                else
                {
                    // Audio after a silent run resets the counter to 0 and returns. The next
                    // audible frame with the counter at 0 sets it to -1, ending silence counting
                    // on this object. If the decoder rate still differs from the configured one,
                    // it then lowers the saved count: a positive count drops to 0, and others step
                    // down to a floor of -4, at which nothing is saved.
                    if (this.hasSignal)
                    {
                        this.reopenRate = 0;
                        if (this.reopenCounter < 0)
                        {
                            return decodedLength;
                        }
                        if (this.reopenCounter > 0)
                        {
                            reopenCounter = 0;
                            return decodedLength;
                        }
                        reopenCounter = -1;
                        int br = bandwidthToSampleRate(decoder.bandwidth);
                        if (br != sampleRate && br > 0)
                        {
                            if (flags.debugLevel >= 9)
                            {
                                flags.log(9, "EVENT,opus set no need to reopen " + Integer.toString(flags.opusReopenCount), false);
                            }
                            if (flags.opusReopenCount > 0)
                            {
                                flags.opusReopenCount = 0;
                            }
                            else if (flags.opusReopenCount > -4)
                            {
                                flags.opusReopenCount--;                           
                            }
                            else
                            {
                                return decodedLength;
                            }
                            
                            flags.saveSetting("opus_reopencount", flags.opusReopenCount);
                        }
                    }
                }
            }
            else
            {
                // Non-positive results are only logged, at debug level 9, and returned as they
                // are.
                if (flags.debugLevel >= 9)
                {
                    flags.log(9, "WARNING,opus decoded lenth is. ret " + Integer.toString(decodedLength) + " from " + Integer.toString(bufferSamples) + ". fec: " + Integer.toString(plc_act) + " " + Integer.toString(outpLength) + " " + Integer.toString(lastDecodedLength), false);
                }
            }
            return decodedLength;
        }
        catch (Throwable e)
        {
            flags.logError(3, "opus decoded err from " + Integer.toString(bufferSamples) + ". fec: " + Integer.toString(plc_act) + " " + Integer.toString(outpLength) + " " + Integer.toString(lastDecodedLength), e);
        }
        return 0;
    }
    
    /**
     * Labels mode codes for log lines; -1010 has no case of its own and shares the default label.
     */
    public final String modeName(int chPlan)
    {
        switch (chPlan)
        {
            case -1012:
                return "super_wb";

            case -1013:
                return "ultra_wb";

            case -109:
                 return "narrowband";

            default:
                return "wideband";
        }
    }
    
    /**
     * Names the decoder bandwidth codes 1 to 7 for logging; any other code gives "other".
     */
    public final String bandwidthName(int chPlan)
    {
        switch( chPlan ) {
            case 1:
                return "unknown";
            case 2:
                return "auto";
            case 3:
                return "narrow";
            case 4:
                return "medium";
            case 5:
                return "wide";
            case 6:
                return "super";
            case 7:
                return "full";
        }
        return "other";
    }
    
    /**
     * Rate implied by a bandwidth code; code 2 and every code outside 3 to 7 give 0, which the
     * callers above treat as no known rate.
     */
    public final int bandwidthToSampleRate(int chPlan)
    {
        switch (chPlan)
        {
            case 3:
                return 8000;

            case 4:
                 return 12000;

            case 5:
                return 16000;

            case 6:
                return 24000;

            case 7:
                return 48000;

            default:
                return 0;
        }
    }
}
