/*
 * Decodes audio and hands every decoded output, bytes included, to AudioDecoderEvents, because
 * shouldRender always answers DROP_FRAME_AND_EMIT and the buffer is then released unrendered.
 * Output format changes are forwarded as MIME type, channel count and sample rate.
 */
package com.velnorel.playersdk.decodersv2;

import android.media.MediaFormat;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.decoders.StreamClock;

import java.nio.ByteBuffer;

public class AudioDecoderV2 extends AndroidDecoderV2 {
    private AudioDecoderEvents events;

    public interface AudioDecoderEvents extends AndroidDecoderV2.DecoderEvents {
        void onAudioDecoderFrameReady(ByteBuffer byteBuffer, long pts, int offset, int size);

        void onAudioOutputFormatChanged(String str, int channelConfig, int sampleRate);
    }

    @Override
    protected AndroidDecoderV2.DecoderEvents getEventsHandler() {
        return this.events;
    }

    @Override
    protected void onFrameDecoded(ByteBuffer outputBuffer, long pts, int offset, int size) {
        this.events.onAudioDecoderFrameReady(outputBuffer, pts, offset, size);
    }

    @Override
    protected void handleOutputFormatChange(MediaFormat newFormat) {
        // Reads the channel-count and sample-rate keys, so a format missing either makes
        // getInteger throw.
        this.events.onAudioOutputFormatChanged(getMimeType(), newFormat.getInteger("channel-count"), newFormat.getInteger("sample-rate"));
    }

    public AudioDecoderV2(AudioDecoderEvents events, ZixiLogEvents logEvents, StreamClock clock) {
        super(clock, logEvents);
        this.events = events;
    }

    @Override
    protected String getDecoderTypeName() {
        return "AudioDecoder";
    }

    /**
     * The clock value is ignored, so audio output is never held back.
     */
    @Override
    protected int shouldRender(long inPts, long clockPts) {
        return DROP_FRAME_AND_EMIT;
    }

    @Override
    protected void onDecoderStarted() {
    }
}
