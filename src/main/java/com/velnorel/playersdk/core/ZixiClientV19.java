/*
 * Connects through the jwrapper native library. A static block loads it and reads the version and
 * the statistics array size, and if loading fails, connect returns ZIXI_ERROR_NOT_FOUND and
 * statistics are null. After a successful native connect, a poll thread reads native messages
 * while mConnected is true and passes each one to the base class's handleOn methods. Payload
 * messages take two polls: the first reports the size in out[1], the second fills a buffer of that
 * size. handleDisconnect clears mConnected and joins the poll thread before calling the native
 * disconnect, so polling has stopped by then.
 */
package com.velnorel.playersdk.core;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.velnorel.playersdk.ZixiError;
import com.velnorel.playersdk.ZixiLogEvents;

/**
 * A client that talks to the underlying c-lib through the jwrapper native library
 *
 */

public class ZixiClientV19 extends ZixiClient {
    /**
     * Message ids compared with out[0] after each poll.
     */
    private static final int MSG_VideoInfo = 1;
    private static final int MSG_AudioInfo = 2;
    private static final int MSG_VideoData = 3;
    private static final int MSG_AudioData = 4;

    private static final int MSG_onSourceConnected = 5;
    private static final int MSG_onSourceUnplugged = 6;

    private static final int MSG_onConnectionRestored = 7;
    private static final int MSG_onConnectionLost = 8;

    private static final int MSG_onBitrateChanged = 9;

    private static final boolean HAVE_NATIVE;
    private static final String ZIXI_VERSION;
    private static final int RAW_STATS_ARRAY_SIZE;
    /**
     * handleVideoInfo copies its last three bytes (0, 0, 1) in front of the PPS and VPS data.
     */
    private static final byte[] NAL_START = {0x0, 0x0, 0x0, 0x1};

    /**
     * Volatile so the poll thread sees the false written by handleDisconnect and leaves its loop.
     */
    private volatile boolean mConnected;
    private Thread mNativePollThread;

    private static native int zixiConnect(long[] arr, String url, int urlLen, String streamId, int streamIdLen, final String password, final int passwordLen, final String passphrase, final int passphraseLength, final int dscpValue);

    private static native int zixiDisconnect(long h);

    private static native int zixiReconnect(long h);

    private static native int zixiPollMessageQueue(long h, long[] args, byte[] data);

    private static native int zixiSetStreamBitrate(long h, int requestedBitrate);

    private static native void zixiGetVersion(int[] version);

    private static native int zixiGetStatistics(long h, long[] arr);

    private static native int zixiGetStatisticsArraySize();

    static {
        // If loading fails these defaults stay: version "????" and a statistics array size of 0;
        // only UnsatisfiedLinkError is caught.
        boolean haveNative = true;
        int size = 0;
        String zixiVersion = "????";
        try {
            int[] version = new int[4];
            System.loadLibrary("jwrapper");
            ZixiClientV19.zixiGetVersion(version);
            zixiVersion = String.format("%d.%d.%d.%d", version[0], version[1], version[2], version[3]);
            size = zixiGetStatisticsArraySize();
        } catch (UnsatisfiedLinkError e) {
            haveNative = false;
        }
        HAVE_NATIVE = haveNative;
        ZIXI_VERSION = zixiVersion;
        RAW_STATS_ARRAY_SIZE = size;
    }

