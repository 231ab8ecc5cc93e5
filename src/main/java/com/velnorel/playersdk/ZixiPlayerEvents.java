/*
 * Callbacks a player fires as a connection moves through connecting, connected, reconnecting and
 * disconnection, plus changes in stream format, aspect ratio and bitrate.
 */
package com.velnorel.playersdk;

public interface ZixiPlayerEvents {

    void onConnecting();

    void onConnected(String url);

    void onSourceConnected();

    void onSourceDisconnected();

    void onReconnecting();

    void onReconnected();

    void onFailedToConnect(String url, int errorCode);

    void onPlaybackStarted();

    void onDisconnected();

    void onStreamAspectRatioChanged(float aspectRatio);

    void onStreamBitrateChanged(int bitrate, int[] bitrates, int selected);

    void onVideoFormatChanged(String format, int width, int height);

    void onAudioFormatChanged(String format, int channels, int sampleRate);
}
