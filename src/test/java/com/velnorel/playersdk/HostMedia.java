package com.velnorel.playersdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;

/**
 * The host's media part under Robolectric, as a device has it: decoders for the stream's H.264 and
 * AAC, listed in MediaCodecList and run by Robolectric's MediaCodec, and two shadows for what
 * Robolectric leaves out (src/test/resources/robolectric.properties names them for every test): SurfaceViews whose holder has a Surface a
 * video decoder can render to, and AudioTracks that have playback parameters before any are set.
 * Robolectric resets its codecs after each test, so a test registers them before it makes a player.
 */
public final class HostMedia {
    public static final String AVC_DECODER = "host.avc.decoder";
    public static final String AAC_DECODER = "host.aac.decoder";

    private HostMedia() {
    }

    public static void registerDecoders() {
        // video: the access units pass through, as if to the surface
        add(AVC_DECODER, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        add(AAC_DECODER, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
                new ShadowMediaCodec.CodecConfig(8192, 8192, new SilentAac()));
    }

    private static void add(String name, MediaFormat format, ShadowMediaCodec.CodecConfig config) {
        boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setColorFormats(video ? new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible} : null).build())
                .build());
        ShadowMediaCodec.addDecoder(name, config);
    }

    /** Each AAC frame gives its 1024 samples per channel as 16-bit PCM, silent as the stand-in source's are. */
    private static final class SilentAac implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            in.position(in.limit());
            out.put(new byte[1024 * channels * 2]);
        }
    }

    /** SurfaceView whose holder gives a Surface (Robolectric's gives none). */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Surface surface;

            @Override
            public Surface getSurface() {
                if (surface == null) {
                    surface = new Surface(new SurfaceTexture(0));
                }
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * VideoView under SurfaceViewWithSurface (Robolectric's own VideoView shadow can't stand beside it):
     * the view runs as written and plays once its surface is created, which the fake holder never says.
     */
    @Implements(VideoView.class)
    public static class VideoViewWithSurface extends SurfaceViewWithSurface {
    }

    /** AudioTrack whose playback parameters are a device's defaults until set (Robolectric's are null). */
    @Implements(AudioTrack.class)
    public static class AudioTrackWithPlaybackParams extends ShadowAudioTrack {
        @Implementation
        @Override
        protected PlaybackParams getPlaybackParams() {
            PlaybackParams params = super.getPlaybackParams();
            return params != null ? params : new PlaybackParams().setSpeed(1f).setPitch(1f);
        }
    }
}
