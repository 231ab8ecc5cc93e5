package com.velnorel.playersdk.core;

import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.velnorel.playersdk.ZixiError;
import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.util.C;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 *
 * ZixiClient base class
 *
 * All Zixi SDK clients should inherit from this class
 * namely {@link ZixiClientV19} and {@link ZixiClientV21}
 *
 */
public abstract class ZixiClient {

    /**
     * AAC audio codec id
     * @see #audioCodecToAndroidMimeType(int)
     */
    public static final int AUDIO_CODEC_AAC = 0;
    /**
     * MP3 audio codec id
     * @see #audioCodecToAndroidMimeType(int)
     */
    public static final int AUDIO_CODEC_MP3 = 1;
    /**
     * AC3 audio codec id
     * @see #audioCodecToAndroidMimeType(int)
     */
    public static final int AUDIO_CODEC_AC3 = 2;
    /**
     * MP1L1 audio codec id
     * @see #audioCodecToAndroidMimeType(int)
     */
    public static final int AUDIO_CODEC_MP1L1 = 3;
    /**
     * MP1L2 audio codec id
     * @see #audioCodecToAndroidMimeType(int)
     */
    public static final int AUDIO_CODEC_MP1L2 = 4;
    /**
     * OPUS audio codec id
     * @see #audioCodecToAndroidMimeType(int)
     */
    public static final int AUDIO_CODEC_OPUS = 5;

    /**
     * Only AAC and AC3 have a mapping, so MP3, MP1L1, MP1L2, OPUS and any other id all return the
     * "UnknownCodec" string; for example 5 gives "UnknownCodec" and 0 gives the MediaFormat AAC
     * type.
     */
    public static String audioCodecToAndroidMimeType(int audioCodec) {
        switch (audioCodec) {
            case AUDIO_CODEC_AAC:
                return MediaFormat.MIMETYPE_AUDIO_AAC;
            case AUDIO_CODEC_AC3:
                return MediaFormat.MIMETYPE_AUDIO_AC3;
            default:
                return UNKNOWN_CODEC;
        }
    }

    /**
     * Zixi connection statistics
     */
    public static class ZixiClientStatistics {
        /**
         * Currently used bitrate
         */
        public final long networkBitrate;
        /**
         * Total number of unrecovered packets until time of measurement
         */
        public final long unrecoveredPackets;
        /**
         * Total number of recovered packets  until time of measurement
         */
        public final long recoveredPackets;
        /**
         * Total number of dropped packets  until time of measurement
         */
        public final long droppedPackets;
        /**
         * Latest measured jitter
         */
        public final long jitter;
        /**
         * Latest measured rtt
         */
        public final long rtt;

        /**
         * Private, so instances are built only through create.
         */
        private ZixiClientStatistics(long aBw, long unrecovered, long recovered, long dropped, long jitter, long rtt) {
            networkBitrate = aBw;
            unrecoveredPackets = unrecovered;
            recoveredPackets = recovered;
            droppedPackets = dropped;
            this.jitter = jitter;
            this.rtt = rtt;
        }

        /**
         * Picks six fixed positions from the raw array, so it needs at least 18 entries or an
         * ArrayIndexOutOfBoundsException is thrown; recovered packets is the sum of positions 15
         * and 16, e.g. [15]=4 and [16]=6 give recoveredPackets 10.
         */
        public static ZixiClientStatistics create(final long[] nativeStatsArray) {
            // Values are picked by index from the raw native statistics array
            return new ZixiClientStatistics(
                    nativeStatsArray[6],
                    nativeStatsArray[17],
                    nativeStatsArray[16] + nativeStatsArray[15],
                    nativeStatsArray[3],
                    nativeStatsArray[8],
                    nativeStatsArray[9]
            );
        }
    }

    private static final boolean DUMP_TRACKS_TO_FILES = false;
    /**
     * Returned by audioCodecToAndroidMimeType for any codec id without a MediaFormat mapping.
     */
    private static final String UNKNOWN_CODEC = "UnknownCodec";

