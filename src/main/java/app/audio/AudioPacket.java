/*
 * Plain mutable holder passed between audio queue stages. The constructors only assign fields; the
 * no-argument one leaves data null and every number at 0.
 */
package app.audio;

/**
 * One packet handed between AudioQueue stages: encoded audio or PCM with its RTP-style header
 * values. kind 98222 with no data is the marker that only wakes a queue.
 */
public final class AudioPacket {
    /**
     * Stored as given, not copied; the producing stages here always pass a fresh copy.
     */
    public byte[] data = null;
    public int length = 0;
    public int sequence = 0;
    public long timestamp = 0L;
    public boolean marker = false;
    public int kind = 0;
    public int codec = 0;

    public AudioPacket() {
    }

    /**
     * kind and codec are carried through unchanged; the stages shown only pass them on or log
     * them.
     */
    public AudioPacket(byte[] data, int length, int sequence, long timestamp, boolean marker, int kind, int codec) {
        this.data = data;
        this.length = length;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.marker = marker;
        this.kind = kind;
        this.codec = codec;
    }

    /** A short text for the log. */
    public String describe() {
        return "packet len: " + Integer.toString(length) + " seq: " + Integer.toString(sequence) + " ts: " + Long.toString(timestamp)
                + " marker: " + AppFlags.boolToStr(marker) + " kind: " + Integer.toString(kind) + " codec: " + Integer.toString(codec);
    }
}
