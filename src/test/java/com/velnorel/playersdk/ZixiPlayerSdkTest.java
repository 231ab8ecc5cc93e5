/*
 * Exercises the player SDK under Robolectric against a StreamSource listening on a local port,
 * with HostMedia's decoders registered first. Each test gets a fresh player from setUp that
 * delivers its events on the main looper, where Recorder turns each callback into a string in
 * events. Tests wait for those strings with await, which idles the looper. tearDown disconnects
 * and waits for the connection to drop before stopping the source. The tests cover playback with
 * timestamps and statistics, audio rate adjustment, thread release, a refused connection then a
 * retry, automatic reconnection, and a video decoder that fails.
 */
package com.velnorel.playersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.stream.StreamSource;

/** The player SDK receiving the stand-in stream source through the stand-in native library. */
@RunWith(RobolectricTestRunner.class)
public class ZixiPlayerSdkTest {
    /**
     * Every player callback lands here as one string, in arrival order, so tests match with
     * contains or by counting prefixes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Not final: tests that restart the stream replace it with a new StreamSource on the same
     * port.
     */
    private StreamSource source = new StreamSource();
    private int port;
    private String url;
    private ZixiPlayer player;

    @Before
    public void setUp() throws IOException {
        // Decoders are registered before newPlayer in every setUp, so each test's player finds
        // them in the codec list.
        HostMedia.registerDecoders();
        // Port 0 lets the source pick a free port; the returned port is kept so a restarted source
        // can listen where url points.
        port = source.start(0);
        url = "zixi://127.0.0.1:" + port + "/oot";
        player = ZixiPlayerSdk.newPlayer(new Recorder(), new Handler(Looper.getMainLooper()));
        // Under HostMedia's SurfaceView shadow this holder gives a real Surface for the video
        // decoder to render to.
        player.setSurface(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
    }

    @After
    public void tearDown() throws Exception {
        player.disconnect();
        // Waits until the player reports it is no longer connected, so the source is stopped only
        // after the player has let go of it.
        await(() -> !player.connected());
        source.stop();
    }

    @Test
    public void playsTheStreamAndDisconnects() {
        player.connect(url, "username", "", null, 2000);
        await(() -> events.contains("playbackStarted"));
        assertTrue(events.contains("connected " + url));
        // Recorder writes audio as mime, channels and sample rate, and video as mime, width and
        // height: two 48000 Hz channels and a 64 by 64 picture.
        await(() -> events.contains("audio audio/mp4a-latm 2 48000"));
        assertTrue(events.contains("video video/avc 64 64"));

        await(() -> player.getCurrentPTS90Khz() > 0);
        long pts = player.getCurrentPTS90Khz();
        // The PTS must be at least 90000, one second on the 90 kHz clock, and at most one audio
        // frame past the last PTS sent. One frame is 1920 ticks, since 1024 samples / 48000 Hz ×
        // 90000 = 1920.
        assertTrue(pts + " within what was sent", pts >= 90000 && pts <= source.lastPts() + 1920);
        // the track has played whole audio frames of 1024 samples, 1920 ticks at 48 kHz
        assertEquals(pts + " on an audio frame's timestamp", 0, pts % 1920);

        // refreshed each second
        await(() -> player.getSessionInfo() != null && player.getSessionInfo().audioDecoderSession != null
                && player.getSessionInfo().audioDecoderSession.packetConsumed > 0);
        // Once audio packets are counted, the statistics must show network traffic and presented
        // video frames with no dropped packets.
        ZixiPlayerSessionStatistics info = player.getSessionInfo();
        assertTrue(info.networkBitrate > 0);
        assertTrue(info.videoDecoderSession.framesPresented > 0);
        assertEquals(0, info.droppedPackets);

        player.disconnect();
        await(() -> events.contains("disconnected"));
    }

    @Test
    public void theAudioTrackPlaysAtTheAdjustedRate() {
        // The listener grabs the AudioTrack the player writes to; the AtomicReference lets the
        // lambda set it and the waiting loop read it.
        AtomicReference<AudioTrack> track = new AtomicReference<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (audioTrack, data, format) -> track.set(audioTrack);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            player.connect(url, "username", "", null, 2000);
            // the rate follows the audio queue level, checked each second
            await(() -> {
                ZixiPlayerSessionStatistics info = player.getSessionInfo();
                // The wait ends only when the rate factor has moved away from 1 and the track's
                // speed equals it exactly, showing the factor was passed to the track.
                return info != null && info.audioDecoderSession != null && info.audioPlayrateFactor != 1f && track.get() != null
                        && track.get().getPlaybackParams().getSpeed() == info.audioPlayrateFactor;
            });
        } finally {
            // The listener is registered statically on ShadowAudioTrack, so it is removed in
            // finally; a failed wait cannot leave it attached for later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void releasingAStoppedPlayerEndsItsThread() {
        // A player that never connected must lose exactly one named player thread on release.
        long threads = playerThreads();
        player.release();
        assertEquals(threads - 1, playerThreads());
    }

    @Test
    public void aRefusedConnectionFailsAndARetryConnects() throws Exception {
        // With the source stopped the connection is refused, and the failure event carries the url
        // and the network error code.
        source.stop();
        player.connect(url, "username", "", null, 2000);
        await(() -> events.contains("failed " + url + " " + ZixiError.ZIXI_ERROR_NETWORK));

        // A new source on the same port, because url still names it.
        source = new StreamSource();
        source.start(port);
        player.disconnect(); // as the app retries: stop, then connect again
        player.connect(url, "username", "", null, 2000);
        await(() -> events.contains("connected " + url));
    }

    @Test
    public void theSourceGoingAwayReconnects() throws Exception {
        // With auto-reconnect on, losing the source should lead to reconnecting and then
        // reconnected with no second connect call.
        player.setAutoReconnect(true);
        player.connect(url, "username", "", null, 2000);
        await(() -> events.contains("playbackStarted"));

        source.stop();
        await(() -> events.contains("reconnecting"));
        source = new StreamSource();
        source.start(port);
        await(() -> events.contains("reconnected"));
        // the stream is back: its video info starts the decoder again
        await(() -> events.stream().filter(e -> e.startsWith("video ")).count() == 2);
    }

    @Test
    public void aVideoFormatTheHostRefusesLeavesTheAudioPlaying() {
        // Registers a codec under the video decoder's name after setUp has done so, making its
        // configure step throw for this test.
        ShadowMediaCodec.addDecoder(HostMedia.AVC_DECODER, new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("unsupported format");
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }
        }));
        player.connect(url, "username", "", null, 2000);
        // the video decoder fails to start and the player goes on with the audio
        await(() -> events.contains("audio audio/mp4a-latm 2 48000"));
    }

    private static long playerThreads() {
        // Counts live threads with exactly this name, taken from the JVM's full thread list.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ZixiPlayerThread")).count();
    }

    /** Runs the main looper, where the player's events arrive, until the condition holds. */
    private void await(BooleanSupplier condition) {
        // Ten seconds in all; on timeout the assertion message lists every event seen so far.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            // The condition is tested before each idle, so a condition that already holds returns
            // without running the looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption becomes an AssertionError, so await and the tests that use it need
                // no throws clause.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each callback becomes a fixed string format, such as "failed <url> <code>", which the tests
     * match exactly. The bitrate callback records only the current bitrate, not the list or the
     * selected index.
     */
    private class Recorder implements ZixiPlayerEvents {
        public void onConnecting() { events.add("connecting"); }
        public void onConnected(String url) { events.add("connected " + url); }
        public void onSourceConnected() { events.add("sourceConnected"); }
        public void onSourceDisconnected() { events.add("sourceDisconnected"); }
        public void onReconnecting() { events.add("reconnecting"); }
        public void onReconnected() { events.add("reconnected"); }
        public void onFailedToConnect(String url, int errorCode) { events.add("failed " + url + " " + errorCode); }
        public void onPlaybackStarted() { events.add("playbackStarted"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onStreamAspectRatioChanged(float aspectRatio) { events.add("aspect " + aspectRatio); }
        public void onStreamBitrateChanged(int bitrate, int[] bitrates, int selected) { events.add("bitrate " + bitrate); }
        public void onVideoFormatChanged(String format, int width, int height) { events.add("video " + format + " " + width + " " + height); }
        public void onAudioFormatChanged(String format, int channels, int sampleRate) { events.add("audio " + format + " " + channels + " " + sampleRate); }
    }
}