    /**
     * Reads mZixiNative, which the base connect stores only after handleConnect has returned and
     * started this thread.
     */
    private Runnable mNativePollThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // 19 slots; handleOnBitrateChanged can therefore read at most 19 - 3 = 16 bitrates
            // from it.
            long out[] = new long[19];
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // interruption does not stop polling, only disconnecting does
            }
            while (true) {
                if (!mConnected) {
                    break;
                }
                // A nonzero return means no message, and the thread sleeps 10 ms before it polls
                // again.
                int ret = zixiPollMessageQueue(mZixiNative, out, null);
                if (ret == 0) { // Message
                    int msgId = (int) out[0];
                    // These three kinds carry a payload: out[1] gives its size, and if the second
                    // poll fails nothing is dispatched.
                    if (msgId == MSG_VideoData || msgId == MSG_AudioData || msgId == MSG_VideoInfo) {
                        byte[] data = new byte[(int) out[1]];
                        ret = zixiPollMessageQueue(mZixiNative, out, data);
                        if (ret == 0) {
                            switch (msgId) {
                                case MSG_VideoData:
                                    // out[1] is the size, out[2] the timestamp and out[3] the NTP
                                    // timestamp.
                                    handleOnVideoFrame(data, (int) out[1], out[2], out[3]);
                                    break;
                                case MSG_VideoInfo:
                                    handleVideoInfo(out, data);
                                    break;
                                case MSG_AudioData:
                                    handleOnAudioFrame(data, (int) out[1], out[2]);
                                    break;
                            }
                        }
                    } else if (msgId == MSG_AudioInfo) {
                        // out[1] to out[5] give codec, sample rate, bits per sample, channels and
                        // bitrate; ids that match no branch are ignored.
                        handleOnAudioInfo((int) out[1], (int) out[2], (int) out[3], (int) out[4], (int) out[5]);
                    } else if (msgId == MSG_onBitrateChanged) {
                        handleOnBitrateChanged(out);
                    } else if (msgId == MSG_onConnectionLost) {
                        handleOnConnectionLost();
                    } else if (msgId == MSG_onConnectionRestored) {
                        handleOnConnectionRestored();
                    } else if (msgId == MSG_onSourceUnplugged) {
                        handleOnSourceDisconnected();
                    } else if (msgId == MSG_onSourceConnected) {
                        handleOnSourceConnected();
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // interruption does not stop polling, only disconnecting does
                    }
                }
            }
        }
    };

    /**
     * out[2], out[3] and out[4] give the SPS, PPS and VPS lengths, laid back to back in data; with
     * lengths 20, 8 and 0, sps is 24 bytes holding data[0..19], pps is 12 bytes holding 0,0,1 and
     * then data[20..27], vps stays null, and startOffset goes 0, 20, 28.
     */
    private void handleVideoInfo(long[] streamInfo, byte[] data) {
        byte[] sps = null;
        byte[] pps = null;
        byte[] vps = null;
        int startOffset = 0;
        if (streamInfo[2] > 0) {
            sps = new byte[(int) streamInfo[2] + NAL_START.length]; // 1+ sps
            System.arraycopy(data, 0, sps, 0, (int) streamInfo[2]);
            startOffset += (int) streamInfo[2];
        }
        if (streamInfo[3] > 0) {
            pps = new byte[(int) streamInfo[3] + NAL_START.length]; // 1 pps
            System.arraycopy(NAL_START, 1, pps, 0, NAL_START.length - 1);
            System.arraycopy(data, startOffset, pps, 3, (int) streamInfo[3]);
            data[(int) streamInfo[3] + (NAL_START.length - 1)] = 0x0;
            startOffset += (int) streamInfo[3];
        }
        if (streamInfo[4] > 0) {
            vps = new byte[(int) streamInfo[4] + NAL_START.length]; // 1 vps
            System.arraycopy(NAL_START, 1, vps, 0, NAL_START.length - 1);
            System.arraycopy(data, startOffset, vps, 3, (int) streamInfo[4]);
            data[(int) streamInfo[4] + (NAL_START.length - 1)] = 0x0;
            startOffset += (int) streamInfo[4];
        }

        // Width and height come from out[5] and out[6]; the frame rate comes from out[7], cast to
        // int and then widened to float.
        handleOnVideoInfo((int) streamInfo[1], sps, (int) streamInfo[2], pps, (int) streamInfo[3],
                vps, (int) streamInfo[4], (int) streamInfo[5], (int) streamInfo[6], (int) streamInfo[7]);
    }

    @Override
    protected int handleReconnect() {
        return zixiReconnect(mZixiNative);
    }

    @Override
    protected void handleSetStreamBitrate(int requestedBitrate) {
        zixiSetStreamBitrate(mZixiNative, requestedBitrate);
    }

    /**
     * The count in out[2] is held between 0 and 16, so 3 reads out[3..5], -2 gives an empty array
     * and 40 is cut to 16.
     */
    private void handleOnBitrateChanged(long[] streamInfo) {
        int currentBitrate = (int) streamInfo[1];
        int numBitrates = (int) Math.max(0L, Math.min(streamInfo[2], streamInfo.length - 3));
        int[] possibleBitrates = new int[numBitrates];
        for (int i = 0; i < numBitrates; i++) {
            possibleBitrates[i] = (int) streamInfo[3 + i];
        }
        handleOnStreamBitrateChanged(currentBitrate, possibleBitrates);
    }

    @Nullable
    @Override
    protected ZixiClientStatistics handleGetNetworkStatistics() {
        // The array is sized from the count the library gave when it loaded.
        if (HAVE_NATIVE && mZixiNative != 0) {
            long[] stats = new long[RAW_STATS_ARRAY_SIZE];
            if (zixiGetStatistics(mZixiNative, stats) == 0) {
                return ZixiClientStatistics.create(stats);
            }
        }
        return null;
    }

    public ZixiClientV19(final ZixiClientEvents eventsHandler, boolean autoReconnect, Handler eventsHandlerHandler, ZixiLogEvents logEvents) {
        super(eventsHandler, autoReconnect, eventsHandlerHandler, logEvents);
    }

    @Override
    protected int handleConnect(String url, String streamId, final String password, final String passphrase, final int dscpValue, long[] connectResult) {
        if (!HAVE_NATIVE) {
            logMessage(Log.ERROR, "connect: Failed to load core c-lib");
            return ZixiError.ZIXI_ERROR_NOT_FOUND;
        }
        logMessage(Log.DEBUG, "connect");
        // A null password is sent as "", and a null passphrase is sent as null with length 0; a
        // null streamId throws.
        String passwordValue = (password != null) ? password : "";
        int passphraseLen = passphrase != null ? passphrase.length() : 0;
        int err = zixiConnect(connectResult, url, url.length(), streamId, streamId.length(), passwordValue, passwordValue.length(), passphrase, passphraseLen, dscpValue);
        if (err == 0) {
            mConnected = true;
            mNativePollThread = new Thread(mNativePollThreadRunnable);
            mNativePollThread.start();
        } else {
            mConnected = false;
        }
        return err;
    }

    @Override
    protected int handleDisconnect() {
        // The poll thread is joined with no timeout, so zixiDisconnect runs only after polling has
        // ended.
        mConnected = false;
        if (mNativePollThread != null) {
            try {
                mNativePollThread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
        zixiDisconnect(mZixiNative);
        return 0;
    }

    /**
     * Static; gives "????" when the native library could not be loaded.
     */
    public static String getVersion() {
        return ZIXI_VERSION;
    }
}