    // A reference to the C-Client
    protected long mZixiNative;

    /**
     * May be null, in which case logMessageIntern drops every message.
     */
    private final ZixiLogEvents mLogEvents;
    /**
     * Checked by handleOnConnectionLost, by reconnect and by each turn of the reconnect loop, so
     * clearing it through setAutoReconnect stops retries after the attempt in progress.
     */
    private boolean mAutoReconnect;
    /**
     * The client does not keep the listener alive; once it is collected, every event is dropped
     * without notice.
     */
    private final WeakReference<ZixiClientEvents> mEventsHandler;
    private DumpHelper mDumpHelper;
    /**
     * Thread on which connection and bitrate events are delivered; if null those events are never
     * delivered, though frame and info events still are.
     */
    private Handler mEventsHandlerHandler;
    /**
     * Becomes true only after a successful connect and false on disconnect; both reconnect paths
     * require it.
     */
    private boolean mDoReconnect;
    /**
     * Holds at most one reconnect thread; only handleOnConnectionRestored sets it back to null, so
     * until then maybeLaunchReconnectThread will not start another.
     */
    private Thread mReconnectThread;


    /**
     * Every log line goes through here, tagged with a class name chosen by the caller.
     */
    private void logMessageIntern(final int severity, final String classname, final String message) {
        if (mLogEvents != null) {
            mLogEvents.logMessage(severity, classname, message);
        }
    }

    protected void logMessage(final int severity, final String message) {
        logMessageIntern(severity, "ZixiClient", message);
    }

    /**
     * Tags lines with "ZixiClient[C]", which handleOnConnectionLost uses, keeping them apart from
     * the "ZixiClient" lines of logMessage.
     */
    protected void sdkLogMessage(final int severity, final String message) {
        logMessageIntern(severity, "ZixiClient[C]", message);
    }

    public void setAutoReconnect(boolean flag) {
        mAutoReconnect = flag;
    }

    /**
     * The handle starts at 0, so connected() returns false until connect succeeds.
     */
    public ZixiClient(final ZixiClientEvents eventsHandler, boolean autoReconnect, Handler eventsHandlerHandler, ZixiLogEvents logEvents) {
        mLogEvents = logEvents;
        mAutoReconnect = autoReconnect;

        mZixiNative = 0l;
        mEventsHandler = new WeakReference<>(eventsHandler);
        mEventsHandlerHandler = eventsHandlerHandler;
        mDoReconnect = false;
    }

    /**
     * Returns ZIXI_ERROR_ALREADY_INITIALIZED while a handle is held; otherwise returns the
     * subclass's error code, where 0 means success.
     */
    public int connect(String url, String streamId, final String password, final String passphrase, final int dscpValue) {
        logMessage(Log.INFO, "connect -> " + url);
        if (mZixiNative != 0) {
            logMessage(Log.ERROR, "connect: Already connected");
            return ZixiError.ZIXI_ERROR_ALREADY_INITIALIZED;
        } else {
            if (!url.toLowerCase().startsWith("zixi://")) {
                url = "zixi://" + url;
            }
            // One-slot out array in which a successful handleConnect leaves the native handle.
            long[] connectResult = new long[1];
            // Cleared before handleConnect, so a connection-loss event raised while the connection
            // is being set up does not start the reconnect thread.
            mDoReconnect = false;
            int err = handleConnect(url, streamId, password, passphrase, dscpValue, connectResult);
            logMessage(Log.DEBUG, "connect - returned " + ZixiError.toLogString(err));
            // The handle is stored only on 0; any other code leaves mZixiNative at 0, so connect
            // can be called again.
            if (err == 0) {
                mDoReconnect = true;
                mZixiNative = connectResult[0];
            }
            return err;
        }
    }

