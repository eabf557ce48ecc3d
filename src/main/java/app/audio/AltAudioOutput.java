/*
 * Turns captured PCM into Opus datagrams through three AudioQueue stages. preprocessPacket slices
 * PCM chunks of any size into fixed frames, encodePacket encodes and numbers each frame, and
 * sendPacket delivers the result over UDP. The constructor links itself into the session and
 * builds the codec first, because frameBytes is taken from the codec's rate and channels. start
 * must run before data flows. stop clears running, shuts the queues, closes the socket and
 * releases the codec.
 */
package app.audio;

import app.opus.OpusCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Capture side of a session: PCM goes into the RecPreprocess queue, preprocessPacket cuts it into
 * 20 ms frames for the RecEncode queue, encodePacket makes Opus packets for the RecSend queue, and
 * sendPacket sends each as a UDP datagram to the session's peer.
 */
public final class AltAudioOutput {
    public AppFlags owner;
    public AudioSession session;
    public volatile boolean running = false;
    public OpusCodec codec;
    public AudioQueue preprocessQueue;
    public AudioQueue encodeQueue;
    public AudioQueue sendQueue;
    public DatagramSocket socket = null;
    /** Bytes of one 20 ms PCM frame. */
    public int frameBytes;
    /**
     * RTP-style packet number, kept to 16 bits by encodePacket.
     */
    public int sequence = 0;
    /**
     * Holds a partial frame between preprocessPacket calls; frameFill counts how many of its bytes
     * are filled.
     */
    private byte[] frame;
    private int frameFill = 0;
    /**
     * Encoder output scratch, reused on every call; each queued packet gets its own trimmed copy.
     */
    private final byte[] packet = new byte[1500];

    /** preset is one of OpusCodec's init values (-109, -1010, -1012, -1013, else 16 kHz). */
    public AltAudioOutput(AppFlags owner, AudioSession session, int preset) {
        this.owner = owner;
        this.session = session;
        session.output = this;
        this.codec = new OpusCodec();
        this.codec.init(owner, true, preset);
        // 2 bytes per 16-bit sample: 16000 Hz mono gives 320 samples, so 640 bytes per frame.
        this.frameBytes = codec.sampleRate / 50 * 2 * codec.channels;
        this.frame = new byte[frameBytes];
        this.preprocessQueue = new AudioQueue(null, this, 2);
        this.encodeQueue = new AudioQueue(null, this, 3);
        this.sendQueue = new AudioQueue(null, this, 4);
    }

    public void start() {
        running = true;
        preprocessQueue.start();
        encodeQueue.start();
        sendQueue.start();
    }

    public void stop() {
        running = false;
        preprocessQueue.shutdown();
        encodeQueue.shutdown();
        sendQueue.shutdown();
        if (socket != null) {
            socket.close();
            socket = null;
        }
        codec.release();
    }

    public void log(int level, String text) {
        owner.log(level, text + " [capture state: " + Integer.toString(session != null ? session.state : -1) + "]", false);
    }

    /** Collects PCM and queues every full 20 ms frame for encoding; returns the frames queued. */
    public int preprocessPacket(byte[] data, int length) {
        int queued = 0;
        int pos = 0;
        while (pos < length) {
            // Example with frameBytes 640 and frameFill 0: a 1000-byte chunk queues one frame and
            // keeps 360 bytes; a following 500-byte chunk completes that frame with 280 bytes and
            // keeps 220.
            int n = Math.min(length - pos, frameBytes - frameFill);
            System.arraycopy(data, pos, frame, frameFill, n);
            frameFill += n;
            pos += n;
            if (frameFill == frameBytes) {
                // Copied because frame is refilled right after.
                encodeQueue.addPacket(new AudioPacket(Arrays.copyOf(frame, frameBytes), frameBytes, 0, 0L, false, 0, 0));
                frameFill = 0;
                queued++;
            }
        }
        return queued;
    }

    /** Encodes one PCM frame and queues the Opus packet for sending; returns its length. */
    public int encodePacket(byte[] data, int length) {
        int n = codec.encode(data, length, packet);
        if (n > 0) {
            // The timestamp is sequence times samples per frame, so at 16 kHz packet 3 gets 960;
            // it restarts at 0 together with the sequence after 65535.
            sendQueue.addPacket(new AudioPacket(Arrays.copyOf(packet, n), n, sequence, (long) sequence * (codec.sampleRate / 50), false, 0, 0));
            sequence = (sequence + 1) & 0xFFFF;
        }
        return n;
    }

    /** Sends one packet to the session's peer; false when it could not be sent. */
    public boolean sendPacket(byte[] data, int length) {
        try {
            if (socket == null) {
                // The socket is made on the first send, and the peer host is resolved again on
                // every call.
                socket = new DatagramSocket();
            }
            socket.send(new DatagramPacket(data, length, InetAddress.getByName(session.peerHost), session.peerPort));
            return true;
        } catch (Throwable th) {
            // Any failure, including name lookup, is logged and returned as false rather than
            // thrown into the calling queue thread.
            owner.logError(3, "AltAudioOutput sendPacket", th);
            return false;
        }
    }
}
