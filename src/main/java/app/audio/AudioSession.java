/*
 * Per-call link between the capture and playback sides; AltAudioOutput registers itself in output
 * when it is constructed.
 */
package app.audio;

/**
 * One media session shared by its playback and capture sides: the call state the audio queues
 * look at (11 to 14 while the media runs), the capture output and the peer the encoded audio is
 * sent to.
 */
public final class AudioSession {
    /**
     * Volatile, so queue threads see updates without locking.
     */
    public volatile int state = 0;
    public AltAudioOutput output = null;
    public String peerHost;
    public int peerPort;

    public AudioSession(String peerHost, int peerPort) {
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }
}
