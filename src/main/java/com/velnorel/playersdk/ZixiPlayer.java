/*
 * Contract for a stream player covering connection, rendering to a surface, display mode, bitrate
 * choice, reconnection, logging and statistics.
 */
package com.velnorel.playersdk;

public interface ZixiPlayer {

    int DISPLAY_MODE_FIT = 0;

    int DISPLAY_MODE_CROP = 1;

    long INVALID_PTS = -1;

    int INVALID_BITRATE = -1;

    String version();

    void connect(String url, String in_user_name, String in_passcode, String in_stream_name, int buffer_size);

    void disconnect();

    boolean connected();

    /**
     * The parameter is typed Object, so the compiler accepts any argument; which surface type
     * works depends on the implementation.
     */
    void setSurface(Object surface);

    boolean setDisplayMode(int mode);

    ZixiPlayerSessionStatistics getSessionInfo();

    void setAutoReconnect(boolean auto_reconnect);

    boolean autoReconnect();

    void setCurrentBitrate(int bitrate);

    int currentBitrate();

    int[] availableBitrates();

    void setLogCallback(ZixiLogEvents in_log_callback);

    long getCurrentPTS90Khz();

    void surfaceTeardown();

    void release();
}
