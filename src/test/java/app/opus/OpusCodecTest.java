/*
 * Checks that OpusCodec turns a preset number, user settings, network type and AppFlags into
 * encoder parameters, then round-trips a 440 Hz tone through encode and decode. A further test
 * confirms that misuse returns 0 and logs an error. OpusRepacketizer is then tested on packets
 * from real encodes. Every test starts on Wi-Fi with devicespeed 1000, and all codecs read the one
 * shared AppFlags instance. A test that changes a flag resets it before building the next codec,
 * so later codecs see only the preset. A codec must pass init before encode or decode does any
 * work.
 */
package app.opus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.welravel.blacktievoipapp.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import app.audio.AppFlags;
import app.gui.AppLog;

/** OpusCodec presets, overrides, round trip and misuse, and the repacketizer on real packets. */
public class OpusCodecTest extends AppTestBase {

    /**
     * Runs before every test, so each one starts from the same network type and device speed that
     * the preset expectations assume.
     */
    @Before
    public void onWifi() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        // complexity 3
        setting("devicespeed", "1000");
    }

    /** Makes the connectivity service report one connected network. */
    public static void network(int type, int subtype) {
        // The shadow reports this network as connected and available, which is what the codec's
        // network-based trimming reads.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED));
    }

    /** frames * 20 ms of a 440 Hz tone as 16-bit little-endian PCM. */
    public static byte[] tone(int rate, int frames) {
        // Samples per 20 ms is rate / 50, so 16000 Hz with 2 frames gives 320 * 2 = 640 samples.
        // Every rate used here divides evenly by 50.
        int n = rate / 50 * frames;
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // An amplitude of 8000 stays well inside the 16-bit range, so the cast never wraps.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            // The low byte is written first and the high byte second, which makes the samples
            // little-endian.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /**
     * init returns false on failure, so a preset that cannot be set up fails the test here rather
     * than at a later encode.
     */
    private static OpusCodec codec(boolean encoder, int preset) {
        OpusCodec codec = new OpusCodec();
        assertTrue(codec.init(AppFlags.getInstance(), encoder, preset));
        return codec;
    }

    /** Encodes 20 ms frames one after another; returns the packets. */
    private static byte[][] packets(OpusCodec encoder, int count) {
        byte[] pcm = tone(encoder.sampleRate, count);
        // The frame size in bytes is 2 bytes per sample times rate / 50; at 16000 Hz that is 640
        // bytes, and it is used both as the slice step and as the length passed to encode.
        int frame = encoder.sampleRate / 50 * 2;
        byte[][] packets = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte[] out = new byte[1500];
            int n = encoder.encode(Arrays.copyOfRange(pcm, i * frame, (i + 1) * frame), frame, out);
            // A result of two bytes or fewer fails the test, so every returned packet must be
            // longer than two bytes.
            assertTrue(n > 2);
            packets[i] = Arrays.copyOf(out, n);
        }
        return packets;
    }

    private static byte[] decode(OpusCodec decoder, byte[] packet, int length) {
        // 11520 bytes hold 5760 16-bit samples, which is 120 ms at 48 kHz and so room for any
        // frame decoded here.
        byte[] out = new byte[11520];
        // decode returns the number of bytes written, and the buffer is trimmed to that length so
        // that results can be compared with assertArrayEquals.
        return Arrays.copyOf(out, decoder.decode(packet, length, out, out.length, 0));
    }

    private static String lastLog() {
        List<String> lines = AppLog.getInstance().getLogLines();
        // Each misuse check reads only the newest log line, so the line must come from the call
        // just made.
        return lines.get(lines.size() - 1);
    }

    @Test
    public void eachPresetEncodes20msThatDecodesToTheSameLength() {
        // preset, sample rate, kbit/s, bandwidth code, highest internal rate
        int[][] presets = {{-109, 8000, 12, 3, 8000}, {-1010, 8000, 16, 4, 12000}, {-1012, 24000, 24, 6, 16000},
                {-1013, 48000, 32, 7, 16000}, {0, 16000, 20, 5, 16000}};
        // The expected decoded size is one 20 ms frame at the preset rate: 24000 / 50 * 2 = 960
        // bytes for preset -1012.
        for (int[] p : presets) {
            OpusCodec encoder = codec(true, p[0]);
            assertEquals(p[1], encoder.sampleRate);
            assertEquals(p[3], encoder.encoder.bandwidth);
            assertEquals(p[4], encoder.encoder.settings.maxInternalRate);
            byte[] packet = packets(encoder, 1)[0];
            // the values reached Concentus
            assertEquals(p[2] * 1000, encoder.encoder.codec.getBitrate());
            // Complexity 3 follows from devicespeed 1000 set in onWifi. On Wi-Fi the expected loss
            // stays at 1 percent.
            assertEquals(3, encoder.encoder.codec.getComplexity());
            assertEquals(1, encoder.encoder.codec.getPacketLossPercent());
            assertTrue(encoder.encoder.codec.getUseVBR());
            OpusCodec decoder = codec(false, p[0]);
            assertEquals(p[1] / 50 * 2, decode(decoder, packet, packet.length).length);
            // lastDecodedLength must match what decode returned.
            assertEquals(p[1] / 50 * 2, decoder.lastDecodedLength);
        }
    }

    @Test
    public void settingsOverrideThePreset() {
        // Each setting replaces what preset -109 alone would give, which is 8000 Hz and 12 kbit/s.
        // opus_bitrate is in kbit/s, so 40 becomes 40000 bit/s in Concentus.
        setting("opus_samplerate", "48000");
        setting("opus_bitrate", "40");
        setting("opus_complexity", "7");
        setting("opus_expectedloss", "10");
        setting("opus_fec", "1");
        setting("opus_dtx", "1");
        setting("opus_vbr", "0");
        OpusCodec encoder = codec(true, -109);
        // One packet is encoded before Concentus is queried, as in the preset test.
        packets(encoder, 1);
        io.github.jaredmdobson.concentus.OpusEncoder concentus = encoder.encoder.codec;
        assertEquals(48000, concentus.getSampleRate());
        assertEquals(40000, concentus.getBitrate());
        assertEquals(7, concentus.getComplexity());
        assertEquals(10, concentus.getPacketLossPercent());
        assertTrue(concentus.getUseInbandFEC());
        assertTrue(concentus.getUseDTX());
        assertFalse(concentus.getUseVBR());
    }

    @Test
    public void networkSpeedAndFlagsAdjustTheEncoder() {
        setting("devicespeed", "400");
        // Device speed 400 drops the complexity to 0, from 3 at speed 1000.
        assertEquals(0, codec(true, 0).complexity);
        AppFlags flags = AppFlags.getInstance();
        // 2G trims 20 kbit/s by 8 and 12 by 5, 3G by 4 and 2; both raise the expected loss
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Worked out: preset 0 gives 20 - 8 = 12 and preset -109 gives 12 - 5 = 7. The expected
        // loss goes from 1 on Wi-Fi to 3 on EDGE and 2 on UMTS.
        assertEquals(12, codec(true, 0).bitrateKbps);
        assertEquals(7, codec(true, -109).bitrateKbps);
        assertEquals(3, codec(true, 0).expectedLoss);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(16, codec(true, 0).bitrateKbps);
        assertEquals(10, codec(true, -109).bitrateKbps);
        assertEquals(2, codec(true, 0).expectedLoss);
        // Switching back to Wi-Fi stops the bitrate checks below from being trimmed.
        network(ConnectivityManager.TYPE_WIFI, 0);
        // bit/s above the preset raise it, the remainder dropped
        flags.requestedBitrate = 24500;
        // 24500 bit/s becomes 24 kbit/s, which is above preset -109's 12 and so replaces it.
        assertEquals(24, codec(true, -109).bitrateKbps);
        flags.requestedBitrate = 0;
        flags.opusLowQuality = 2;
        OpusCodec low = codec(true, -1013);
        // opusLowQuality 2 takes preset -1013 from bandwidth code 7 down to 2, while the highest
        // internal rate stays 16000.
        assertEquals(2, low.encoder.bandwidth);
        assertEquals(16000, low.encoder.settings.maxInternalRate);
        assertEquals(-1000, low.encoder.bitrate);
        flags.opusLowQuality = 0;
        flags.silenceDetection = 1;
        // silenceDetection 1 is enough on its own to turn on DTX in the encoder settings.
        assertEquals(1, codec(true, 0).encoder.settings.useDtx);
    }

    @Test
    public void misuseReturnsZeroAndLogs() {
        OpusCodec encoder = codec(true, 0);
        byte[] pcm = tone(16000, 1);
        // The valid packet comes from a second encoder, so misuse of the first one is tested with
        // real input.
        byte[] packet = packets(codec(true, 0), 1)[0];
        byte[] out = new byte[1500];
        // An encoder given a packet to decode is treated as an uninitialized codec. It returns 0
        // and the log text is matched exactly as written.
        assertEquals(0, encoder.decode(packet, packet.length, out, out.length, 0));
        assertTrue(lastLog().endsWith("ERROR,opus using unitialized codec on decode"));
        assertEquals(0, encoder.encode(null, pcm.length, out));
        assertTrue(lastLog().endsWith("ERROR,opus using encoder with no in buffer"));
        assertEquals(0, encoder.encode(pcm, pcm.length, null));
        assertTrue(lastLog().endsWith("ERROR,opus using encoder with no out buffer"));
        OpusCodec decoder = codec(false, 0);
        assertEquals(0, decoder.encode(pcm, pcm.length, out));
        assertTrue(lastLog().endsWith("ERROR,opus using unitialized codec  on encode"));
        assertEquals(0, decoder.decode(packet, packet.length, null, 0, 0));
        assertTrue(lastLog().endsWith("ERROR,opus using decoder with no out buffer"));
        // After release, the decoder refuses to decode just as a codec that was never initialized
        // does.
        decoder.release();
        assertEquals(0, decoder.decode(packet, packet.length, out, out.length, 0));
        assertTrue(lastLog().endsWith("ERROR,opus using unitialized codec on decode"));
        // 11 is outside the Opus complexity range of 0 to 10, so init fails. The codec then stays
        // unusable, and encode returns 0.
        AppFlags.getInstance().opusComplexity = 11;
        OpusCodec bad = new OpusCodec();
        assertFalse(bad.init(AppFlags.getInstance(), true, 0));
        assertTrue(lastLog().contains("opusinitN"));
        assertEquals(0, bad.encode(pcm, pcm.length, out));
        assertTrue(lastLog().endsWith("ERROR,opus using unitialized codec  on encode"));
    }

    @Test
    public void padPacketGrowsAPacketThatDecodesTheSame() {
        // The second packet of the stream is used, so the encoder has already produced one frame
        // before it.
        byte[] packet = packets(codec(true, 0), 2)[1];
        int n = packet.length;
        byte[] padded = Arrays.copyOf(packet, n + 300);
        // A return of 0 means the packet was grown in place from n to n + 300 bytes, using the
        // zeroed tail added by copyOf.
        assertEquals(0, OpusRepacketizer.padPacket(padded, 0, n, n + 300));
        // code 3 with the padding flag
        assertEquals(3, padded[0] & 3);
        assertEquals(0x40, padded[1] & 0x40);
        // Two new decoders start from the same state, so the padded and original packets must
        // decode to identical PCM.
        assertArrayEquals(decode(codec(false, 0), packet, n), decode(codec(false, 0), padded, padded.length));
        // A target length shorter than the current length is rejected with -1.
        assertEquals(-1, OpusRepacketizer.padPacket(padded, 0, n, n - 1));
    }

    @Test
    public void appendPacketTakesOnlyMatchingFramesUpTo120ms() {
        // Seven 20 ms frames make 140 ms, one frame more than the repacketizer accepts.
        byte[][] wide = packets(codec(true, 0), 7);
        byte[] narrow = packets(codec(true, -109), 1)[0];
        // The top six TOC bits differ between the two presets, and the repacketizer rejects the
        // narrow packet with -4 after the wide one was taken.
        assertEquals(8, narrow[0] & 0xFC);
        assertEquals(0x48, wide[0][0] & 0xFC);
        OpusRepacketizer rp = new OpusRepacketizer();
        assertEquals(0, rp.appendPacket(wide[0], 0, wide[0].length));
        assertEquals(-4, rp.appendPacket(narrow, 0, narrow.length));
        // Together with wide[0] this loop appends six frames, which is 120 ms.
        for (int i = 1; i < 6; i++) {
            assertEquals(0, rp.appendPacket(wide[i], 0, wide[i].length));
        }
        // a seventh 20 ms frame is over 960 samples at 8 kHz
        assertEquals(-4, rp.appendPacket(wide[6], 0, wide[6].length));
        // Only the six accepted frames are held.
        assertEquals(6, rp.frameCount);
    }

    @Test
    public void emitPacketMergesTwoPacketsIntoOne() {
        // p[1] and p[2] are merged, while p[0] only primes the encoder.
        byte[][] p = packets(codec(true, 0), 3);
        OpusRepacketizer rp = new OpusRepacketizer();
        rp.appendPacket(p[1], 0, p[1].length);
        rp.appendPacket(p[2], 0, p[2].length);
        byte[] merged = new byte[1500];
        // 2 covers both appended frames. The return value is the merged packet's length.
        int len = rp.emitPacket(2, merged, 0, merged.length, 0);
        assertTrue(len > 0);
        OpusCodec separate = codec(false, 0);
        // One decoder decodes both packets in order, so its state carries over the way a fresh
        // decoder's does through the merged packet.
        byte[] first = decode(separate, p[1], p[1].length);
        byte[] second = decode(separate, p[2], p[2].length);
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        assertArrayEquals(both, decode(codec(false, 0), merged, len));
        // Asking for 3 frames when only 2 are held returns -1.
        assertEquals(-1, rp.emitPacket(3, merged, 0, merged.length, 0));
        // An output buffer one byte smaller than the merged packet returns -2.
        assertEquals(-2, rp.emitPacket(2, merged, 0, len - 1, 0));
    }
}
