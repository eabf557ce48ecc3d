/*
 * Robolectric tests that drive the audio engine from outside. InternetCheckThread and AppFlags
 * probe a local server socket. AudioOutput decodes Opus packets into the shadow AudioTrack,
 * AltAudioOutput encodes PCM and sends datagrams to a local peer, and AudioQueue applies its drop,
 * clear and overflow rules. A shadow listener copies every AudioTrack write into played, so
 * playback is compared as one byte stream. setUp puts the emulated network on Wi-Fi before each
 * test, and tearDown removes the listener so it does not carry into other tests.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welravel.blacktievoipapp.AppTestBase;
import com.welravel.blacktievoipapp.Call;
import com.welravel.blacktievoipapp.NativeCall;
import com.welravel.blacktievoipapp.PhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.opus.OpusCodec;
import app.opus.OpusCodecTest;

/** The internet check, and the audio queues with their playback and capture stages. */
public class AudioEngineTest extends AppTestBase {

    /**
     * Collects the bytes of every shadow AudioTrack write. Access is synchronized because writes
     * come from the engine's threads while the test thread reads.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    /**
     * Sequence numbers handed out by add. They keep increasing across all queues in one test, so
     * every packet is distinct and the overflow test can tell which ones were dropped.
     */
    private int sequence = 0;

    @Before
    public void setUp() {
        // Every test starts with a connected Wi-Fi network, so AppFlags sees a network unless a
        // test removes it.
        OpusCodecTest.network(ConnectivityManager.TYPE_WIFI, 0);
        setting("devicespeed", "1000");
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /**
     * Polls every 50 ms for at most 20 seconds and returns either way. Callers follow with an
     * assertion, so a timeout shows up as a failed comparison rather than a hang.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    /**
     * A copy taken under the same lock the listener writes with.
     */
    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private static InetAddress localhost() throws Exception {
        return InetAddress.getByName("127.0.0.1");
    }

    /**
     * Asserts that init succeeds, so a codec that fails to start fails here rather than later in a
     * byte comparison.
     */
    private static OpusCodec codec(boolean encoder) {
        OpusCodec codec = new OpusCodec();
        assertTrue(codec.init(AppFlags.getInstance(), encoder, 0));
        return codec;
    }

    /**
     * Encodes the 640 PCM bytes of the given frame and trims the 1500-byte buffer to the length
     * encode returns. 640 bytes is one 20 ms frame, as the 960-byte 30 ms chunk in the capture
     * test shows. Example: frame 1 covers bytes 640 to 1279.
     */
    private static byte[] encode(OpusCodec encoder, byte[] pcm, int frame) {
        byte[] out = new byte[1500];
        return Arrays.copyOf(out, encoder.encode(Arrays.copyOfRange(pcm, frame * 640, frame * 640 + 640), 640, out));
    }

    /**
     * Wraps data in an AudioPacket with the next sequence number; the other constructor arguments
     * are always 0, false, 0 and 0.
     */
    private void add(AudioQueue queue, byte[] data) {
        queue.addPacket(new AudioPacket(data, data.length, sequence++, 0L, false, 0, 0));
    }

    /**
     * Checks that the service's check thread reaches the configured host, that NativeCall then
     * hands the number to Call, and that destroying the service ends the thread.
     */
    @Test
    public void phoneServiceChecksTheInternetForNativeCallRouting() throws Exception {
        // A listening socket on a free local port is the host the check connects to.
        try (ServerSocket server = new ServerSocket(0, 5, localhost())) {
            setting("inetcheckhost", "127.0.0.1");
            setting("inetcheckport", Integer.toString(server.getLocalPort()));
            setting("username", "100");
            setting("password", "secret");
            // VoIP only with quality 2; NativeCall routes at once
            setting("usevoip", "2");
            setting("dialerintegration", "2");
            ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class).create();
            InternetCheckThread check = service.get().internetCheck;
            // Quality is -1 before the first check finishes; reaching the local server raises it
            // to 2.
            assertEquals(-1, PhoneService.getNetworkQuality());
            waitFor(() -> PhoneService.getNetworkQuality() == 2);
            assertEquals(2, PhoneService.getNetworkQuality());
            assertEquals("inetcheck", check.getName());

            NativeCall nativeCall = Robolectric.buildActivity(NativeCall.class,
                    new Intent(RuntimeEnvironment.getApplication(), NativeCall.class).putExtra("callednumber", "5551234")).setup().get();
            Intent call = Shadows.shadowOf(nativeCall).getNextStartedActivity();
            assertEquals(Call.class.getName(), call.getComponent().getClassName());
            assertEquals("5551234", call.getStringExtra("number"));

            // Destroying the service must stop the check thread; join waits up to 5 seconds before
            // isAlive is asserted false.
            service.destroy();
            check.join(5000);
            assertFalse(check.isAlive());
        }
    }

