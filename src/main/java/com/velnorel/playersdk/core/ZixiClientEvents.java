package com.velnorel.playersdk.core;

/**
 * A set of events delivered by ZixiClient.
 * Frame and info events are called on the polling thread,
 * connection and bitrate events are posted to the events handler.
 */
public interface ZixiClientEvents {

    void onSourceConnected();

    void onSourceDisconnected();

    void onConnectionLost();

    void onConnectionRestored();

    void onVideoFrame(byte[] videoData, int videoSize, long timeUs, long ntpTimeUs);

    void onAudioFrame(byte[] audioData, int audioSize, long timeUs);

    void onVideoInfo(final int videoCodec, final byte[] videoSps, final int videoSpsSize, final byte[] videoPps, final int videoPpsSize, final byte[] videoVps, final int videoVpsSize, final int videoWidth, final int videoHeight, final float videoFps);

    void onAudioInfo(final int aCodec, final int aSamplerate, final int aBitsPerSample, final int aChannel, final int aBitrate);

    void onStreamBitrateChanged(final int currentBitrate, final int[] possibleBitrates);
}
