/*
 * Holds one queue entry for the decoder: a copied data packet with its timestamps, a configuration
 * carrying audio or video init params, or an end-of-stream marker. Private constructors behind
 * static create methods fix the kind of each instance, and the final flags configure and
 * endOfStream tell the kinds apart.
 */
package com.velnorel.playersdk.decoders;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public ByteBuffer data;
    public int len;
    public long pts,dts;
    public final boolean configure;
    public final boolean endOfStream;
    public final Object configuration;
    public final boolean videoInfo;

    private DecoderInputBuffer(Decoder.AudioDecoderInitParams params) {
        this.endOfStream = false;
        this.configure = true;
        this.configuration = params;
        videoInfo = false;
    }

    private DecoderInputBuffer(Decoder.VideoDecoderInitParams params) {
        this.endOfStream = false;
        this.configure = true;
        this.configuration = params;
        videoInfo = true;
    }

    public static DecoderInputBuffer create(Decoder.AudioDecoderInitParams params) {
        return new DecoderInputBuffer(params);
    }

    public static DecoderInputBuffer create(Decoder.VideoDecoderInitParams params){
        return new DecoderInputBuffer(params);
    }

    public static DecoderInputBuffer endOfStream() {
        return new DecoderInputBuffer();
    }

    /**
     * Copies the first length bytes into a new buffer of exactly that size and rewinds it to
     * position 0, so later changes to the caller's array do not reach the queued packet.
     */
    private DecoderInputBuffer(byte[] buffer, int length, long pts, long dts) {
        this.data = ByteBuffer.allocate(length);
        this.data.put(buffer,0,length);
        ((Buffer) this.data).position(0);
        this.pts = pts;
        this.dts = dts;
        this.len = length;
        this.configure = false;
        this.endOfStream = false;
        this.configuration = null;
        this.videoInfo = false;
    }

    public static DecoderInputBuffer create(byte[] buffer, int length, long pts) {
        // dts is -1 when only pts is known.
        return create(buffer,length, pts, -1);
    }

    public static DecoderInputBuffer create(byte[] buffer, int length, long pts, long dts) {
        return new DecoderInputBuffer(buffer, length, pts, dts);
    }

    /**
     * End-of-stream marker: no data, length 0, both timestamps -1.
     */
    private DecoderInputBuffer() {
        this.data = null;
        this.len = 0;
        this.pts = this.dts = -1;
        this.configure = false;
        this.endOfStream = true;
        this.configuration = null;
        this.videoInfo = false;
    }
}