    /**
     * Walks probeInternet and checkInternet through a reachable host, a closed host, no network
     * and a restored network.
     */
    @Test
    public void probeAndCheckFollowTheHostAndTheNetwork() throws Exception {
        AppFlags flags = AppFlags.getInstance();
        int port;
        try (ServerSocket server = new ServerSocket(0, 5, localhost())) {
            port = server.getLocalPort();
            // no host: network but no answer
            assertEquals(1, flags.probeInternet(true, false));
            setting("inetcheckhost", "127.0.0.1");
            setting("inetcheckport", Integer.toString(port));
            // With a reachable host and port the probe returns 2, and checkInternet(false) and
            // getNetworkType agree with it.
            assertEquals(2, flags.probeInternet(true, false));
            assertTrue(flags.checkInternet(false));
            assertEquals(3, flags.getNetworkType());
        }
        // The try block has closed the server, so the same host no longer answers and the probe
        // falls to 1. checkInternet(false) now fails while checkInternet(true) still succeeds.
        assertEquals(1, flags.probeInternet(true, true));
        assertFalse(flags.checkInternet(false));
        assertTrue(flags.checkInternet(true));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isConnected is false, the type is -1 and the probe returns 0.
        // checkInternet fails even with true, and it leaves networkChangeState at 1 with a recheck
        // pending.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(flags.isConnected());
        assertEquals(-1, flags.getNetworkType());
        assertEquals(0, flags.probeInternet(true, false));
        assertFalse(flags.checkInternet(true));
        assertEquals(1, flags.networkChangeState);
        assertTrue(flags.needsRecheck());
        // Restoring Wi-Fi lets checkInternet(true) succeed and moves networkChangeState on to 2.
        OpusCodecTest.network(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(flags.checkInternet(true));
        assertEquals(2, flags.networkChangeState);
    }

    @Test
    public void playbackDecodesPacketsInOrderIntoTheAudioTrack() throws Exception {
        OpusCodec encoder = codec(true);
        byte[] pcm = OpusCodecTest.tone(16000, 4);
        byte[][] packets = new byte[4][];
        for (int i = 0; i < 4; i++) {
            packets[i] = encode(encoder, pcm, i);
        }
        // packet 2 is lost: packet 3 also recovers its frame
        OpusCodec reference = codec(false);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        byte[] buffer = new byte[11520];
        // One entry per packet: 0 decodes normally, -1 skips the lost packet 2, and 1 decodes
        // packet 3 in recovery mode. The size assertion below holds only if that single call
        // returns two frames, 1280 bytes.
        int[] fec = {0, 0, -1, 1};
        for (int i = 0; i < 4; i++) {
            if (fec[i] >= 0) {
                expected.write(buffer, 0, reference.decode(packets[i], packets[i].length, buffer, buffer.length, fec[i]));
            }
        }
        assertEquals(4 * 640, expected.size());

        // The session address only names a peer; this test looks only at what reaches the
        // AudioTrack.
        AudioOutput output = new AudioOutput(AppFlags.getInstance(), new AudioSession("127.0.0.1", 9), 0);
        output.start();
        // Packets 0, 1 and 3 go in with their own sequence numbers and timestamps i * 320, leaving
        // a gap at 2. The engine must fill it exactly as the reference decoder did for the byte
        // arrays to match.
        for (int i : new int[]{0, 1, 3}) {
            output.decodeQueue.addPacket(new AudioPacket(packets[i], packets[i].length, i, i * 320L, false, 0, 0));
        }
        waitFor(() -> played().length >= expected.size());
        output.stop();
        assertArrayEquals(expected.toByteArray(), played());
    }

    @Test
    public void captureEncodesFramesAndSendsThemToThePeer() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, localhost())) {
            // The receive timeout makes a missing datagram fail the test instead of blocking
            // forever.
            peer.setSoTimeout(20000);
            AltAudioOutput capture = new AltAudioOutput(AppFlags.getInstance(), new AudioSession("127.0.0.1", peer.getLocalPort()), 0);
            capture.start();
            byte[] pcm = OpusCodecTest.tone(16000, 2);
            // 30 ms, then 10 ms: two 20 ms frames
            add(capture.preprocessQueue, Arrays.copyOfRange(pcm, 0, 960));
            add(capture.preprocessQueue, Arrays.copyOfRange(pcm, 960, 1280));
            // A fresh encoder run over the same PCM must give byte-identical packets. So capture
            // has to regroup the 960- and 320-byte chunks into two 640-byte frames in order and
            // send each encoded payload unchanged.
            OpusCodec reference = codec(true);
            for (int i = 0; i < 2; i++) {
                DatagramPacket datagram = new DatagramPacket(new byte[1500], 1500);
                peer.receive(datagram);
                assertArrayEquals(encode(reference, pcm, i), Arrays.copyOf(datagram.getData(), datagram.getLength()));
            }
            capture.stop();
        }
    }

    /**
     * Checks that dropOne, clearAll and dropKeep leave exactly the count they report, and that
     * playback shows which packets remained.
     */
    @Test
    public void dropAndClearRequestsRemoveWhatTheyReport() throws Exception {
        AudioOutput output = new AudioOutput(AppFlags.getInstance(), new AudioSession("127.0.0.1", 9), 0);
        AudioQueue dropping = new AudioQueue(output, null, 1);
        // Packet i holds two bytes of value i, so the played bytes show which packets survived.
        for (int i = 1; i <= 6; i++) {
            add(dropping, new byte[]{(byte) i, (byte) i});
        }
        // the taken packet, the next head, and the middle one of the four left
        dropping.dropOne(0);
        // Three of six remain, and playback shows 3, 4 and 6. So the dropped ones were 1, 2 and 5:
        // the head, the new head, then the middle of 3, 4, 5 and 6.
        assertEquals(3, dropping.packetCount());
        dropping.start();
        waitFor(() -> played().length >= 6);
        assertArrayEquals(new byte[]{3, 3, 4, 4, 6, 6}, played());

        AudioQueue clearing = new AudioQueue(output, null, 1);
        add(clearing, new byte[]{7, 7});
        add(clearing, new byte[]{8, 8});
        // Clearing before start means 7 and 8 never reach the AudioTrack.
        clearing.clearAll(0);
        assertEquals(0, clearing.packetCount());
        clearing.start();
        // Waits until the running queue has taken everything before adding 9, so 9 is the only new
        // pair of bytes played.
        waitFor(() -> clearing.packets.isEmpty());
        add(clearing, new byte[]{9, 9});
        waitFor(() -> played().length >= 8);
        dropping.shutdown();
        clearing.shutdown();
        assertArrayEquals(new byte[]{3, 3, 4, 4, 6, 6, 9, 9}, played());

        AudioQueue keeping = new AudioQueue(output, null, 1);
        for (int i = 0; i < 8; i++) {
            add(keeping, new byte[2]);
        }
        // Trims eight packets to five on a queue that was never started.
        keeping.dropKeep(5);
        assertEquals(5, keeping.packetCount());
    }

    /**
     * Checks how many packets a full queue drops: four head packets while the session state is
     * below 12, and growing shares once it is 12.
     */
    @Test
    public void overflowDropsFollowTheSessionState() {
        // Thirty-two adds with one drop of four leave 28; the head sequence 4 shows that 0 to 3
        // were the ones dropped.
        setting("maxqueuesize", "30");
        AudioSession session = new AudioSession("127.0.0.1", 9);
        AudioOutput output = new AudioOutput(AppFlags.getInstance(), session, 0);
        // with a session below state 12 only the 4 head packets go
        for (int i = 0; i < 32; i++) {
            add(output.playQueue, new byte[2]);
        }
        assertEquals(28, output.playQueue.packetCount());
        assertEquals(4, ((AudioPacket) output.playQueue.packets.get(0)).sequence);
        // The capture side's encodeQueue follows the same four-packet rule for its own new
        // session.
        AltAudioOutput capture = new AltAudioOutput(AppFlags.getInstance(), new AudioSession("127.0.0.1", 9), 0);
        for (int i = 0; i < 32; i++) {
            add(capture.encodeQueue, new byte[2]);
        }
        assertEquals(28, capture.encodeQueue.packetCount());

        // a running session: a third of 31, then half, then two thirds
        session.state = 12;
        // The new queue belongs to output, whose session now has state 12. Each round fills to 32
        // and one drop fires: 32 - 10 = 22, then 22 + 10 - 15 = 17, then 17 + 15 - 20 = 12.
        AudioQueue queue = new AudioQueue(output, null, 1);
        int[] adds = {32, 10, 15};
        int[] left = {22, 17, 12};
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < adds[round]; i++) {
                add(queue, new byte[2]);
            }
            assertEquals(left[round], queue.packetCount());
        }
    }
}
