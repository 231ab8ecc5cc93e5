/*
 * Callbacks a decoder raises to the app: init failure, first frame, output format change and each
 * decoded frame.
 */
package com.velnorel.playersdk.decoders;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface DecoderEvents {
    void onFailedToInitializeDecoder();
    void onFirstFrameOmit(long timestamp);

    void onOutputFormatChanged(MediaFormat format);

    void onFrameDecoded(ByteBuffer buffer, long pts, int offset, int size);
}
