/*
 * Plays decoded PCM through an Android AudioTrack owned by a dedicated HandlerThread, and serves
 * as a StreamClock by mapping the track's playback head back to stream pts. The decoder thread
 * calls handleBuffer, which copies each chunk into a concurrent queue. On the handler thread,
 * initialize builds the track, handleWorkFirst starts it, and handleWork loops by reposting
 * itself: it plays one queued chunk per pass and records that chunk's pts and frame range in
 * SmartAudioRendererQueue under mPtsLock. About once a second the estimated backlog either drops
 * one queued chunk (below API 23) or nudges the playback speed (API 23 and up). terminate posts a
 * stop, waits on mStopLock until the handler thread has released the track, then joins the thread.
 */
package com.velnorel.playersdk.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.decoders.StreamClock;
import com.velnorel.playersdk.util.C;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioTrackWrap implements StreamClock {

    /**
     * Carries sample rate, channel count and PCM encoding from initialize() to the handler thread
     * as the object of a MSG_ID_INITIALIZE message.
     */
    private static class AudioTrackInitParams {
        public final int sampleRate;
        public final int channelCount;
        public final int pcmEncoding;

        AudioTrackInitParams(int sampleRate, int channelCount, int pcmEncoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.pcmEncoding = pcmEncoding;
        }
    }

    /**
     * Private copy of one decoded chunk and its pts, so the caller may reuse its ByteBuffer once
     * handleBuffer returns.
     */
    private static final class PlaybackBuffer {
        public final byte[] buffer;
        public final long pts;

        PlaybackBuffer(ByteBuffer buffer, int offset, int bufferSize, long pts) {

            this.buffer = new byte[bufferSize];
            ((Buffer) buffer).position(offset);
            buffer.get(this.buffer, 0, bufferSize);
            this.pts = pts;
        }
    }

    /**
     * Pushed counts chunks added on the decoder thread; pulled counts chunks the handler thread
     * removed by playing, dropping or resetting; checkQueueLevel uses pushed minus pulled as part
     * of its backlog estimate.
     */
    private volatile long mTotalPacketsPushed = 0;
    private volatile long mTotalPacketsPulled = 0;
    /**
     * mPtsLock serialises the handler thread's track and pts-queue updates with clock readers in
     * getCurrentPositionUs; mStopLock pairs terminate() with handleTerminate().
     */
    private Object mPtsLock = new Object();
    private Object mStopLock = new Object();
    private SmartAudioRendererQueue mSmartAudioRendererQueue;
    private ZixiLogEvents mLogEvents;
    private HandlerThread mAudioPlaybackThread;


    /**
     * Since decoderToRendererQueueDepth cannot be inspected and reported using the decoder's documented API,
     * estiamt the number of packets pushed from decoder thread vs. them being pulled/processed
     * by the audio renderer thread.
     */
    private long mDecoderToRendererQueueDepth = 0l;

    /**
     * Handler bound to the playback thread; every handle* method below runs on that thread.
     */
    private AudioTrackWrapHandler mAudioHandler;
    private Queue<PlaybackBuffer> mPlaybackBuffer;

    private AudioTrackInitParams mActiveAudioParams;
    private AudioTrack mAudioTrack;
    /**
     * Last speed applied to the track, compared against new requests so tiny changes are skipped;
     * handleWorkFirst seeds it with 1.5 to force the first 1.0 to be applied.
     */
    private float mAudioTrackPlaybackFactor;
    /**
     * -1 until a track has started playing; any other value is passed as the session id when a
     * track is created.
     */
    private int mActiveAudioSessionId;
    /**
     * Exponential average of per-second backlog minimums; -1 marks that no sample has been taken
     * since the track started.
     */
    private float mRunningWeightAverage;

    /**
     * One-second measuring window: start time in microseconds (0 means not started yet) and the
     * lowest and highest backlog seen inside it.
     */
    private long mRunningAvgCheckPoint;
    private int mRunningAvgMin;
    private int mRunningAvgMax;
    /**
     * Range of pts-queue sizes reported by getQueueStats, reset each time a track starts.
     */
    private int mQueueMin;
    private int mQueueMax;

    /**
     * Frames written to the track since play(), in the same unit as getPlaybackHeadPosition, so
     * the pts queue can translate head position into pts.
     */
    private long mPlaySampleCounter;
    private long mLastSpeedPlayTs;
    private float mSpeedPlayFactor;


    /**
     * Clamp for the track buffer: at 48 kHz stereo 16-bit, 250 ms is 12000 frames × 4 = 48000
     * bytes and 750 ms is 36000 × 4 = 144000 bytes.
     */
    private static final long MAX_BUFFER_DURATION_US       = 750000;
    private static final long MIN_BUFFER_DURATION_US       = 250000;
    private static final int  BUFFER_MULTIPLICATION_FACTOR = 4;

    private static final long PLAYSPEED_ADJUST_TIMEOUT_MS           = 1000;
    /**
     * Weight of the newest sample in the speed average: new = 0.5 × sample + 0.5 × old.
     */
    private static final float PLAYBACK_SPEED_AVERAGE_ALPHA_FACTOR  = 0.5f;
    private static final float MAX_PLAYBACK_SPEED_ADJUST_FACTOR     = 1.5f; // 150% max speed

    /**
     * Starts the playback thread right away; the synchronized block matches initialize(), which
     * rebuilds the same fields under the same lock.
     */
    public AudioTrackWrap(ZixiLogEvents logEvents) {
        mLogEvents = logEvents;
        mSmartAudioRendererQueue = new SmartAudioRendererQueue(logEvents);

        mPlaybackBuffer = new ConcurrentLinkedQueue<>();
        synchronized (this) {
            mAudioPlaybackThread = new HandlerThread("AudioPlayback");
            mAudioPlaybackThread.start();

            mAudioHandler = new AudioTrackWrapHandler(this, mAudioPlaybackThread.getLooper());

            mActiveAudioParams = null;
        }
        mActiveAudioSessionId = -1;
        mRunningWeightAverage = -1.0f;
    }

    public void terminate() {
        // Holding mStopLock while posting terminate means handleTerminate cannot enter its
        // mStopLock block, and so cannot notify, until wait() releases the lock; the notification
        // therefore cannot be missed.
        synchronized (mStopLock) {
            if (mAudioHandler != null) {
                logMessage(Log.DEBUG, "terminating");
                mAudioHandler.terminate();

                try {
                    // An interrupt is swallowed and shutdown carries on.
                    mStopLock.wait();
                } catch(InterruptedException e){
                }

                C.terminateHandlerThread(mAudioPlaybackThread);

                try { // this will ensure termination fully completes
                    mAudioPlaybackThread.join();
                } catch (InterruptedException e) {
                }
                // Clearing these fields lets a later initialize() build a new thread and handler.
                mAudioPlaybackThread = null;
                mAudioHandler = null;
                logMessage(Log.DEBUG, "terminating - done");
            }
        }
    }

    /**
     * Returns -1 when there is no track, queue or active params, or when the queue has no entry
     * for the head; otherwise returns the queue's pts plus a 27 MHz tick offset.
     */
    long getCurrentPositionUs(boolean sourceEnded) {
        synchronized (mPtsLock) {
            if ((mAudioTrack != null) && (mSmartAudioRendererQueue != null) && (mActiveAudioParams != null)) {
                // getPlaybackHeadPosition counts frames played since play(), the same unit as the
                // ranges stored by handleWork.
                return mSmartAudioRendererQueue.now(mAudioTrack.getPlaybackHeadPosition());
            }
        }
        return -1;
    }

    /**
     * Number of pts entries written to the track that the head has not yet moved past.
     */
    public int getQueueSize() {
        return (int)mSmartAudioRendererQueue.count();
    }

    /**
     * Returns the last requested speed only when a track is set up on API 23 or later, the only
     * case in which speed is changed; otherwise it returns 1.
     */
    public float sampleRateFactor() {
        float factor = 1.f;
        if ((mActiveAudioParams != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
            factor = mSpeedPlayFactor;
        }
        return factor;
    }
    public int sampleRate() {
        int rate = 0;
        if (mActiveAudioParams != null) {
            rate = mActiveAudioParams.sampleRate;
        }
        return rate;
    }


    /**
     * Posted so that setPlaybackParams runs on the playback thread; dropped once terminate() has
     * cleared the handler.
     */
    public void setAudioPlayrateFactor(float factor)  {
        if (mAudioHandler != null) {
            mAudioHandler.setAudioPlayrateFactor(factor);
        }
    }

    @Override
    public long now(long other) {
        return getCurrentPositionUs(false);
    }

    /**
     * Widens the running min/max with the current pts-queue size; the current size fills both the
     * avg and current slots.
     */
    public AudioQueueStats getQueueStats() {
        int curr = getQueueSize();

        if (mQueueMin > curr) {
            mQueueMin = curr;
        }
        if (mQueueMax < curr) {
            mQueueMax = curr;
        }

        return AudioQueueStats.create(mQueueMin,curr,mQueueMax, curr, mAudioTrackPlaybackFactor);
    }

    /**
     * Posts the setup to the handler thread, which first tears down any active track.
     */
    public void initialize(String mimeType, int numOfChannels, int samplesPerSecond, int pcmEncoding) {
        synchronized (this) {
            if (mAudioPlaybackThread == null) {
                /** Recreate the playback thread if terminate() released it */
                mAudioPlaybackThread = new HandlerThread("AudioPlayback");
                mAudioPlaybackThread.start();

                mAudioHandler = new AudioTrackWrapHandler(this, mAudioPlaybackThread.getLooper());

                mActiveAudioParams = null;
            }
        }
        // Argument order changes here: the handler takes channels before rate, while
        // AudioTrackInitParams takes rate first.
        mAudioHandler.initialize(numOfChannels, samplesPerSecond, pcmEncoding );
    }

    /**
     * Runs on the decoder thread; it only copies and enqueues, and the handler thread does the
     * playing. pts is unboxed into a long, so null throws.
     */
    public boolean handleBuffer(final ByteBuffer buffer, final Long pts, int startPosition, int size) {

        // The depth counter goes up here and down when handleWork or checkQueueLevel removes a
        // chunk.
        ++mTotalPacketsPushed;
        ++mDecoderToRendererQueueDepth;

        // 1. Add PlaybackBuffer
        mPlaybackBuffer.add(new PlaybackBuffer(buffer,startPosition, size, pts));

        return true;
    }

    /**
     * Holds the wrapper through a WeakReference, so pending messages do not keep it alive; once it
     * is collected, messages are ignored.
     */
    private static class AudioTrackWrapHandler extends Handler {

        private static final int MSG_ID_INITIALIZE                           = 0;
        private static final int MSG_ID_TERMINATE                            = 1;
        private static final int MSG_ID_WORK                                 = 2;
        private static final int MSG_ID_WORK_FIRST                           = 3;
        private static final int MSG_ID_RESET                                = 4;
        private static final int MSG_ID_SET_AUDIO_PLAYRATE_FACTOR            = 5;

        private final WeakReference<AudioTrackWrap> mAudioTrack;

        AudioTrackWrapHandler(AudioTrackWrap audioTrackWrap, Looper onLooper) {
            super(onLooper);
            mAudioTrack = new WeakReference<>(audioTrackWrap);
        }

        public void initialize(int channelCount, int sampleRate, int pcmEncoding) {
            sendMessage(obtainMessage(MSG_ID_INITIALIZE, new AudioTrackInitParams(sampleRate, channelCount, pcmEncoding)));
        }

        public void terminate() {
            sendEmptyMessage(MSG_ID_TERMINATE);
        }

        public void work(){
            sendEmptyMessage(MSG_ID_WORK);
        }

        public void workFirst() { sendEmptyMessage(MSG_ID_WORK_FIRST); }

        public void reset() {
            sendEmptyMessage(MSG_ID_RESET);
        }

        public void setAudioPlayrateFactor(float factor) {
            sendMessage(obtainMessage(MSG_ID_SET_AUDIO_PLAYRATE_FACTOR, factor));
        }

        @Override
        public void handleMessage(Message msg) {
            AudioTrackWrap audioTrack;

            if (this.mAudioTrack != null) {
                audioTrack = this.mAudioTrack.get();
            } else {
                audioTrack = null;
            }

            if (audioTrack == null) {
                return;
            }

            switch(msg.what) {
                case MSG_ID_INITIALIZE:
                    audioTrack.handleInitialize((AudioTrackInitParams)msg.obj);
                    break;
                case MSG_ID_TERMINATE:
                    // Drops pending work, first-work and reset messages so none of them touch the
                    // track after release; initialize and play-rate messages stay queued.
                    removeMessages(MSG_ID_WORK);
                    removeMessages(MSG_ID_WORK_FIRST);
                    removeMessages(MSG_ID_RESET);
                    audioTrack.handleTerminate();
                    break;
                case MSG_ID_WORK:
                    audioTrack.handleWork(false);
                    break;
                case MSG_ID_WORK_FIRST:
                    audioTrack.handleWorkFirst();
                    break;
                case MSG_ID_RESET:
                    audioTrack.handleReset();
                    break;
                case MSG_ID_SET_AUDIO_PLAYRATE_FACTOR:
                    audioTrack.handleSetAudioPlayrateFactor((Float)msg.obj);
                    break;
            }
        }
    }

    /**
     * Applies the speed only when it differs from the current one by more than 0.005, and only on
     * API 23+, where PlaybackParams exists; mSpeedPlayFactor records the request even when no
     * track exists.
     */
    private void handleSetAudioPlayrateFactor(float factor) {

        if (mAudioTrack != null) {

            if (Math.abs(factor - mAudioTrackPlaybackFactor) > 0.005f) {

                mAudioTrackPlaybackFactor = factor;

                logMessage(Log.DEBUG, "handleSetAudioPlayrate factor " + String.format("%.02f", factor));

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    PlaybackParams params = mAudioTrack.getPlaybackParams();
                    mAudioTrack.setPlaybackParams(params.setSpeed(factor));
                }
            }
        } else {
            logMessage(Log.DEBUG, "handleSetAudioPlayrate not playing!");
        }
        mSpeedPlayFactor = factor;
    }

    private void logMessage(int level, String msg) {
        if (mLogEvents != null) {
            mLogEvents.logMessage(level, "AudioRenderer", msg);
        }
    }

    /**
     * Below API 23 it discards waiting chunks and counts them as pulled, so pushed minus pulled
     * still equals the chunks left waiting.
     */
    private void handleReset() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mTotalPacketsPulled += mPlaybackBuffer.size();
            mPlaybackBuffer.clear();
        }
    }

    /**
     * Runs once per new track: resets stats, captures the session id, and calls play() before the
     * first write, then enters the work loop.
     */
    private void handleWorkFirst() {
        logMessage(Log.INFO, "handleWorkFirst");
        mRunningWeightAverage = -1.0f;
        mQueueMin = Integer.MAX_VALUE;
        mQueueMax= Integer.MIN_VALUE;
        mActiveAudioSessionId = mAudioTrack.getAudioSessionId();

        mLastSpeedPlayTs = System.currentTimeMillis();
        mPlaySampleCounter = 0;
        mAudioTrack.play();

        // Seeding 1.5 makes the 1.0 request below differ by more than 0.005, so the new track's
        // speed is explicitly set to normal.
        mAudioTrackPlaybackFactor = MAX_PLAYBACK_SPEED_ADJUST_FACTOR;
        handleSetAudioPlayrateFactor(1.0f);

        logMessage(Log.INFO, "handleWorkFirst -> loop");

        handleWork(true);
    }

    /**
     * Plays at most one chunk, then always reposts MSG_ID_WORK, so the loop keeps running while
     * terminate and play-rate messages interleave between passes.
     */
    private void handleWork(boolean firstSample) {
        if (!mPlaybackBuffer.isEmpty()) {

            PlaybackBuffer playbackBuffer = mPlaybackBuffer.poll();
            ++mTotalPacketsPulled;
            --mDecoderToRendererQueueDepth;

            // The frame range is recorded before the write, so a clock read during a blocking
            // write can already map those frames. Example: 4096 bytes of 16-bit stereo is 4096/4 =
            // 1024 frames, so the range is 0..1024 and the counter becomes 1024.
            synchronized (mPtsLock) {
                int pcmSize = getPcmFrameSize(mActiveAudioParams.pcmEncoding, mActiveAudioParams.channelCount);
                long next = mPlaySampleCounter + (playbackBuffer.buffer.length / pcmSize);
                mSmartAudioRendererQueue.addPts(playbackBuffer.pts, mPlaySampleCounter, next, mActiveAudioParams.sampleRate);
                mPlaySampleCounter = next;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // WRITE_BLOCKING waits until the track has taken every byte, which paces the loop
                // to the playback rate.
                mAudioTrack.write(playbackBuffer.buffer, 0, playbackBuffer.buffer.length, AudioTrack.WRITE_BLOCKING);
            } else {
                mAudioTrack.write(playbackBuffer.buffer, 0, playbackBuffer.buffer.length);
            }


            // The result is discarded; the call makes the pts queue drop entries already played,
            // keeping count() current for checkQueueLevel.
            now(0);

            checkQueueLevel();
        }
        mAudioHandler.work();
    }

    private void checkQueueLevel() {
        /** Decoder & Renderer most likely have packet queue,
         * Try to estimate level of packets that currently were pushed into renderers */
        final int curr = (int)(mSmartAudioRendererQueue.count() + mDecoderToRendererQueueDepth + (mTotalPacketsPushed - mTotalPacketsPulled));

        if (mRunningAvgMin > curr) {
            mRunningAvgMin = curr;
        }
        if (mRunningAvgMax < curr) {
            mRunningAvgMax = curr;
        }

        // The first measurement after initialize opens the window.
        if (0 == mRunningAvgCheckPoint) {
            mRunningAvgCheckPoint = C.getSystemTimestampMicro();
        }

        // After more than one second, the window's minimum backlog is taken as the steady level.
        if ((C.getSystemTimestampMicro() - mRunningAvgCheckPoint) > 1000000) {
            final int avg = mRunningAvgMin;

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 one waiting chunk is skipped when the backlog is above that minimum
                // and the minimum exceeds 2.
                if ((curr > avg) && (avg > 2)) {
                    /* Drop packet on minimal threshold */
                    // Counted as pulled so that pushed minus pulled still matches the buffers left
                    // waiting.
                    if (mPlaybackBuffer.poll() != null) {
                        ++mTotalPacketsPulled;
                        --mDecoderToRendererQueueDepth;
                    }
                };
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                checkPlaySpeed();
            }

            // Starts a fresh window.
            mRunningAvgCheckPoint = C.getSystemTimestampMicro();
            mRunningAvgMin = Integer.MAX_VALUE;
            mRunningAvgMax = 0;
        }
    }

    /**
     * Averages the per-second minimums, then sets speed = 1 + (average − 2)/100, capped at 1.5.
     * Example: a first minimum of 12 gives 1.10; a next minimum of 2 gives an average of 7 and a
     * speed of 1.05; an average of 0 gives 0.98, because there is no lower bound.
     */
    private void checkPlaySpeed() {
        final int avg =  mRunningAvgMin;

        if (mRunningWeightAverage == -1.0f) {
            mRunningWeightAverage = avg;
        } else {
            mRunningWeightAverage = avg * PLAYBACK_SPEED_AVERAGE_ALPHA_FACTOR + mRunningWeightAverage * (1.0f - PLAYBACK_SPEED_AVERAGE_ALPHA_FACTOR);
        }

        float newSpeed = 2.0f;
        float delta = mRunningWeightAverage - newSpeed;

        newSpeed = 1.0f + delta/100.0f;
        newSpeed = newSpeed  > MAX_PLAYBACK_SPEED_ADJUST_FACTOR ? MAX_PLAYBACK_SPEED_ADJUST_FACTOR : newSpeed;
        // Posted rather than applied directly, so the change takes effect on a later pass of the
        // handler thread.
        mAudioHandler.setAudioPlayrateFactor(newSpeed);
    }

    private void handleTerminate() {
        logMessage(Log.INFO, "handleTerminate");

        // Takes mStopLock and then mPtsLock: clock readers cannot see a released track, and
        // terminate() wakes only after both queues are empty.
        synchronized (mStopLock) { // block termination until audio track really terminated

            synchronized (mPtsLock) {
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
                mPlaybackBuffer.clear();
                mSmartAudioRendererQueue.clear();
            }
            mStopLock.notifyAll();
        }

        // Reset after the notify; any following initialize runs later on this same thread, so it
        // sees these values. With the session at -1, the next track gets a newly generated
        // session.
        mActiveAudioParams = null;
        mActiveAudioSessionId = -1;

        logMessage(Log.INFO, "handleTerminate - done");

    }

    /**
     * Replaces any active track, resets the backlog window and builds a streaming 16-bit track
     * sized by getBufferSize, using the API 21 builder path when available.
     */
    private void handleInitialize(AudioTrackInitParams params) {

        if (mActiveAudioParams != null) {
            logMessage(Log.INFO, "handleInitialize - existing track terminating...");
            handleTerminate();
        }

        mActiveAudioParams = params;
        mRunningAvgMin = Integer.MAX_VALUE;
        mRunningAvgMax= 0;
        mRunningAvgCheckPoint = 0;

        AudioTrack audioTrack = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logMessage(Log.INFO, "handleInitialize - V21 starting playback " +params.channelCount + " channels @ " + params.sampleRate);

            audioTrack = createAudioTrackV21(params);

        } else {
            logMessage(Log.INFO, "handleInitialize - starting playback " +params.channelCount + " channels @ " + params.sampleRate);
            int channelConfig  = channelConfigFromCount( params.channelCount );
            int minBufferSize = getBufferSize(params, channelConfig);

            if (mActiveAudioSessionId == -1) {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        params.sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize,
                        AudioTrack.MODE_STREAM);
            } else {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        params.sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize,
                        AudioTrack.MODE_STREAM,
                        mActiveAudioSessionId);
            }
        }

        if (audioTrack != null) {
            logMessage(Log.INFO, "handleInitialize -> start working");
            mAudioTrack = audioTrack;
            // Posting MSG_ID_WORK_FIRST starts playback and the work loop after this message
            // returns.
            mAudioHandler.workFirst();
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private AudioTrack createAudioTrackV21(AudioTrackInitParams params) {
        int channelConfig = channelConfigFromCount( params.channelCount );
        int minBufferSize = getBufferSize(params, channelConfig);

        final android.media.AudioAttributes audioAttributes = AudioAttributes.DEFAULT.getAudioAttributesV21();

        android.media.AudioFormat audioFormat = new android.media.AudioFormat.Builder()
                .setChannelMask(channelConfig)
                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(params.sampleRate)
                .build();

        int sessionId = AudioManager.AUDIO_SESSION_ID_GENERATE;

        if (mActiveAudioSessionId != -1) {
           sessionId = mActiveAudioSessionId;
        }
        return new AudioTrack(audioAttributes, audioFormat, minBufferSize, AudioTrack.MODE_STREAM, sessionId);
    }

    /**
     * Bytes per PCM frame, e.g. 2 channels of 16-bit gives 4. Compressed, invalid or unknown
     * encodings throw, which would surface in handleWork on the playback thread.
     */
    private static int getPcmFrameSize(int pcmEncoding, int channelCount) {
        switch (pcmEncoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return channelCount;
            case AudioFormat.ENCODING_PCM_16BIT:
                return channelCount * 2;
            case Integer.MIN_VALUE: // 24-bit PCM
                return channelCount * 3;
            case 0x40000000: // 32-bit PCM
                return channelCount * 4;
            case AudioFormat.ENCODING_INVALID:
            case AudioFormat.ENCODING_MP3:
            case AudioFormat.ENCODING_AAC_LC:
            case AudioFormat.ENCODING_DEFAULT:
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Integer division truncates: 1000 frames at 44100 Hz gives 22675 µs.
     */
    private static long framesToDurationUs(long frameCount, int sampleRate) {
        return (frameCount * 1000000L) / sampleRate;
    }

    /**
     * Example: 250000 µs at 44100 Hz gives 11025 frames.
     */
    private static long durationUsToFrames(long durationUs, int sampleRate) {
        return (durationUs * sampleRate) / 1000000L;
    }

    /**
     * Four times the platform minimum, raised to at least 250 ms and capped at 750 ms (the cap is
     * never below the platform minimum). For a 48 kHz stereo track with a minimum of 3840 bytes, 4
     * × 3840 = 15360, which is raised to 48000.
     */
    private static int getBufferSize(AudioTrackInitParams params, int channelConfig) {
        final int pcmFrameSize = getPcmFrameSize(AudioFormat.ENCODING_PCM_16BIT, params.channelCount);
        int minBufferSize = AudioTrack.getMinBufferSize(params.sampleRate, channelConfig,AudioFormat.ENCODING_PCM_16BIT);
        final int multipliedBufferSize = minBufferSize * BUFFER_MULTIPLICATION_FACTOR;
        final int minAppBufferSize = (int) durationUsToFrames(MIN_BUFFER_DURATION_US, params.sampleRate) * pcmFrameSize;
        final int maxAppBufferSize = (int) Math.max(minBufferSize, durationUsToFrames(MAX_BUFFER_DURATION_US, params.sampleRate) * pcmFrameSize);
        return multipliedBufferSize < minAppBufferSize ? minAppBufferSize
                : multipliedBufferSize > maxAppBufferSize ? maxAppBufferSize : multipliedBufferSize ;
    }

    /**
     * Maps channel count to an output mask; counts outside 1–8 return -1.
     */
    private static int channelConfigFromCount(int channelCount) {
        int channelConfig = -1;

        switch (channelCount) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 3:
                channelConfig = AudioFormat.CHANNEL_OUT_FRONT_LEFT
                        | AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                        | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 4:
                channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 5:
                channelConfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 6:
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 7:
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            case 8:
                channelConfig = C.CHANNEL_OUT_7POINT1_SURROUND;
                break;
        }

        // Channel layout workaround for NVIDIA "foster" devices.
        if (C.SDK_INT <= Build.VERSION_CODES.M && "foster".equals(C.DEVICE) && "NVIDIA".equals(C.MANUFACTURER)) {
            if (channelCount == 3 || channelCount == 5) {
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
            } else if (channelCount == 7) {
                channelConfig = C.CHANNEL_OUT_7POINT1_SURROUND;
            }
        }

        // No channel layout change is applied on "fugu" devices.
        if (C.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1 && "fugu".equals(C.DEVICE)) {
        }

        return channelConfig;
    }

    /**
     * Immutable snapshot returned by getQueueStats.
     */
    public static class AudioQueueStats {
        public final int min;
        public final int avg;
        public final int max;
        public final int current;
        public final float playbackRatio;

        private AudioQueueStats(int min, int avg, int max, int curr, float playbackRatio) {
            this.max = max;
            this.avg = avg;
            this.min = min;
            this.current = curr;
            this.playbackRatio = playbackRatio;
        }

        public static AudioQueueStats create(int min, int avg, int max, int curr, float audioPlaybackRate) {
            return new AudioQueueStats(min, avg, max, curr, audioPlaybackRate);
        }
    }
}