    /**
     * The loop calls handleReconnect back to back with no pause, until it returns 0 or
     * mDoReconnect or mAutoReconnect turns false.
     */
    private void maybeLaunchReconnectThread() {
        if (mReconnectThread == null && mAutoReconnect) {
            mReconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    logMessage(Log.INFO, "ReconnectThread: Starting Reconnect");
                    int reconResult = -1;
                    while (reconResult != 0 && mDoReconnect && mAutoReconnect) {
                        logMessage(Log.DEBUG, "ReconnectThread: reconnect");
                        reconResult = handleReconnect();
                        logMessage(Log.DEBUG, "ReconnectThread: reconnect " + ZixiError.toLogString(reconResult));
                    }
                    logMessage(Log.INFO, "Starting Reconnect - done");
                }
            });
            mReconnectThread.start();
        }
    }

    /**
     * Does nothing but log when no handle is held, and returns 0 in every case.
     */
    public int disconnect() {
        logMessage(Log.INFO, "disconnect");
        if (mZixiNative != 0) {
            // Cleared first so the reconnect loop ends after its current attempt.
            mDoReconnect = false;
            if (mReconnectThread != null) {
                logMessage(Log.DEBUG, "disconnect: killing reconnect thread");
                try {
                    // Waits at most 16 ms for the reconnect thread, then goes on whether or not it
                    // has ended.
                    mReconnectThread.join(16);
                } catch (InterruptedException e) {
                    // Ignore
                }
                logMessage(Log.DEBUG, "disconnect: reconnect thread - done");
            }
            logMessage(Log.DEBUG, "disconnect: disconnecting");
            handleDisconnect();
            logMessage(Log.DEBUG, "disconnect: disconnecting - done");
            // Reset only after handleDisconnect, because the subclass still reads mZixiNative
            // while tearing the connection down.
            mZixiNative = 0l;
        }
        logMessage(Log.INFO, "disconnect - done");
        return 0;
    }

    public boolean connected() {
        return mZixiNative != 0l;
    }

    /**
     * On success an implementation returns 0 and puts the native handle in connectResult[0].
     */
    protected abstract int handleConnect(String url, String streamId, final String password, final String passphrase, final int dscpValue, long[] connectResult);

    protected abstract int handleDisconnect();

    /**
     * Makes one synchronous handleReconnect call on the caller's thread, and only when both
     * reconnect flags are set; its result is discarded and the method always returns true.
     */
    public boolean reconnect() {
        if (mDoReconnect) {
            if (mAutoReconnect) {
                handleReconnect();
            }
        }
        return true;
    }

    protected abstract int handleReconnect();

    public void setStreamBitrate(int requestedBitrate) {
        logMessage(Log.INFO, "setStreamBitrate " + requestedBitrate);
        handleSetStreamBitrate(requestedBitrate);
        logMessage(Log.INFO, "setStreamBitrate - done");
    }

    protected abstract void handleSetStreamBitrate(int requestedBitrate);

    /**
     * Static: the SDK level decides which implementation's version is reported, with the V21
     * client used from Lollipop onward.
     */
    public static String getVersion() {
        if (C.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ZixiClientV21.getVersion();
        } else {
            return ZixiClientV19.getVersion();
        }
    }

    @Nullable
    public ZixiClientStatistics getNetworkStatistics() {
        // Null when the subclass has no statistics to give.
        return handleGetNetworkStatistics();
    }

    @Nullable
    protected abstract ZixiClientStatistics handleGetNetworkStatistics();

    // Callbacks //////////////////////////////////////////////////////////////////////////////

    protected void handleOnSourceConnected() {
        // The listener is fetched when the posted task runs, so a listener collected between post
        // and run gets nothing.
        if (mEventsHandlerHandler != null) {
            mEventsHandlerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsHandler != null && mEventsHandler.get() != null) {
                        mEventsHandler.get().onSourceConnected();
                    }
                }
            });
        }
    }

    protected void handleOnSourceDisconnected() {
        if (mEventsHandlerHandler != null) {
            mEventsHandlerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsHandler != null && mEventsHandler.get() != null) {
                        mEventsHandler.get().onSourceDisconnected();
                    }
                }
            });
        }
    }

    protected void handleOnConnectionLost() {
        // The reconnect thread starts before the event is posted, so retries do not wait for the
        // listener.
        if (mDoReconnect && mAutoReconnect) {
            sdkLogMessage(Log.DEBUG, "onConnectionLost - reconnect");
            maybeLaunchReconnectThread();
        }
        if (mEventsHandlerHandler != null) {
            mEventsHandlerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsHandler != null && mEventsHandler.get() != null) {
                        mEventsHandler.get().onConnectionLost();
                    }
                }
            });
        }
    }

    protected void handleOnConnectionRestored() {
        // Blocks the calling thread with no timeout until the reconnect loop ends; clearing the
        // field afterwards lets a later loss start a new thread.
        if (mReconnectThread != null) {
            try {
                mReconnectThread.join();
            } catch (InterruptedException e) {
                // Ignore
            }
            mReconnectThread = null;
        }
        if (mEventsHandlerHandler != null) {
            mEventsHandlerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsHandler != null && mEventsHandler.get() != null) {
                        mEventsHandler.get().onConnectionRestored();
                    }
                }
            });
        }
    }

    /**
     * Called right away on the caller's thread, not posted, and the buffer reaches the listener as
     * it is.
     */
    protected void handleOnVideoFrame(byte[] videoData, int videoSize, long timeUs, long ntpTimeUs) {
        if (mEventsHandler != null && mEventsHandler.get() != null) {
            mEventsHandler.get().onVideoFrame(videoData, videoSize, timeUs, ntpTimeUs);
        }
    }

    protected void handleOnAudioFrame(byte[] audioData, int audioSize, long timeUs) {
        if (mEventsHandler != null && mEventsHandler.get() != null) {
            mEventsHandler.get().onAudioFrame(audioData, audioSize, timeUs);
        }
    }

    protected void handleOnVideoInfo(final int videoCodec, final byte[] videoSps, final int videoSpsSize, final byte[] videoPps, final int videoPpsSize, final byte[] videoVps, final int videoVpsSize, final int videoWidth, final int videoHeight, final float videoFps) {
        if (mEventsHandler != null && mEventsHandler.get() != null) {
            mEventsHandler.get().onVideoInfo(videoCodec, videoSps, videoSpsSize, videoPps, videoPpsSize, videoVps, videoVpsSize, videoWidth, videoHeight, videoFps);
        }
    }

    protected void handleOnAudioInfo(final int aCodec, final int aSamplerate, final int aBitsPerSample, final int aChannel, final int aBitrate) {
        if (mEventsHandler != null && mEventsHandler.get() != null) {
            mEventsHandler.get().onAudioInfo(aCodec, aSamplerate, aBitsPerSample, aChannel, aBitrate);
        }
    }

    /**
     * The bitrate array is handed to the Handler thread by reference.
     */
    protected void handleOnStreamBitrateChanged(final int currentBitrate, final int[] possibleBitrates) {
        if (mEventsHandlerHandler != null) {
            mEventsHandlerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsHandler != null && mEventsHandler.get() != null) {
                        mEventsHandler.get().onStreamBitrateChanged(currentBitrate, possibleBitrates);
                    }
                }
            });
        }
    }

    private final class DumpHelper {
        private static final String DUMP_PATH = "/storage/emulated/0/Download/";
        boolean _video;
        boolean _audio;
        FileOutputStream _audioOut;
        FileOutputStream _videoOut;

        DumpHelper(boolean audio, boolean video) {
        }

        void audioData(byte[] data, int size) {
            try {
                _audioOut.write(data, 0, size);
            } catch (Exception e) {
                // Ignore
            }
        }

        void videoData(byte[] data, int size) {
            try {
                _videoOut.write(data, 0, size);
            } catch (Exception e) {
                // Ignore
            }
        }

        void finish() {
            try {
                if (_audioOut != null) {
                    _audioOut.flush();
                    _audioOut.close();
                    _audioOut = null;
                }
                if (_videoOut != null) {
                    _videoOut.flush();
                    _videoOut.close();
                    _videoOut = null;
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
