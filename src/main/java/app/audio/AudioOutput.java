/*
 * Turns received Opus packets into sound through two AudioQueue stages. decodePacket decodes each
 * packet and queues copies of the PCM; it recovers a single lost frame from FEC or conceals a
 * missing one. playPacket feeds that PCM to an AudioTrack, which it creates on first use from the
 * decoder's rate and channels. stop shuts both queues before tearing down the track, then releases
 * the codec.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import app.opus.OpusCodec;

import java.util.Arrays;

/**
 * Playback side of a session: Opus packets go into the PlayDecode queue, decodePacket turns them
 * into PCM for the PlayIO queue, and playPacket writes that PCM to an AudioTrack.
 */
public final class AudioOutput {
    public AppFlags owner;
    public AudioSession session;
    public OpusCodec codec;
    public AudioQueue decodeQueue;
    public AudioQueue playQueue;
    public AudioTrack track = null;
    /** Sequence number of the last decoded packet, -1 before one. */
    public int lastSequence = -1;
    /** Room for 120 ms of 48 kHz stereo. */
    private final byte[] pcm = new byte[5760 * 2 * 2];

    /** preset is one of OpusCodec's init values (-109, -1010, -1012, -1013, else 16 kHz). */
    public AudioOutput(AppFlags owner, AudioSession session, int preset) {
        this.owner = owner;
        this.session = session;
        this.codec = new OpusCodec();
        this.codec.init(owner, false, preset);
        this.decodeQueue = new AudioQueue(this, null, 0);
        this.playQueue = new AudioQueue(this, null, 1);
    }

    public void start() {
        decodeQueue.start();
        playQueue.start();
    }

    public void stop() {
        decodeQueue.shutdown();
        playQueue.shutdown();
        try {
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
        } catch (Throwable th) {
            // Track errors are only logged, so the codec is still released.
            owner.logError(3, "AudioOutput stop", th);
        }
        codec.release();
    }

    public void log(int level, String text) {
        owner.log(level, text + " [output state: " + Integer.toString(session != null ? session.state : -1) + "]", false);
    }

    /**
     * Decodes one packet and queues its PCM for playback. When exactly one packet was lost before
     * this one, its frame is first recovered from this packet's FEC data. A packet without data
     * asks the decoder to conceal one frame of the last length. Returns whether PCM was queued.
     */
    public boolean decodePacket(byte[] data, int length, int sequence, long timestamp, boolean marker, int kind, int codecId) {
        int fec = 0;
        int room = pcm.length;
        if (data == null || length < 1) {
            // Concealment asks for as many bytes as the last decode produced, so nothing can be
            // concealed before the first real frame.
            room = codec.lastDecodedLength;
            if (room < 1) {
                return false;
            }
        } else {
            // The difference is taken mod 65536, so it holds across the wrap: last 65535 and now 1
            // gives 2, meaning one packet is missing. A difference of 1, or of 3 or more, decodes
            // without FEC.
            if (lastSequence >= 0 && ((sequence - lastSequence) & 0xFFFF) == 2) {
                fec = 1;
            }
            // Only real packets move lastSequence, so concealed frames do not hide a later gap.
            lastSequence = sequence;
        }
        int decoded = codec.decode(data, length, pcm, room, fec);
        if (decoded < 1) {
            return false;
        }
        return playQueue.addPacket(new AudioPacket(Arrays.copyOf(pcm, decoded), decoded, sequence, timestamp, marker, kind, codecId));
    }

    /** Writes PCM to the AudioTrack, which is made and started on the first packet. */
    public void playPacket(byte[] data, int length, int kind) {
        if (data == null || length < 1) {
            return;
        }
        if (track == null) {
            int rate = codec.sampleRate;
            int mask = codec.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int minSize = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
            // at least 80 ms of audio
            int size = Math.max(minSize, rate / 50 * 2 * codec.channels * 4);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(mask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(size)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();
        }
        int written = track.write(data, 0, length);
        // A short write or a negative AudioTrack error code is logged; checking logLevel first
        // avoids building the text needlessly.
        if (written < length && owner.logLevel >= 5) {
            log(5, "WARNING, audio track wrote " + Integer.toString(written) + " of " + Integer.toString(length) + " kind " + Integer.toString(kind));
        }
    }
}
