/*
 * Runs a stream player whose network, decoding and lifecycle work happens on one dedicated
 * HandlerThread. Public calls such as connect, disconnect, setCurrentBitrate and setAutoReconnect
 * post messages to ZixiPlayerHandler, which calls the matching handle methods on that thread;
 * disconnect and release then block the caller on mTerminateWaitLock until the handler notifies.
 * ZixiClient callbacks in mZixiEvents feed encoded frames and codec info into StreamState, which
 * pushes them into the audio and video decoders and sends decoded audio to AudioTrackWrap.
 * PlayerState holds the connection state machine, and its transitions release decoders or raise
 * events. EventsDispatcher reposts every event to the caller's Handler and holds the listener only
 * weakly.
 */
package com.velnorel.playersdk;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velnorel.playersdk.audio.AudioTrackWrap;
import com.velnorel.playersdk.core.ZixiClient;
import com.velnorel.playersdk.core.ZixiClientEvents;
import com.velnorel.playersdk.core.ZixiClientV19;
import com.velnorel.playersdk.core.ZixiClientV21;
import com.velnorel.playersdk.decoders.AndroidDecoder;
import com.velnorel.playersdk.decoders.AudioDecoder;
import com.velnorel.playersdk.decoders.Decoder;
import com.velnorel.playersdk.decoders.DecoderEvents;
import com.velnorel.playersdk.decoders.DecoderInputBuffer;
import com.velnorel.playersdk.decoders.VideoDecoder;
import com.velnorel.playersdk.util.C;
import com.velnorel.playersdk.util.Logger;
import com.velnorel.playersdk.util.OutputSurfaceHolder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ZixiPlayerImpl implements ZixiPlayer {

    /**
     * Passed to setCurrentBitrate to request automatic selection; handleSetBitrate maps it to
     * setStreamBitrate(-1) instead of looking the id up in the bitrate table.
     */
    public static int BITRATE_ID_USE_AUTO = -1;

    private static final String TAG = ZixiPlayerImpl.class.getSimpleName();
    private static final boolean DEBUG_AUDIO_DECODER = false;
    private static final boolean DEBUG_VIDEO_DECODER = false;
    /**
     * Used by checkAspectRatio: a new ratio is reported only when it differs from the last one by
     * more than this, e.g. 1.7778 against 1.7772 differs by 0.0006 and raises no event.
     */
    private static final float ASPECT_RATIO_EPSILON = 0.001f;

    private static final boolean DEBUG_INPUT_TIMESTAMPS = false;
    /**
     * Set by setLogCallback; while it is null or its referent is collected, the logger built in
     * the constructor falls back to android Log and prints only WARN and above.
     */
    private WeakReference<ZixiLogEvents> mLogEventsHandler;

    /**
     * Values stored in PlayerState.state and named by stateToStr; connected() counts every value
     * except DISCONNECTED and DISCONNECTING as connected.
     */
    final static int STATE_CONNECTING           = 0;
    final static int STATE_INIT_CODECS          = 1;
    final static int STATE_PLAYBACK             = 2;
    final static int STATE_PAUSED               = 3;
    final static int STATE_DISCONNECTING        = 4;
    final static int STATE_DISCONNECTED         = 5;
    final static int STATE_CONNECTED_NO_STREAM  = 6;
    final static int STATE_CONNECTED            = 7;

    final static int STATE_RECONNECTING         = 8;


    /**
     * Returned by getCurrentPTS90Khz when the audio output has no position to give.
     */
    public static long INVALID_PTS = Long.MIN_VALUE;

    /**
     * One instance per player, created in the constructor; the object also serves as the lock for
     * setPlayerState(..., true) and checkAspectRatio, so state changes from the client callback
     * thread and the caller's thread are serialized on it.
     */
    private class PlayerState {
        int     state;
        boolean haveAudioTrack;
        boolean haveVideoTrack;
        boolean audioDecoderInit;
        boolean videoDecoderInit;
        long    startTime;
        long    connectedStartTime;
        long    streamStartReadTime;
        long    totalAudioRaw;
        long    totalVideoRaw;
        long    decoderInitStartTime;
        long    decoderInitEndTime;
        long    startPlaybackTime;
        boolean autoReconnect;
        /**
         * Starts at NO_ASPECT_RATIO so the first ratio seen is always reported; reset() does not
         * touch it, so the last reported ratio survives a reset.
         */
        float   reportedAspectRatio = NO_ASPECT_RATIO;
        /**
         * Returns the record to a fresh disconnected state, stamping startTime with the current
         * microsecond clock; called from the constructor and from handleRelease.
         */
        void reset() {
            startTime = C.getSystemTimestampMicro();
            connectedStartTime = 0;
            streamStartReadTime = 0;
            totalAudioRaw = 0;
            totalVideoRaw = 0;
            // With DISCONNECTED stored here, connected() returns false, so the next connect() is
            // posted to the handler.
            state = STATE_DISCONNECTED;

            haveAudioTrack = false;
            haveVideoTrack = false;
            audioDecoderInit = false;
            videoDecoderInit = false;

            decoderInitStartTime = 0;
            startPlaybackTime = 0;
            decoderInitEndTime = 0;
            // The next client created by handleConnect reads this flag, so a reset player connects
            // without auto reconnect until setAutoReconnect changes it.
            autoReconnect = false;
        }
    }

    /**
     * Owns one set of decoders and audio output plus the statistics and bitrate table of the
     * current stream; handleTerminateIntern and onReconnecting discard it and build a new one. Its
     * constructor creates and initializes both decoders, so each new instance is ready to take
     * input at once.
     */
    private class StreamState {
        /**
         * Held while the audio output is terminated in both maybeRelease and maybeReleaseDecoders.
         */
        private Object mAudioAccess = new Object();
        private AudioTrackWrap mAudioOutput;
        private AudioDecoder mAudioDecoder;
        private VideoDecoder mVideoDecoder;
        /**
         * Callbacks from the audio decoder: decoded PCM goes to the audio output, and format
         * changes reconfigure that output and are reported to the client.
         */
        private final DecoderEvents mAudioEvents = new DecoderEvents() {
            private static final String TAG = "AudioDecoderEvents";

            @Override
            public void onFrameDecoded(ByteBuffer outputBuffer, long pts, int offset, int size) {
                mAudioOutput.handleBuffer(outputBuffer, pts, offset, size);
            }

            @Override
            public void onOutputFormatChanged(MediaFormat newFormat) {
                logMessage(Log.INFO, TAG, "Audio Track output format changed!");

                // The output is reconfigured from the decoder's reported channel count and sample
                // rate, always as 16-bit PCM, before the client hears about the new format.
                mAudioOutput.initialize(MediaFormat.MIMETYPE_AUDIO_RAW, newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), AudioFormat.ENCODING_PCM_16BIT);
                if (mDispatcher != null) {
                    mDispatcher.onAudioFormatChanged(mStreamState.mAudioDecoder.mimeType(), newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                } else {
                    logMessage(Log.ERROR, TAG, "NO DISPATCHER!!!!");
                }
            }

            @Override
            public void onFirstFrameOmit(long pts) {

            }

            // An audio init failure with a video decoder present calls setRefClock(null) on it and
            // keeps the stream; with no video decoder it posts MSG_ID_TERMINATE_INTERN, which ends
            // the connection.
            @Override
            public void onFailedToInitializeDecoder() {
                if (mStreamState != null && mStreamState.mVideoDecoder != null) {
                    mStreamState.mVideoDecoder.setRefClock(null);
                } else {
                    mPlayerHandler.terminateInternal();
                }
            }
        };

        /**
         * Callbacks from the video decoder: format changes and the first frame are reported to the
         * client, and an init failure always ends the connection.
         */
        private final DecoderEvents mVideoEvents = new DecoderEvents() {
            private static final String TAG = "VideoDecoderEvents";

            @Override
            public void onFrameDecoded(ByteBuffer outputBuffer, long pts, int offset, int size) {
            }

            @Override
            public void onOutputFormatChanged(MediaFormat newFormat) {
                logMessage(Log.INFO, TAG, "onOutputFormatChanged");
                if (mDispatcher != null) {
                    mDispatcher.onVideoFormatChanged(mVideoDecoder.mimeType(), newFormat.getInteger(MediaFormat.KEY_WIDTH), newFormat.getInteger(MediaFormat.KEY_HEIGHT));
                } else {
                    logMessage(Log.ERROR, TAG, "onOutputFormatChanged no dispatcher");
                }
            }

            @Override
            public void onFirstFrameOmit(long pts) {
                // The first video frame is what raises the client's onPlaybackStarted, through
                // EventsDispatcher.onRenderedFirstFrame.
                if (mDispatcher != null)
                    mDispatcher.onRenderedFirstFrame();
            }

            @Override
            public void onFailedToInitializeDecoder() {
                // Unlike the audio case, there is no fallback here: handleTerminateIntern runs and
                // reports ZIXI_ERROR_STREAM_HAS_CODEC_NOT_SUPPORTED.
                mPlayerHandler.terminateInternal();
            }
        };

        /**
         * Network counters overwritten from the client's statistics on each tick of
         * handleUpdateZixiStats and read back by getSessionInfo; mStreamBitrateSwitches instead
         * counts calls to bitrateChanged.
         */
        public long mNetworkBitrate = 0;
        public long mUnrecoveredPackets = 0;
        public long mRecoveredPackets = 0;
        public int mStreamBitrateSwitches = 0;
        public long mDroppedPackets = 0;
        public long mJitter = 0;
        public long mRtt = 0;

        /**
         * Number of entries in mAvailableBitrates: 0 before any bitrate event, -1 after an event
         * with no list; in both cases isBitrateIdValid rejects every id.
         */
        private int mBitratesCount;
        private int[] mAvailableBitrates;
        private int mCurrentBitrate;
        private String mStreamUrl;
        private int mMaxAudioQueueSize;

        /**
         * Uses the outer mLogger, so it must run after the player constructor has created it, as
         * it does there.
         */
        StreamState() {
            mAudioOutput = new AudioTrackWrap(mLogger);
            mAudioDecoder = new AudioDecoder(mLogger, mAudioEvents);
            mAudioDecoder.initialize();
            // The audio output is handed to the video decoder, and the audio failure path later
            // calls setRefClock(null) on this decoder.
            mVideoDecoder = new VideoDecoder(mLogger, mVideoEvents, mAudioOutput, 0);
            mVideoDecoder.initialize();
            mBitratesCount = 0;
            mAvailableBitrates = null;
            mCurrentBitrate = 0;
            mStreamUrl = null;
        }

        /**
         * Tells the video decoder its output surface is going away; once maybeRelease has nulled
         * the decoder this does nothing.
         */
        public void surfaceTeardown() {
            if (mVideoDecoder != null) {
                logMessage(Log.INFO, "StreamState", "videoDecoder output surface teardown");
                mVideoDecoder.teardownSurface();
            }
        }

        /**
         * Valid ids run from 0 to mBitratesCount - 1: with a count of 3, ids 0, 1 and 2 pass while
         * 3 and -1 fail; a count of 0 or -1 lets nothing pass.
         */
        public boolean isBitrateIdValid(int id) {
            if (id < 0 || id >= mBitratesCount) {
                return false;
            }
            return true;
        }

        /**
         * Called on whatever thread the client delivers frames on; the bytes are wrapped with both
         * timestamps and queued to the video decoder.
         */
        public void videoFrame(byte[] data, int size, long pts, long dts) {
            DecoderInputBuffer videoInputBuffer = DecoderInputBuffer.create(data, size, pts, dts);
            mVideoDecoder.push(videoInputBuffer);
        }

        /**
         * Audio input carries only a presentation timestamp.
         */
        public void audioFrame(byte[] data, int size, long pts) {
            DecoderInputBuffer audioInputBuffer = DecoderInputBuffer.create(data, size, pts);
            mAudioDecoder.push(audioInputBuffer);
        }

        /**
         * Codec configuration is pushed through the same push() as frames. Moving to CONNECTED
         * from CONNECTED_NO_STREAM also fires onInitializingStream.
         */
        public void videoInfo(Decoder.VideoDecoderInitParams videoInitParams) {
            setPlayerState(STATE_CONNECTED, true);

            DecoderInputBuffer videoInputBuffer = DecoderInputBuffer.create(videoInitParams);
            mVideoDecoder.push(videoInputBuffer);
        }

        /**
         * When video info already moved the state to CONNECTED, this call to setPlayerState
         * returns early and raises nothing.
         */
        public void audioInfo(Decoder.AudioDecoderInitParams audioInitParams) {
            setPlayerState(STATE_CONNECTED, true);
            DecoderInputBuffer audioInputBuffer = DecoderInputBuffer.create(audioInitParams);
            mAudioDecoder.push(audioInputBuffer);
        }

        public void resetAudioOut() {
            if (mAudioOutput != null && mAudioDecoder != null) {
                logMessage(Log.DEBUG, "StreamState", "AudioDecoder->AudioRenderer resetAudioOutput");
            }
        }

        /**
         * Full teardown before a StreamState is dropped: both decoders are terminated and nulled,
         * the audio output is terminated but its reference kept. Used by handleTerminateIntern,
         * onReconnecting and handleRelease.
         */
        public void maybeRelease() {
            logMessage(Log.INFO, "StreamState", "maybeRelease");
            if (mVideoDecoder != null) {
                logMessage(Log.DEBUG, "StreamState", "maybeRelease video decoder");
                mVideoDecoder.terminate();
                mVideoDecoder = null;
                logMessage(Log.DEBUG, "StreamState", "maybeRelease video decoder - done");
            }
            if (mAudioDecoder != null) {
                logMessage(Log.DEBUG, "StreamState", "maybeRelease audio decoder");
                mAudioDecoder.terminate();
                mAudioDecoder = null;
                logMessage(Log.DEBUG, "StreamState", "maybeRelease audio decoder - done");
            }

            synchronized (mAudioAccess) {
                if (mAudioOutput != null) {
                    logMessage(Log.DEBUG, "StreamState", "maybeRelease audio renderer");
                    mAudioOutput.terminate();
                    logMessage(Log.DEBUG, "StreamState", "maybeRelease audio renderer - done");
                }
            }
            logMessage(Log.INFO, "StreamState", "maybeRelease - done");
        }

        /**
         * Terminates only decoders reporting initialized() and, unlike maybeRelease, keeps the
         * decoder references in place. Used by handleDisconnect, by the move to
         * CONNECTED_NO_STREAM and by handleRelease.
         */
        public void maybeReleaseDecoders() {
            logMessage(Log.INFO, "StreamState", "maybeReleaseDecoders");
            if (mVideoDecoder != null) {
                if (mVideoDecoder.initialized()) {
                    logMessage(Log.DEBUG, "StreamState", "maybeReleaseDecoders video decoder");
                    mVideoDecoder.terminate();
                }
            }
            if (mAudioDecoder != null) {
                if (mAudioDecoder.initialized()) {
                    logMessage(Log.DEBUG, "StreamState", "maybeReleaseDecoders audio decoder");
                    mAudioDecoder.terminate();
                }
            }

            synchronized (mAudioAccess) {
                if (mAudioOutput != null) {
                    logMessage(Log.DEBUG, "StreamState", "maybeReleaseDecoders audio renderer");
                    mAudioOutput.terminate();
                }
            }
            logMessage(Log.INFO, "StreamState", "maybeReleaseDecoders - done");
        }

        /**
         * Every call counts as a switch, even when the bitrate is unchanged. The list is copied,
         * so later writes to the caller's array do not reach it; a null or empty list leaves no
         * table and a count of -1.
         */
        void bitrateChanged(int new_bitrate, int[] availableBitrates) {
            logMessage(Log.INFO, "StreamState", "bitrateChanged");
            mStreamBitrateSwitches++;
            this.mCurrentBitrate = new_bitrate;
            if (availableBitrates != null && availableBitrates.length != 0) {
                mAvailableBitrates = Arrays.copyOf(availableBitrates, availableBitrates.length);
                mBitratesCount = mAvailableBitrates.length;
            } else {
                mAvailableBitrates = null;
                mBitratesCount = -1;
            }
            logMessage(Log.INFO, "StreamState", "bitrateChanged - done");
        }

        /**
         * Looks an index up in the table, or returns -1: with {500, 1000, 2000}, id 1 gives 1000
         * and id 3 gives -1.
         */
        public int getBitrateById(int id) {
            if (mAvailableBitrates != null && mBitratesCount > id && id >= 0) {
                return mAvailableBitrates[id];
            }

            return -1;
        }

        /**
         * Forwarded only once a client exists; before that, handleConnect passes the flag stored
         * in PlayerState when it creates the client.
         */
        public void setAutoReconnect(boolean autoReconnect) {
            if (mZixiClient != null) {
                mZixiClient.setAutoReconnect(autoReconnect);
            }

        }
    }

    /**
     * Created on the first handleConnect and kept across disconnects and reconnects.
     * handleDisconnect, handleSetBitrate and handleUpdateZixiStats call it directly, so they
     * expect a connect to have created it.
     */
    private ZixiClient mZixiClient;

    /**
     * Bound to mPlayerThread's looper, so every handle method it calls runs on that one thread,
     * one message at a time.
     */
    private ZixiPlayerHandler mPlayerHandler;
    private HandlerThread mPlayerThread;
    private StreamState mStreamState;
    private PlayerState mPlayerState;
    private EventsDispatcher mDispatcher;
    private Logger mLogger;

    /**
     * Each method posts a Runnable to the caller's handler and checks the weak reference only when
     * it runs, so events queued after the listener is collected or cleared are dropped. If no
     * listener was given, the handler is also null and nothing is posted.
     */
    private class EventsDispatcher {
        private final WeakReference<ZixiPlayerEvents> mEvents;
        private final Handler mHandler;

        EventsDispatcher(ZixiPlayerEvents events, Handler handler) {
            if (events != null) {
                mEvents = new WeakReference<>(events);
                mHandler = handler;
            } else {
                mEvents = null;
                mHandler = null;
            }
        }

        void onConnecting() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onConnecting();
                        }
                    }
                });
            }
        }

        void onConnected(final String url) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onConnected(url);
                        }
                    }
                });
            }
        }

        void onFailedToConnect(final String url, final int error) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onFailedToConnect(url, error);
                        }
                    }
                });
            }
        }

        /**
         * Maps the decoder's first frame to the listener's onPlaybackStarted.
         */
        void onRenderedFirstFrame() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onPlaybackStarted();
                        }
                    }
                });
            }
        }

        /**
         * Maps the CONNECTED_NO_STREAM to CONNECTED transition to the listener's
         * onSourceConnected.
         */
        void onInitializingStream() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onSourceConnected();
                        }
                    }
                });
            }
        }

        void streamAspectRatio(final float new_ar) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onStreamAspectRatioChanged(new_ar);
                        }
                    }
                });
            }
        }

        public void onDisconnected() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onDisconnected();
                        }
                    }
                });
            }
        }

        void onVideoFormatChanged(final String type, final int width, final int height) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onVideoFormatChanged(type, width, height);
                        }
                    }
                });
            }
        }

        void onAudioFormatChanged(final String type, final int newAudioChannels, final int newAudioSampleRate) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onAudioFormatChanged(type, newAudioChannels, newAudioSampleRate);
                        }
                    }
                });
            }
        }

        /**
         * count is the list length, or -1 when the client sent no list.
         */
        void onStreamBitrateChanged(final int newBitrate, final int[] availableBitrates, final int count) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onStreamBitrateChanged(newBitrate, availableBitrates, count);
                        }
                    }
                });
            }
        }

        /**
         * Queued Runnables still run, but after this their get() returns null and they skip the
         * listener.
         */
        public void clear() {
            if (mEvents != null) {
                mEvents.clear();
            }
        }

        /**
         * Besides posting the event, this releases the current StreamState, installs a fresh one
         * and asks the client to reconnect, all on the thread that delivered onConnectionLost. The
         * new StreamState is in place before reconnect() so frames arriving afterwards reach fresh
         * decoders.
         */
        public void onReconnecting() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onReconnecting();
                        }
                    }
                });
            }
            mStreamState.maybeRelease();
            mStreamState = new StreamState();
            mZixiClient.reconnect();
        }

        public void onReconnected() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvents != null && mEvents.get() != null) {
                            mEvents.get().onReconnected();
                        }
                    }
                });
            }
        }
    }

    /**
     * Marks that no ratio has been reported yet, so the first check always sends one.
     */
    private static final float NO_ASPECT_RATIO = -1;

    /**
     * Field initializers run before this body, so mZixiEvents and mOutputTeardownEventsHandler
     * already exist here; the StreamState is built after mLogger because its decoders take the
     * logger.
     */
    ZixiPlayerImpl(ZixiPlayerEvents dispatcher, Handler eventHandler) {
        mDispatcher = new EventsDispatcher(dispatcher, eventHandler);
        mPlayerThread = new HandlerThread("ZixiPlayerThread");
        mLogger = new Logger(new ZixiLogEvents() {
            @Override
            public void logMessage(int level, String tag, String message) {
                // Without a live callback, only WARN, ERROR and ASSERT reach android Log; with
                // one, every level goes to it.
                if (mLogEventsHandler == null || mLogEventsHandler.get() == null) {
                    if (level >= Log.WARN)
                        Log.println(level, tag, message);
                } else {
                    mLogEventsHandler.get().logMessage(level, tag, message);
                }
            }
        });
        // The thread must be started before getLooper(), which returns null for a HandlerThread
        // that is not alive.
        mPlayerThread.start();
        mPlayerHandler = new ZixiPlayerHandler(this, mPlayerThread.getLooper());
        mPlayerState = new PlayerState();
        mPlayerState.reset();
        mStreamState = new StreamState();
        mOutputHolder = new OutputSurfaceHolder(mOutputTeardownEventsHandler);
    }

    /**
     * After release() nulls mLogger, calls are silently dropped.
     */
    void logMessage(int level, String tag, String message) {
        if (mLogger != null)
            mLogger.logMessage(level, tag, message);
    }

    /**
     * Runs after a decoder failed to initialize. The URL is read after maybeRelease, which nulls
     * the decoders but keeps the same StreamState, so the URL recorded at connect is still there.
     * Then a new StreamState with ready decoders replaces it for the next connect.
     */
    private void handleTerminateIntern() {
        logMessage(Log.VERBOSE, TAG, "handleTerminateIntern");
        mZixiClient.disconnect();
        mStreamState.maybeRelease();
        setPlayerState(STATE_DISCONNECTED, false);
        if (mDispatcher != null) {
            mDispatcher.onFailedToConnect(mStreamState.mStreamUrl, ZixiError.ZIXI_ERROR_STREAM_HAS_CODEC_NOT_SUPPORTED);
        }
        mStreamState = new StreamState();
        logMessage(Log.VERBOSE, TAG, "handleTerminateIntern - done");
    }

    /**
     * Copies the client's counters into StreamState and schedules the next tick one second later.
     * A null statistics result schedules nothing, which stops the periodic poll until a successful
     * handleConnect starts it again.
     */
    private void handleUpdateZixiStats() {
        ZixiClient.ZixiClientStatistics networkData = mZixiClient.getNetworkStatistics();
        if (networkData != null) {
            this.mStreamState.mDroppedPackets = networkData.droppedPackets;
            this.mStreamState.mUnrecoveredPackets = networkData.unrecoveredPackets;
            this.mStreamState.mNetworkBitrate = networkData.networkBitrate;
            this.mStreamState.mRecoveredPackets = networkData.recoveredPackets;
            mStreamState.mJitter = networkData.jitter;
            mStreamState.mRtt = networkData.rtt;
            String sessionDebug = logSessionData(networkData);
            logMessage(Log.DEBUG, TAG, "handleUpdateZixiStats network data " + sessionDebug);
            mPlayerHandler.statisticsTick();
        }
    }

    /**
     * With both sessions present and queue sizes 4, 2 and 7, the result is "Audio 4 2 Video 7".
     */
    private String streamStateStatsToLog(ZixiPlayerSessionStatistics info) {
        if (info != null) {
            StringBuilder builder = new StringBuilder();
            if (info.audioDecoderSession != null) {
                builder.append("Audio ").append(String.valueOf(info.audioQueueSize)).append(" ").append(String.valueOf(info.audioPlaybackQueueSize));
            }
            if (info.videoDecoderSession != null) {
                if (info.audioDecoderSession != null)
                    builder.append(" ");
                builder.append("Video ").append(info.videoQueueSize);
            }
            return builder.toString();
        } else {
            return "No Player information";
        }
    }

    private String logSessionData(ZixiClient.ZixiClientStatistics entry) {
        if (entry != null) {
            // E.g. 3 unrecovered packets at bitrate 2500 gives "unrecovered 3 bitrate 2500".
            return String.format("unrecovered %d bitrate %d", entry.unrecoveredPackets, entry.networkBitrate);
        } else {
            return " no connection data";
        }
    }

    private void maybeReleaseDecoders() {
        if (mStreamState != null) {
            mStreamState.maybeReleaseDecoders();
        }
    }

    /**
     * Monitor the caller waits on in disconnect() and release(); handleDisconnect wakes it with
     * notifyAll and handleRelease with notify.
     */
    private Object mTerminateWaitLock = new Object();

    /**
     * Runs on the player thread for release(): disconnects the client, drops the handler, resets
     * and drops PlayerState, releases decoders both ways and drops StreamState. Only then does it
     * wake the thread blocked in release().
     */
    private void handleRelease() {
        logMessage(Log.INFO, TAG, "handleRelease");

        if (mZixiClient != null) {
            mZixiClient.disconnect();
        }
        mPlayerHandler = null;

        if (mPlayerState != null) {
            mPlayerState.reset();
        }
        mPlayerState = null;
        if (mStreamState != null) {
            mStreamState.maybeReleaseDecoders();
            mStreamState.maybeRelease();
        }
        mStreamState = null;

        synchronized (mTerminateWaitLock) {
            mTerminateWaitLock.notify();
        }
        logMessage(Log.INFO, TAG, "handleRelease - done");
    }

    /**
     * BITRATE_ID_USE_AUTO asks for automatic selection; a valid index is looked up and its bitrate
     * sent; an invalid index, or a lookup that gives -1, sends nothing.
     */
    private void handleSetBitrate(int id) {
        logMessage(Log.INFO, TAG, "handleSetBitrate " + id);
        if (id == BITRATE_ID_USE_AUTO) {
            mZixiClient.setStreamBitrate(-1);
        } else if (mStreamState.isBitrateIdValid(id)) {
            int bitrate = mStreamState.getBitrateById(id);
            if (bitrate != -1) mZixiClient.setStreamBitrate(bitrate);
        }
        logMessage(Log.INFO, TAG, "handleSetBitrate - done");
    }

    /**
     * Acts only when the flag changes. The stored value is what handleConnect passes to a new
     * client, and StreamState.setAutoReconnect forwards it to an existing client.
     */
    private void handleSetAutoReconnect(boolean autoReconnect) {
        logMessage(Log.INFO, TAG, "handleSetAutoReconnect");
        if (mPlayerState != null ) {
            if (mPlayerState.autoReconnect != autoReconnect) {
                logMessage(Log.DEBUG, TAG, "handleSetAutoReconnect " + String.valueOf(mPlayerState.autoReconnect) + " -> " + String.valueOf(autoReconnect));
                mPlayerState.autoReconnect = autoReconnect;
                if (mStreamState != null) {
                    logMessage(Log.DEBUG, TAG, "handleSetAutoReconnect connected");
                    mStreamState.setAutoReconnect(autoReconnect);
                }
            }
        }
        logMessage(Log.INFO, TAG, "handleSetAutoReconnect");
    }

    private void handleVideoTrackChanged(Decoder.VideoDecoderInitParams videoParams) {

    }

    private void handleAudioTrackChanged(Decoder.AudioDecoderInitParams audioParams) {

    }

    /**
     * With 1920x1080 the ratio is 1.7778 and is reported the first time; a later 1280x720 gives
     * the same ratio and no event; 1440x1080 gives 1.3333 and is reported. Runs under the
     * PlayerState lock on the client callback thread.
     */
    private void checkAspectRatio(Decoder.VideoDecoderInitParams videoParams) {
        float ar = (float) videoParams.width / (float) videoParams.height;
        synchronized (mPlayerState) {
            if (mPlayerState.reportedAspectRatio == NO_ASPECT_RATIO || (Math.abs(ar - mPlayerState.reportedAspectRatio) > ASPECT_RATIO_EPSILON)) {
                mPlayerState.reportedAspectRatio = ar;
                logMessage(Log.INFO, TAG, "checkAspect ratio, AR changed");
                if (mDispatcher != null) {
                    mDispatcher.streamAspectRatio(ar);
                }
            }
        }
    }


    /**
     * Static, holding the player only weakly, so queued messages do not keep the player alive; a
     * message that arrives after the player is collected is ignored.
     */
    private static class ZixiPlayerHandler extends Handler {
        private static final int MSG_ID_CONNECT = 0;
        private static final int MSG_ID_DISCONNECT = 1;
        private static final int MSG_ID_SET_OUTPUT = 2;
        private static final int MSG_ID_VIDEO_TRACK_CHANGED = 3;
        private static final int MSG_ID_AUDIO_TRACK_CHANGED = 4;
        private static final int MSG_ID_CHANGE_BITRATE = 5;
        private static final int MSG_ID_RELEASE = 6;
        private static final int MSG_ID_SET_AUTO_RECONNECT = 7;

        private static final int MSG_ID_STATISTICS_TICK = 8;
        private static final int MSG_ID_TERMINATE_INTERN = 9;
        private final WeakReference<ZixiPlayerImpl> mPlayer;

        public ZixiPlayerHandler(ZixiPlayerImpl zixiPlayer, Looper looper) {
            super(looper);
            mPlayer = new WeakReference<ZixiPlayerImpl>(zixiPlayer);
        }

        @Override
        public void handleMessage(Message msg) {
            ZixiPlayerImpl player = mPlayer != null ? mPlayer.get() : null;
            if (player == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ID_CONNECT:
                    // Connect, disconnect and release drop any pending statistics tick first; a
                    // successful handleConnect starts a new one.
                    removeMessages(MSG_ID_STATISTICS_TICK);
                    ConnectMessage connectMessage = (ConnectMessage) msg.obj;
                    player.handleConnect(connectMessage.url, connectMessage.username, connectMessage.password, connectMessage.decryptionKey, connectMessage.latency);
                    break;
                case MSG_ID_DISCONNECT:
                    removeMessages(MSG_ID_STATISTICS_TICK);
                    player.handleDisconnect();
                    break;
                case MSG_ID_SET_OUTPUT:
                    player.handleSetOutput(msg.obj);
                    break;
                case MSG_ID_VIDEO_TRACK_CHANGED:
                    player.handleVideoTrackChanged((Decoder.VideoDecoderInitParams) msg.obj);
                    break;
                case MSG_ID_AUDIO_TRACK_CHANGED:
                    player.handleAudioTrackChanged((Decoder.AudioDecoderInitParams) msg.obj);
                    break;
                case MSG_ID_CHANGE_BITRATE:
                    // setActiveBitrate boxes the int id as an Integer in msg.obj.
                    player.handleSetBitrate((Integer) msg.obj);
                    break;
                case MSG_ID_RELEASE:
                    removeMessages(MSG_ID_STATISTICS_TICK);
                    player.handleRelease();
                    break;
                case MSG_ID_SET_AUTO_RECONNECT:
                    player.handleSetAutoReconnect((Boolean) msg.obj);
                    break;
                case MSG_ID_STATISTICS_TICK:
                    player.handleUpdateZixiStats();
                    break;
                case MSG_ID_TERMINATE_INTERN:
                    player.handleTerminateIntern();
                    break;
                default:
                    break;
            }
        }

        public void terminateInternal() {
            sendEmptyMessage(MSG_ID_TERMINATE_INTERN);
        }

        /**
         * Bundles the connect arguments into one immutable object for msg.obj.
         */
        private static class ConnectMessage {
            public final String url;
            public final String username;
            public final String password;
            public final int latency;
            public final String decryptionKey;

            private ConnectMessage(String url, String username, String password, String key, int latency) {
                this.url = url;
                this.username = username;
                this.password = password;
                this.latency = latency;
                this.decryptionKey = key;
            }

            public static ConnectMessage create(String url, String username, String password, String key, int latency) {
                return new ConnectMessage(url, username, password, key, latency);
            }
        }

        public void connect(String url, String username, String password, String key, int latency) {
            sendMessage(obtainMessage(MSG_ID_CONNECT, ConnectMessage.create(url, username, password, key, latency)));
        }

        public void disconnect() {
            sendEmptyMessage(MSG_ID_DISCONNECT);
        }

        /**
         * Null outputs are never posted; setSurface handles null on the caller's thread instead.
         */
        public void setOutput(Object output) {
            if (output != null) {
                sendMessage(obtainMessage(MSG_ID_SET_OUTPUT, output));
            }
        }

        public void release() {
            sendEmptyMessage(MSG_ID_RELEASE);
        }

        public void videoTrackChanged(Decoder.VideoDecoderInitParams videoParams) {
            sendMessage(obtainMessage(MSG_ID_VIDEO_TRACK_CHANGED, videoParams));
        }

        public void audioTrackChanged(Decoder.AudioDecoderInitParams msg) {
            sendMessage(obtainMessage(MSG_ID_AUDIO_TRACK_CHANGED, msg));
        }

        public void setActiveBitrate(int id) {
            sendMessage(obtainMessage(MSG_ID_CHANGE_BITRATE, id));
        }

        public void setAutoReconnect(boolean autoReconnect) {
            sendMessage(obtainMessage(MSG_ID_SET_AUTO_RECONNECT, autoReconnect));
        }

        /**
         * Each handled tick schedules the next one 1000 ms later, so ticks repeat at about one per
         * second.
         */
        public void statisticsTick() {
            sendEmptyMessageDelayed(MSG_ID_STATISTICS_TICK, 1000);
        }
    }

    /**
     * Client first, then decoders, then the state, without the PlayerState lock since this is the
     * player thread. The notifyAll at the end wakes the caller blocked in disconnect(), which had
     * already set DISCONNECTING.
     */
    private void handleDisconnect() {
        logMessage(Log.DEBUG, TAG, "handleDisconnect");
        mZixiClient.disconnect();
        logMessage(Log.VERBOSE, TAG, "handleDisconnect - zixi connection cleaned up");
        mStreamState.maybeReleaseDecoders();
        logMessage(Log.VERBOSE, TAG, "handleDisconnect - decoders deleted");
        setPlayerState(STATE_DISCONNECTED, false);
        if (mDispatcher != null) {
            mDispatcher.onDisconnected();
        }
        synchronized (mTerminateWaitLock) {
            mTerminateWaitLock.notifyAll();
        }
        logMessage(Log.DEBUG, TAG, "handleDisconnect - done");
    }

    /**
     * Client callbacks: source and connection events become state transitions, while frames and
     * codec info are routed into the current StreamState.
     */
    private ZixiClientEvents mZixiEvents = new ZixiClientEvents() {
        @Override
        public void onSourceConnected() {
            // Coming from CONNECTED_NO_STREAM, this transition also fires onInitializingStream.
            setPlayerState(STATE_CONNECTED, true);
        }

        @Override
        public void onSourceDisconnected() {
            // Moving here releases the decoders, except when the previous state was RECONNECTING.
            setPlayerState(STATE_CONNECTED_NO_STREAM, true);
        }

        @Override
        public void onConnectionLost() {
            // RECONNECTING is recorded before the dispatcher swaps in a fresh StreamState, so the
            // restore that follows keeps the new decoders.
            setPlayerState(STATE_RECONNECTING, true);
            if (mDispatcher != null)
                mDispatcher.onReconnecting();
        }

        @Override
        public void onConnectionRestored() {
            // The event is posted before the state changes; since the previous state is
            // RECONNECTING, setPlayerStateIntern keeps the decoders.
            if (mDispatcher != null)
                mDispatcher.onReconnected();
            setPlayerState(STATE_CONNECTED_NO_STREAM, true);
        }

        @Override
        public void onVideoFrame(byte[] data, int size, long pts, long dts) {
            if (mStreamState != null) {
                mStreamState.videoFrame(data, size, pts, dts);
            }
        }

        @Override
        public void onAudioFrame(byte[] data, int size, long pts) {
            if (mStreamState != null) {
                mStreamState.audioFrame(data, size, pts);
            }
        }

        @Override
        public void onVideoInfo(int videoType, byte[] spsData, int spsLength, byte[] ppsData, int ppsLength, byte[] vpsData, int vpsLength, int videoWidth, int videoHeight, float ar) {

            // The output holder goes into the parameters so the video decoder gets the current
            // surface; the aspect ratio is checked even when there is no StreamState.
            Decoder.VideoDecoderInitParams videoParams = AndroidDecoder.createVideoDecoderParams(videoType, spsData, vpsData, ppsData, videoWidth, videoHeight, ar, mOutputHolder);
            checkAspectRatio(videoParams);
            if (mStreamState != null) {
                mStreamState.videoInfo(videoParams);
            }
        }

        @Override
        public void onAudioInfo(int type, int audioCodecParams1, int audioCodecParams2, int audioCodecParams3, int bitrate) {
            logMessage(Log.WARN, TAG, "onAudioInfo");
            if (mStreamState != null) {
                Decoder.AudioDecoderInitParams audioParams = AndroidDecoder.createAudioDecoderParams(type, audioCodecParams1, audioCodecParams2, audioCodecParams3, bitrate);
                mStreamState.audioInfo(audioParams);
            } else {
                logMessage(Log.ERROR, TAG, "No internal stream state");
            }
        }

        @Override
        public void onStreamBitrateChanged(int recommendedBitrate, int[] availableBitrates) {
            // A recommended bitrate of 0 is ignored entirely, and the stream state is updated only
            // when a dispatcher exists.
            if (recommendedBitrate != 0) {
                if (mDispatcher != null) {
                    mStreamState.bitrateChanged(recommendedBitrate, availableBitrates);
                    if (availableBitrates != null)
                        mDispatcher.onStreamBitrateChanged(recommendedBitrate, availableBitrates, availableBitrates.length);
                    else
                        mDispatcher.onStreamBitrateChanged(recommendedBitrate, null, -1);
                }
            }
        }
    };

    private void handleTeardown() {
        logMessage(Log.DEBUG, TAG, "handlerTeardown");
        logMessage(Log.DEBUG, TAG, "handlerTeardown - done");
    }

    /**
     * Ignored when already connected. The client is built once, choosing the V21 class from
     * Lollipop up and V19 below; new Handler() here binds to the player thread's looper because
     * this method runs on it. A result of 0 means success; any other value is passed on as the
     * error code to onFailedToConnect.
     */
    private void handleConnect(String url, String username, String password, String key, int latency) {
        logMessage(Log.DEBUG, TAG, "handleConnect");
        if (!connected()) {
            setPlayerState(STATE_CONNECTING, true);

            if (mDispatcher != null) {
                mDispatcher.onConnecting();
            }

            if (mZixiClient == null) {
                // The flag is given to the client only at creation; later changes reach it through
                // setAutoReconnect.
                boolean autoReconnect = autoReconnect();
                logMessage(Log.INFO, TAG, "handleConnect: ZixiClient(" + url + "@ " + latency + " , autoReconnect?" + String.valueOf(autoReconnect) + ")");
                if (C.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mZixiClient = new ZixiClientV21(mZixiEvents, autoReconnect, new Handler(), mLogger);
                } else {
                    mZixiClient = new ZixiClientV19(mZixiEvents, autoReconnect, new Handler(), mLogger);
                }
            }

            if (username == null) {
                logMessage(Log.WARN, TAG, "handleConnect: username, defaulting!!!");
                // A null username is replaced by C.DEVICE_DEBUG_INFO before the client sees it.
                username = C.DEVICE_DEBUG_INFO;
            }
            int result = mZixiClient.connect(url, username, password, key, latency);
            if (result == 0) {
                logMessage(Log.INFO, TAG, "handleConnect ok");
                // Kept in StreamState so handleTerminateIntern can name the URL in its failure
                // event.
                mStreamState.mStreamUrl = new String(url);
                if (mDispatcher != null) {
                    mDispatcher.onConnected(mStreamState.mStreamUrl);
                }
                mPlayerHandler.statisticsTick();
            } else {
                logMessage(Log.INFO, TAG, "handleConnect failed");
                setPlayerState(STATE_DISCONNECTED, true);
                if (mDispatcher != null) {
                    mDispatcher.onFailedToConnect(url, result);
                }
            }
        } else {
            logMessage(Log.WARN, TAG, "handleConnect -> player already connected");
        }
        logMessage(Log.DEBUG, TAG, "handleConnect - done");
    }

    private void handleSetOutput(Object output) {
        logMessage(Log.DEBUG, TAG, "handleSetOutput");
        mOutputHolder.set(output);
        logMessage(Log.DEBUG, TAG, "handleSetOutput - done");
    }

    /**
     * Callers off the player thread pass true to take the PlayerState lock; handleDisconnect and
     * handleTerminateIntern pass false.
     */
    private void setPlayerState(int state, boolean synchronous) {
        if (synchronous) {
            synchronized (mPlayerState) {
                setPlayerStateIntern(state);
            }
        } else {
            setPlayerStateIntern(state);
        }
    }

    /**
     * Setting the same state again does nothing. CONNECTING stamps connectedStartTime. Entering
     * CONNECTED_NO_STREAM releases decoders unless the old state was RECONNECTING: CONNECTED to
     * CONNECTED_NO_STREAM releases them, RECONNECTING to CONNECTED_NO_STREAM keeps them.
     */
    private void setPlayerStateIntern(int state) {
        if (state == mPlayerState.state) {
            return;
        }
        boolean reconnect = false;
        if (mPlayerState.state == STATE_CONNECTED_NO_STREAM && state == STATE_CONNECTED) {
            if (mStreamState != null) {
                mStreamState.resetAudioOut();
            }

            if (mDispatcher != null) {
                mDispatcher.onInitializingStream();
            }
        }
        if (mPlayerState.state == STATE_RECONNECTING) {
            reconnect = true;
        }
        // Logged at ERROR, which is at or above WARN, so transitions reach android Log even with
        // no log callback set.
        logMessage(Log.ERROR, TAG, "playerState " + stateToStr(mPlayerState.state) + " -> " + stateToStr(state));
        mPlayerState.state = state;
        switch (state) {
            case STATE_CONNECTING:
                mPlayerState.connectedStartTime = C.getSystemTimestampMicro();
                break;
            case STATE_CONNECTED_NO_STREAM:
                // decoders are kept while recovering from a lost connection
                if (!reconnect) {
                    maybeReleaseDecoders();
                }
                break;
        }
    }

    /**
     * Any value not listed maps to "Unknown".
     */
    static String stateToStr(int state) {
        switch (state) {
            case STATE_CONNECTING:
                return "Connecting";
            case STATE_INIT_CODECS:
                return "Init codecs";
            case STATE_PLAYBACK:
                return "Playback";
            case STATE_PAUSED:
                return "Paused";
            case STATE_DISCONNECTING:
                return "Disconnecting";
            case STATE_DISCONNECTED:
                return "Disconnected";
            case STATE_CONNECTED_NO_STREAM:
                return "Connected - no stream";
            case STATE_CONNECTED:
                return "Connected";
            case STATE_RECONNECTING:
                return "Reconnecting";
        }
        return "Unknown";
    }


    /**
     * Blocks the caller until handleRelease has run on the player thread, then drops the
     * dispatcher, surface holder and logger and ends the thread. An interrupt ends the wait early
     * and teardown goes on anyway.
     */
    @Override
    public void release() {
        // The message is posted while this lock is held, and handleRelease must take the same lock
        // to notify, so the notify cannot happen before wait() releases the lock and the wakeup is
        // never lost.
        synchronized (mTerminateWaitLock) {
            mPlayerHandler.release();
            logMessage(Log.VERBOSE, TAG, "release - wait");
            try {
                mTerminateWaitLock.wait();
            } catch (InterruptedException e) {

            }
            logMessage(Log.VERBOSE, TAG, "release - done");

            mDispatcher.clear();
            mDispatcher = null;

            mOutputHolder.clear();
            mOutputHolder = null;

            mStreamState = null;

            logMessage(Log.WARN, TAG, "release - player terminated");
            mLogger.terminate();
            mLogger = null;
            C.terminateHandlerThread(mPlayerThread);
            mPlayerThread = null;
        }
    }

    @Override
    public void setLogCallback(ZixiLogEvents logEvents) {
        // Held weakly, so the caller must keep its own reference; once it is collected, logging
        // falls back to android Log.
        mLogEventsHandler = new WeakReference<ZixiLogEvents>(logEvents);
    }

    @Override
    public boolean connected() {
        // Reads the state without the PlayerState lock.
        return mPlayerState.state != STATE_DISCONNECTED && mPlayerState.state != STATE_DISCONNECTING;
    }

    /**
     * Returns false once handleRelease has dropped mPlayerState.
     */
    @Override
    public boolean autoReconnect() {
        if (mPlayerState != null) {
            return mPlayerState.autoReconnect;
        }
        return false;
    }

    @Override
    public void setAutoReconnect(boolean autoReconnect) {
        // Only posted, so autoReconnect() called right after may still return the old value.
        mPlayerHandler.setAutoReconnect(autoReconnect);
    }

    /**
     * Does nothing when not connected. Otherwise it sets DISCONNECTING under the lock, posts the
     * disconnect while holding mTerminateWaitLock, and waits for handleDisconnect's notifyAll.
     */
    @Override
    public void disconnect() {
        if (connected()) {
            setPlayerState(STATE_DISCONNECTING, true);
            synchronized (mTerminateWaitLock) {
                mPlayerHandler.disconnect();
                try {
                    logMessage(Log.INFO, TAG, "disconnect - waiting for backend");
                    mTerminateWaitLock.wait();
                    logMessage(Log.INFO, TAG, "disconnect - waiting done");
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns at once; the outcome arrives as onConnected or onFailedToConnect, and handleConnect
     * checks connected() again on the player thread.
     */
    @Override
    public void connect(String url, String username, String password, String key, int latency) {
        if (!connected()) {
            mPlayerHandler.connect(url, username, password, key, latency);
        }
    }


    private OutputSurfaceHolder mOutputHolder;
    /**
     * When the holder tears its surface down, the current video decoder, if any, is told to
     * release its use of it.
     */
    private final OutputSurfaceHolder.OutputSurfaceEvents mOutputTeardownEventsHandler = new OutputSurfaceHolder.OutputSurfaceEvents() {
        @Override
        public void onSurfaceTeardown() {
            if (mStreamState != null) {
                if (mStreamState.mVideoDecoder != null) {
                    logMessage(Log.INFO, TAG, "surfaceTeardown - notify decoder");
                    mStreamState.mVideoDecoder.teardownSurface();
                    logMessage(Log.INFO, TAG, "surfaceTeardown - notify decoder - done");
                }
            }
        }
    };

    /**
     * A non-null output is handed over on the player thread; null tears down at once on the
     * calling thread, decoder first and holder second.
     */
    @Override
    public void setSurface(Object output) {
        if (output != null) {
            mPlayerHandler.setOutput(output);
        } else {
            mStreamState.surfaceTeardown();
            mOutputHolder.teardown();
        }
    }

    /**
     * Tears down the holder first and the decoder second, the reverse of setSurface(null).
     */
    @Override
    public void surfaceTeardown() {
        mOutputHolder.teardown();
        mStreamState.surfaceTeardown();
    }


    @Override
    public String version() {
        return ZixiClient.getVersion();
    }

    /**
     * Returns a copy, so callers cannot change the stored table; null when no list has arrived.
     * Indexes into this array are the ids setCurrentBitrate takes.
     */
    @Override
    public int[] availableBitrates() {
        int[] bitrates = null;
        if (mStreamState != null && mStreamState.mAvailableBitrates != null) {
            bitrates = new int[mStreamState.mAvailableBitrates.length];
            for (int i = 0; i < mStreamState.mAvailableBitrates.length; i++) {
                bitrates[i] = mStreamState.mAvailableBitrates[i];
            }
        }
        return bitrates;
    }

    @Override
    public void setCurrentBitrate(int id) {
        // id is an index into availableBitrates() or BITRATE_ID_USE_AUTO; it is checked only
        // later, on the player thread.
        mPlayerHandler.setActiveBitrate(id);
    }

    /**
     * The last recommended bitrate from the client, 0 before any bitrate event, and
     * INVALID_BITRATE once there is no StreamState.
     */
    @Override
    public int currentBitrate() {
        int val = INVALID_BITRATE;
        if (mStreamState != null)
            val = mStreamState.mCurrentBitrate;
        return val;
    }

    /**
     * Full statistics only when both decoders and the audio output exist; video-only statistics
     * when just the video decoder exists; null when there is no video decoder, as after
     * maybeRelease, or no StreamState.
     */
    @Override
    public ZixiPlayerSessionStatistics getSessionInfo() {
        ZixiPlayerSessionStatistics info = null;
        if (mStreamState != null) {
            if (mStreamState.mVideoDecoder != null && mStreamState.mAudioDecoder != null && mStreamState.mAudioOutput != null) {
                AudioTrackWrap.AudioQueueStats audioQueueStats = mStreamState.mAudioOutput.getQueueStats();
                info = ZixiPlayerSessionStatistics.create(mStreamState.mAudioDecoder.sessionCounters(), mStreamState.mVideoDecoder.sessionCounters(),
                        mStreamState.mAudioDecoder.getQueueSize(), mStreamState.mVideoDecoder.getQueueSize(), audioQueueStats.avg, audioQueueStats.min, audioQueueStats.max,
                        mStreamState.mNetworkBitrate, mStreamState.mUnrecoveredPackets, mStreamState.mDroppedPackets, mStreamState.mStreamBitrateSwitches,
                        mStreamState.mAudioOutput.sampleRateFactor(), mStreamState.mJitter, mStreamState.mRtt);
            } else if (mStreamState.mVideoDecoder != null) {
                info = ZixiPlayerSessionStatistics.create(mStreamState.mVideoDecoder.sessionCounters(), mStreamState.mVideoDecoder.getQueueSize(),
                        mStreamState.mNetworkBitrate, mStreamState.mUnrecoveredPackets, mStreamState.mDroppedPackets, mStreamState.mStreamBitrateSwitches,
                        mStreamState.mJitter, mStreamState.mRtt);
            }
        }
        if (info != null) {
            logMessage(Log.VERBOSE, TAG, streamStateStatsToLog(info));
        }
        return info;
    }

    @Override
    public boolean setDisplayMode(int mode) {
        // only the fit (0) and crop (1) modes are accepted
        if (mode == DISPLAY_MODE_CROP || mode == DISPLAY_MODE_FIT) {
            // The mode is applied only if a video decoder exists, yet any accepted mode returns
            // true.
            if (mStreamState != null) {
                if (mStreamState.mVideoDecoder != null) {
                    mStreamState.mVideoDecoder.setDisplayMode(mode);
                }
            }
            return true;
        } else {
            logMessage(Log.WARN, TAG, "display mode is not ZixiPlayer.DISPLAY_MODE_FIT or ZixiPlayer.DISPLAY_MODE_CROP");
            return false;
        }
    }

    /**
     * A now() of -1 means no position and yields INVALID_PTS; otherwise the value is divided by
     * 300, so 27,000,000 becomes 90,000.
     */
    @Override
    public long getCurrentPTS90Khz() {
        if (mStreamState != null) {
            if (mStreamState.mAudioOutput != null) {
                long now = mStreamState.mAudioOutput.now(-1);
                if (now != -1) {
                    return now / 300;
                }
            }
        }
        return INVALID_PTS;
    }

}
