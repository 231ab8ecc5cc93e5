/*
 * Runs a media decoder on its own handler thread and feeds it from a concurrent queue that callers
 * fill through push. A configuration buffer starts the thread if needed and configures the
 * decoder, data buffers are counted and queued, and end-of-stream markers close the running
 * decoder. Each work pass drains decoder output, hands the head of the queue to the subclass, then
 * reposts itself at once or 20 ms later depending on checkDecoderOutput. Two small state machines,
 * one for the thread and one for the decoder, decide which steps may run. initialize, terminate
 * and surface teardown each block the caller until the handler thread has done its part.
 */
package com.velnorel.playersdk.decoders;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.util.C;
import com.velnorel.playersdk.util.OutputSurfaceHolder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public abstract class DecoderBase implements Decoder {

    /**
     * Return codes of checkDecoderOutput: handleWork reposts immediately only on WORK_RESULT_NOW,
     * and any other value, restart included, reposts after the 20 ms delay.
     */
    protected static final int WORK_RESULT_NOW = 0;     //decoder work now
    protected static final int WORK_RESULT_WAIT = 1;    //decoder work later
    /**
     * Makes handleWork call forceTerminateDecoder before it looks at any input.
     */
    protected static final int WORK_RESTART_DECODER = 2;    //restart decoder

    protected ZixiLogEvents logger;

    /**
     * Weak, so the decoder does not keep the app callbacks alive; every callback checks get() for
     * null before calling.
     */
    private WeakReference<DecoderEvents> eventsHandler;
    /**
     * Shared between the caller thread (push, stop) and the handler thread; handleInitialize
     * creates it on the handler thread while initialize waits.
     */
    private ConcurrentLinkedQueue<DecoderInputBuffer> inputs;

    private DecoderState decoderState;
    private String decoderType;
    /**
     * Set by push on a configuration buffer and cleared by terminate; data buffers are dropped
     * while it is false.
     */
    private volatile boolean canAcceptNewData;
    /**
     * Counts queued data buffers only: push increments it for data, handleWork decrements it when
     * a data buffer is consumed, and a failed configuration or handleTerminate resets it to 0;
     * subclasses receive it through checkDecoderOutput and offerDecoder.
     */
    private AtomicLong inputQueueSize = new AtomicLong(0);

    private DecoderHandler handler = null;
    private HandlerThread handlerThread = null;

    protected long getInputQueueSize() {
        return inputQueueSize.get();
    }

    /**
     * audioObjectType is audioProfile + 1, so profile 1 gives object type 2.
     */
    public static Decoder.AudioDecoderInitParams createAudioDecoderParams(int codecId,
                                                                          int audioProfile,
                                                                          int channels,
                                                                          int rate_index,
                                                                          int sampleRate) {
        Decoder.AudioDecoderInitParams decoderParams = new Decoder.AudioDecoderInitParams();
        decoderParams.codecId = codecId;
        decoderParams.channelConfig = channels;
        decoderParams.audioObjectType = audioProfile + 1;
        decoderParams.sampleRateIndex = rate_index;
        decoderParams.sampleRate = sampleRate;

        // codec id 0: AAC, build the AudioSpecificConfig
        if (codecId == 0) {
            decoderParams.aacInitData = new byte[2];
            // Example with audioProfile 1, rate_index 4 and channels 2: object type 2, byte 0 =
            // (2<<3) | (4>>1) = 16 | 2 = 0x12, byte 1 = ((4<<7)&0x80) | (2<<3) = 0 | 16 = 0x10;
            // the rate index is split, its upper three bits ending byte 0 and its lowest bit
            // starting byte 1.
            decoderParams.aacInitData[0] = (byte) ((((decoderParams.audioObjectType << 3) & 0xF8) | ((rate_index >> 1) & 0x7)));
            decoderParams.aacInitData[1] = (byte) ((((rate_index << 7) & 0x80) | ((channels << 3) & 0x78)));
        }
        return decoderParams;
    }

    /**
     * Copies every field of other except the surface, which is replaced by the given one.
     */
    public static Decoder.VideoDecoderInitParams createVideoDecoderParams(final Decoder.VideoDecoderInitParams other, OutputSurfaceHolder surface) {
        return createVideoDecoderParams(other.codecId, other.vps, other.pps, other.sps, other.width, other.height, other.fps, surface);
    }

    /**
     * Same as the full overload, with no output surface.
     */
    public static Decoder.VideoDecoderInitParams createVideoDecoderParams( int codecId, byte[] vps, byte[] pps, byte[] sps, int width, int height, float fps) {
        //noinspection ConstantConditions
        return createVideoDecoderParams(codecId, vps, pps, sps, width, height, fps, null);
    }

    public static Decoder.VideoDecoderInitParams createVideoDecoderParams( int codecId, byte[] vps, byte[] pps, byte[] sps, int width, int height, float fps, OutputSurfaceHolder surface) {
        Decoder.VideoDecoderInitParams result;
        result = new Decoder.VideoDecoderInitParams();
        result.vps = vps;
        result.pps = pps;
        result.sps = sps;
        result.width = width;
        result.height = height;
        result.fps = fps;
        result.surface = surface;
        result.codecId = codecId;
        return result;
    }

    /**
     * Only callbacks and state are set up here; the handler thread and the input queue come later,
     * from initialize.
     */
    public DecoderBase(ZixiLogEvents logger, DecoderEvents appCallbacks) {
        this.logger = logger;
        this.eventsHandler = new WeakReference<>(appCallbacks);

        this.decoderState = new DecoderState(logger);
        this.canAcceptNewData = false;

        // Placeholder name until initialize replaces it with getDecoderType(); this string also
        // serves as the monitor for surface teardown, so that lock object changes when initialize
        // runs.
        this.decoderType = "UnknownDecoder";
    }

    /**
     * Tracks the handler thread and the decoder as two separate lifecycles, each moving from Idle
     * through Starting, Started and Terminating back to Idle, and logs every transition with its
     * previous and new state.
     */
    private static class DecoderState {
        private static final String TAG = "DecoderState";
        private int threadState;
        private int decoderState;

        private final WeakReference<ZixiLogEvents> logEventsWeakReference;
        /**
         * Cleared when a configuration buffer fails and set again by decoderStarted; while false,
         * push drops data buffers and handleWork stops reposting once the queue is empty.
         */
        private volatile boolean codecSupported;

        private static final int STATE_IDLE = 0;
        private static final int STATE_STARTING = 1;
        private static final int STATE_STARTED = 2;
        private static final int STATE_TERMINATING = 3;

        DecoderState(ZixiLogEvents events) {
            this.codecSupported = true;
            this.logEventsWeakReference = new WeakReference<>(events);
            this.decoderState = STATE_IDLE;
            this.threadState = STATE_IDLE;
        }

        private void logMessage(int level, String msg) {
            if (logEventsWeakReference != null && logEventsWeakReference.get() != null) {
                logEventsWeakReference.get().logMessage(level, TAG, msg);
            }
        }

        void threadStart() {
            String prevState = stateToStr(threadState);
            threadState = STATE_STARTING;
            logMessage(Log.INFO, "threadStart "+prevState+" -> "+stateToStr(threadState));
        }

        void threadStarted() {
            String prevState = stateToStr(threadState);
            threadState = STATE_STARTED;
            logMessage(Log.INFO, "threadStarted "+prevState+" -> "+stateToStr(threadState));
        }

        void threadTerminating() {
            String prevState = stateToStr(threadState);
            threadState = STATE_TERMINATING;
            logMessage(Log.INFO, "threadTerminating "+prevState+" -> "+stateToStr(threadState));
        }

        void threadTerminated() {
            String prevState = stateToStr(threadState);
            threadState = STATE_IDLE;
            logMessage(Log.INFO, "threadTerminated "+prevState+" -> "+stateToStr(threadState));
        }

        void decoderStart() {
            String prevState = stateToStr(decoderState);
            decoderState = STATE_STARTING;
            logMessage(Log.INFO, "decoderStart "+prevState+" -> "+stateToStr(decoderState));
        }

        void decoderStarted() {
            String prevState = stateToStr(decoderState);
            decoderState = STATE_STARTED;
            // A successful start clears any earlier unsupported mark, so push accepts data again.
            codecSupported = true;
            logMessage(Log.INFO, "decoderStarted "+prevState+" -> "+stateToStr(decoderState));
        }

        void decoderTerminating() {
            String prevState = stateToStr(decoderState);
            decoderState = STATE_TERMINATING;
            logMessage(Log.INFO, "deocderTerminating "+prevState+" -> "+stateToStr(decoderState));
        }

        void decoderTerminated() {
            String prevState = stateToStr(decoderState);
            decoderState = STATE_IDLE;
            logMessage(Log.INFO, "decoderTerminating "+prevState+" -> "+stateToStr(decoderState));
        }

        /**
         * True in every state except Terminating, so handleWork stops reposting once stop has
         * marked the decoder Terminating.
         */
        boolean canWork() {
            return  decoderState != STATE_TERMINATING;
        }

        boolean canStartThread() {
            return threadState == STATE_IDLE;
        }

        boolean canStartDecoder() {
            return decoderState == STATE_IDLE;
        }

        public boolean canFeedDecoder() {
            return decoderState == STATE_STARTED;
        }

        /**
         * Both must be non-idle; right after the first configuration push the decoder stays Idle
         * until the handler thread applies that configuration, so this returns false until then.
         */
        public boolean initialized() {
            return threadState != STATE_IDLE && decoderState != STATE_IDLE;
        }

        /**
         * Any decoder state other than Idle means there is a decoder to close.
         */
        public boolean shouldTerminate() {
            return decoderState != STATE_IDLE;
        }

        public void setNotSupported() {
            codecSupported = false;
        }

        /**
         * Any value outside the four known states is reported as Started.
         */
        private static final String stateToStr(int state) {
            String result;
            switch (state) {
                case STATE_IDLE:
                    result = "Idle";
                    break;
                case STATE_STARTING:
                    result = "Starting";
                    break;
                case STATE_TERMINATING:
                    result = "Terminating";
                    break;
                case STATE_STARTED:
                default:
                    result = "Started";
                    break;
            }
            return result;
        }
    }

    /**
     * Runs once per work message on the handler thread: drain decoder output first, then move at
     * most one queued buffer into the decoder, then schedule the next pass.
     */
    protected void handleWork() {
        // Timeout -1 and the current data count go to the subclass; the returned code decides on a
        // restart and on the repost delay.
        int workResult = checkDecoderOutput(-1, inputQueueSize.get());

        if (workResult == WORK_RESTART_DECODER) {
            forceTerminateDecoder();
        }
        // When the subclass has no room, the queue is left untouched and only the repost below
        // runs.
        if (needMoreInput()) {

            if (!inputs.isEmpty()) {
                // Peeked, not removed, so a buffer the decoder refuses stays first and is retried
                // on the next pass.
                DecoderInputBuffer buffer = inputs.peek();
                if (buffer != null) {

                    if (buffer.endOfStream) {
                        logMessage(Log.INFO, "endOfStream");
                        // The decoder is closed only when it is not already Idle, so two
                        // end-of-stream markers in a row do not close it twice.
                        if (decoderState.shouldTerminate()) {
                            logMessage(Log.INFO, "endOfStream -> terminating decoder");
                            terminateDecoder();
                        }
                        inputs.poll();

                        // Stopped before the queue is checked, so the work that push posts after
                        // adding a buffer is never removed here.
                        handler.stopWork();
                        if (inputs.isEmpty()) {
                            logMessage(Log.INFO,"endOfStream -> no more input shutting thread");
                        } else {
                            logMessage(Log.INFO,"endOfStream -> more input in thread");
                            handler.work();
                        }
                        // Returns early and skips the repost below, so the loop goes on only
                        // through the work call above.
                        return;
                    }

                        // Example: if offerDecoder returns false because the decoder has no free
                        // slot, the buffer stays at the head and the count is unchanged.
                        if (handleBuffer(buffer, inputQueueSize.get())) {
                            inputs.poll();
                            // push counted only data buffers, so configurations must not decrement
                            // the count.
                            if (!buffer.configure && !buffer.endOfStream) {
                                inputQueueSize.decrementAndGet();
                            }
                        }
                    }
                }

        } else {
            logMessage(Log.DEBUG, "handleWork - input blocked!");
        }


        if (decoderState.canWork()) {
            //repost?
            if ((!decoderState.codecSupported && inputs.size() > 0) || decoderState.codecSupported) {
                if (WORK_RESULT_NOW == workResult) {
                    handler.work();
                } else {
                    // back off a bit to free up the CPU
                    handler.workLater();
                }
            }
        } else {
            logMessage(Log.DEBUG, "handleWork -> terminating");
        }
    }

    /**
     * msg is not passed on; the app only learns that initialization failed.
     */
    protected void onDecoderInitFailed(String msg) {
        logMessage(Log.WARN, "onDecoderInitFailed!");
        if (eventsHandler != null && eventsHandler.get() != null) {
            eventsHandler.get().onFailedToInitializeDecoder();
        }
    }

    /**
     * Subclasses call one of these overloads once their decoder runs, which moves the decoder
     * state to Started so that data buffers are fed.
     */
    protected void onDecoderInitialized(String mime, int width, int height, float fps) {
        decoderState.decoderStarted();
    }

    protected void onDecoderInitialized(String mime, int width, int height) {
        decoderState.decoderStarted();
    }

    /**
     * Reports -1 in place of a timestamp.
     */
    protected void onFirstFrame() {
        if (eventsHandler != null && eventsHandler.get() != null) {
            eventsHandler.get().onFirstFrameOmit(-1);
        }
    }

    /**
     * No-op hook that subclasses may override.
     */
    protected void onFrameDropped() {

    }

    /**
     * reserved is ignored; the app receives a video MediaFormat built from codec, width and
     * height.
     */
    protected void onOutputFormatChanged(String codec, int width, int height, int reserved) {
        if (eventsHandler != null && eventsHandler.get() != null) {
            eventsHandler.get().onOutputFormatChanged(MediaFormat.createVideoFormat(codec, width, height));
        }
    }

    /**
     * MediaFormat.createAudioFormat takes the sample rate before the channel count, the reverse of
     * this method's parameters.
     */
    protected void onOutputFormatChanged(String codec, int channelCount, int sampleRate) {
        if (eventsHandler != null && eventsHandler.get() != null) {
            eventsHandler.get().onOutputFormatChanged(MediaFormat.createAudioFormat(codec, sampleRate, channelCount));
        }
    }

    protected void onFrameDecoded(ByteBuffer frame, long pts, int offset, int size) {
        if (eventsHandler != null && eventsHandler.get() != null) {
            eventsHandler.get().onFrameDecoded(frame, pts, offset, size);
        }
    }

    /**
     * Returns the decoder state to Idle, so that a later configuration buffer can start it again.
     */
    protected void onDecoderReleased() {
        decoderState.decoderTerminated();
    }


    /**
     * Tagged with decoderType, which holds the placeholder name until initialize runs.
     */
    protected void logMessage(int prio, String msg) {
        if (logger != null) {
            logger.logMessage(prio, decoderType, msg);
        }
    }

    /**
     * Starts the handler thread only when the thread state is Idle, then blocks in waitInit until
     * the handler thread has created the input queue, so push can use it once this returns;
     * returns false without doing anything if a thread already runs.
     */
    @Override
    public boolean initialize() {
        logMessage(Log.INFO, "initialize");
        if (decoderState.canStartThread())
        {
            // Set before the thread is created because it also names the thread.
            decoderType = getDecoderType();
            handlerThread = new HandlerThread(decoderType);
            handlerThread.start();
            decoderState.threadStart();

            handler = new DecoderHandler(DecoderBase.this, handlerThread.getLooper());
            handler.waitInit();
            decoderState.threadStarted();
            logMessage(Log.INFO,"initialize - OK");
            return true;
        }
        logMessage(Log.INFO,"initialize - was running");
        return false;
    }

    /**
     * Returns true when the buffer has been used and may leave the queue. With the decoder Idle, a
     * configuration buffer starts it and a data buffer returns true, so it is removed without
     * reaching the decoder. With the decoder Started, a configuration reconfigures it and data
     * goes to offerDecoder, whose answer is returned. In Starting or Terminating it returns false
     * and the buffer waits.
     */
    private boolean handleBuffer(DecoderInputBuffer buffer, long inputQueueSize) {
        boolean result = true;
        if (decoderState.canStartDecoder()) {
            if (buffer.configure) {
                logMessage(Log.INFO, "Configuration buffer  - pre");
                // On failure the whole queue and count are dropped and the codec is marked
                // unsupported, so push rejects data until a later configuration succeeds.
                if (!handleConfigurationBuffer(buffer.configuration)) {
                    decoderState.decoderTerminated();
                    decoderState.setNotSupported();
                    inputs.clear();
                    this.inputQueueSize.set(0);
                } else {
                    decoderState.decoderStarted();
                }
                logMessage(Log.INFO, "Configuration buffer  - post");
            }
        } else if (decoderState.canFeedDecoder()) {
            if (buffer.configure) {
                logMessage(Log.INFO, "Configuration buffer 2 - pre");
                if (!handleConfigurationBuffer(buffer.configuration)) {
                    decoderState.decoderTerminated();
                    decoderState.setNotSupported();
                    inputs.clear();
                    this.inputQueueSize.set(0);
                } else {
                    decoderState.decoderStarted();
                }
                logMessage(Log.INFO, "Configuration buffer 2 - post");
            } else {
                // Passes the full queued count, which still includes this buffer.
                result = offerDecoder(buffer, inputQueueSize);
                if (result) {
                    logMessage(Log.VERBOSE, "Data buffer " + "[" + buffer.pts + "]");
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Called from the app thread: blocks new data, queues end-of-stream if a decoder is open, then
     * blocks until the handler thread has run handleTerminate, and only then ends and joins the
     * thread; returns false when no handler exists, either before initialize or after an earlier
     * terminate.
     */
    @Override
    public boolean terminate() {
        if (handler != null) {
            canAcceptNewData = false;
            logMessage(Log.DEBUG, "terminate::Dispatching EoS");
            stop();
            logMessage(Log.INFO, "terminate::wait");
            handler.waitTerminate();
            logMessage(Log.INFO, "terminate::wait - done");
            C.terminateHandlerThread(handlerThread);
            try {
                logMessage(Log.INFO, "terminate::join");
                handlerThread.join();
                logMessage(Log.INFO, "terminate::joined");
            } catch (java.lang.InterruptedException e) {
            }
            // Clearing the handler and forcing the thread state to Idle lets a later initialize
            // start a fresh thread.
            handlerThread = null;
            handler = null;
            decoderState.threadState = DecoderState.STATE_IDLE;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the handler thread through waitTerminate: closes the decoder if it is not Idle, then
     * empties the queue and resets the count so nothing is fed after termination.
     */
    private void handleTerminate() {
        logMessage(Log.INFO,"handleTerminate!!!");
        if (decoderState.shouldTerminate()) {
            logMessage(Log.INFO,"handleTerminate - terminating decoder");
            terminateDecoder();
        }
        if (!inputs.isEmpty()) {
            inputs.clear();
            inputQueueSize.set(0);
            if (!inputs.isEmpty()) {
                // Counts and drops any buffers added by other threads between the clear and this
                // check, logging configurations and data packets separately.
                int packets = 0;
                int configurations = 0;
                while (!inputs.isEmpty()) {
                    DecoderInputBuffer buffer = inputs.peek();
                    if (buffer.configure)  {
                        configurations++;
                        inputs.poll();
                        logMessage(Log.DEBUG, String.format("incoming configuration @%d #%d", packets, configurations));
                        continue;
                    }
                    if (buffer.endOfStream) {
                        inputs.poll();
                        logMessage(Log.DEBUG, "end of stream");
                        continue;
                    }
                    inputs.poll();
                    packets++;
                }

                logMessage(Log.DEBUG, String.format("Dumped %d packets %d configuration ", packets, configurations));
            }
        }

        if (inputs.isEmpty()) {
            logMessage(Log.INFO, "handleTerminate::input queue empty");
        } else {
            logMessage(Log.WARN, "handleTerminate::input queue not empty");
        }

    }

    /**
     * Runs on the handler thread each time a thread starts, so nothing queued under an earlier
     * thread carries over.
     */
    private void handleInitialize() {
        this.inputQueueSize.set(0);
        inputs = new ConcurrentLinkedQueue<>();
    }

    @Override
    public boolean initialized() {
        return decoderState.initialized();
    }

    /**
     * Called first in every handleWork pass; its result must be one of the WORK_ codes above.
     */
    protected abstract int checkDecoderOutput(long timeout, long inputQueueSize);

    /**
     * Queues an end-of-stream marker only when a decoder is open and marks it Terminating, which
     * stops handleWork from reposting after its current pass.
     */
    @Override
    public void stop() {
        logMessage(Log.INFO, "stop");
        if (decoderState.shouldTerminate()) {
            inputs.add(DecoderInputBuffer.endOfStream());
            decoderState.decoderTerminating();
        }
        else {
            logMessage(Log.WARN,"stop - rejected!");
        }
    }

    /**
     * Called from the app thread. A configuration buffer enables data and starts the thread if
     * needed; when a decoder is already set up, it queues end-of-stream ahead of itself so the old
     * decoder is closed first. Data buffers are queued only after a configuration and while the
     * codec is supported, and post no work of their own, relying on the running loop.
     */
    @Override
    public void push(DecoderInputBuffer buffer) {
        if (buffer.configure) {
            canAcceptNewData = true;
            if (!initialized()) {
                logMessage(Log.INFO, "push - new configuration - initializing");
                initialize();
            } else {
                // close the running decoder before the new configuration
                logMessage(Log.INFO, "push - new configuration marking EOS");
                inputs.add(DecoderInputBuffer.endOfStream());
            }
            inputs.add(buffer);
            // initialize returns false if the thread still runs with an idle decoder, and the
            // handler thread may have stopped the loop on an empty queue before the buffer was
            // added, so the loop is restarted once the buffer is queued, either way.
            handler.work();
        } else if (canAcceptNewData && decoderState.codecSupported) {
            // Incremented before the add, so the count never falls below the number of data
            // buffers actually queued.
            inputQueueSize.incrementAndGet();
            inputs.add(buffer);
        }
    }

    /**
     * No-op hook; runs on the handler thread when setDisplayMode posts a mode.
     */
    protected void handleSetDisplayMode(int mode) {
    }

    protected abstract String getDecoderType();

    /**
     * Called to close the decoder on end-of-stream, or during termination when the decoder is not
     * Idle.
     */
    protected abstract void terminateDecoder();

    /**
     * Called when checkDecoderOutput returns WORK_RESTART_DECODER.
     */
    protected abstract void forceTerminateDecoder();

    protected abstract void onHandleSurfaceTeardownIntern();

    /**
     * False keeps handleWork from taking queued input in that pass.
     */
    protected abstract boolean needMoreInput();

    /**
     * Receives the params object from a configuration buffer; false marks the codec unsupported
     * and drops the queue.
     */
    protected abstract boolean handleConfigurationBuffer(Object buffer);

    /**
     * True means the buffer was accepted and leaves the queue; false keeps it at the head for the
     * next pass.
     */
    protected abstract boolean offerDecoder(DecoderInputBuffer buffer, long inputQueueSize);

    /**
     * Every decoder call runs on this looper. startLock and terminateLock let callers block until the
     * initialize or terminate message has been handled.
     */
    private static class DecoderHandler extends Handler {

        /**
         * Weak, so the handler does not keep the decoder alive.
         */
        final WeakReference<DecoderBase> decoderRef;
        final Object startLock;
        final Object terminateLock;

        DecoderHandler(DecoderBase decoder, Looper looper) {
            super(looper);
            this.decoderRef = new WeakReference<>(decoder);
            this.startLock = new Object();
            this.terminateLock = new Object();
        }

        @Override
        public void handleMessage(Message msg) {
            // All decoder work runs here, one message at a time, in the order the looper delivers
            // them.
            switch (msg.what) {
                case MSG_ID_INITIALIZE:
                    decoderRef.get().handleInitialize();
                    synchronized (startLock) {
                        startLock.notifyAll();
                    }
                    break;
                case MSG_ID_TERMINATE:
                    decoderRef.get().handleTerminate();
                    synchronized (terminateLock) {
                        terminateLock.notifyAll();
                    }
                    break;
                case MSG_ID_WORK:
                    decoderRef.get().handleWork();
                    break;
                case MSG_ID_SURFACE_TEARDOWN:
                    decoderRef.get().handleSurfaceTeardownIntern();
                    // Pending work is dropped after teardown, so the work loop stays stopped until
                    // something calls work again.
                    removeMessages(MSG_ID_WORK);
                    break;
                case MSG_ID_SET_DISPLAY_MODE:
                    decoderRef.get().handleSetDisplayMode( (Integer) msg.obj );
                    break;
            }
        }


        /**
         * The message is sent while startLock is held, and the handler thread must take the same
         * lock before notifying, which it can only do after wait has released it, so the notify
         * cannot come before the wait.
         */
        void waitInit() {
            synchronized (startLock) {
                sendEmptyMessage(MSG_ID_INITIALIZE);
                try {
                    startLock.wait();
                } catch (java.lang.InterruptedException e) {
                }
            }
        }

        public void waitTerminate() {
            synchronized (terminateLock) {
                // Queued work passes are removed first so they do not run ahead of the terminate
                // message.
                stopWork();
                sendEmptyMessage(MSG_ID_TERMINATE);
                try {
                    terminateLock.wait();
                } catch (java.lang.InterruptedException e) {
                }
            }
        }

        private static final int MSG_ID_SURFACE_TEARDOWN = 3;

        private static final int MSG_ID_TERMINATE = 1;
        private static final int MSG_ID_WORK = 2;
        private static final int MSG_ID_INITIALIZE = 0;
        private static final int MSG_ID_SET_DISPLAY_MODE = 4;

        /**
         * Folds any pending work messages into a single new one.
         */
        public void work() {
            stopWork();
            sendEmptyMessage(MSG_ID_WORK);
        }
        public void postHandleTeardown() {
            sendEmptyMessage(MSG_ID_SURFACE_TEARDOWN);
        }

        public void stopWork() {
            removeMessages(MSG_ID_WORK);
        }

        /**
         * Replaces any pending work with one message due 20 ms from now.
         */
        public void workLater() {
            stopWork();
            sendMessageDelayed(obtainMessage(MSG_ID_WORK), 20);
        }

        public void setDisplayMode(int displayMode) {
            // The int is boxed into msg.obj and unboxed again in handleMessage.
            sendMessage(obtainMessage(MSG_ID_SET_DISPLAY_MODE, displayMode));
        }
    }

    /**
     * Runs on the handler thread under the decoderType monitor that handleSurfaceTeardown waits
     * on, and notifies in both branches so the waiting caller is released whether or not a decoder
     * was open.
     */
    private void handleSurfaceTeardownIntern() {
        logMessage(Log.INFO, "handleSurfaceTeardownIntern");
        if (decoderState.shouldTerminate()) {
        //0. Surface was used and needs to be shutdown.
          logMessage(Log.INFO, "handleSurfaceTeardownIntern - should terminate");
            synchronized (decoderType) {
                logMessage(Log.INFO, "handleSurfaceTeardownIntern - handling");
                onHandleSurfaceTeardownIntern();
                decoderType.notifyAll();
                logMessage(Log.INFO, "handleSurfaceTeardownIntern - notified");
            }
        }  else {
          //0. Surface was never used and can be safely terminated.
          synchronized (decoderType) {
                decoderType.notifyAll();
            }
            logMessage(Log.INFO, "handleSurfaceTeardownIntern - notified");
        }
    }

    /**
     * If the decoder is not Idle, posts the teardown and waits on decoderType until the handler
     * thread has run onHandleSurfaceTeardownIntern; the post happens while the monitor is held and
     * the handler thread needs that monitor to notify, so the notify cannot be missed.
     */
    protected void handleSurfaceTeardown() {
        logMessage(Log.INFO, "handleSurfaceTeardown");
        //send event to thread kill and notify
        synchronized (decoderType) {
            //no teardown needed while the decoder is idle
            if (decoderState.decoderState != DecoderState.STATE_IDLE) {
                logMessage(Log.INFO, "handleSurfaceTeardown - post");
                handler.postHandleTeardown();
                try {
                    logMessage(Log.INFO, "handleSurfaceTeardown - wait");
                    decoderType.wait();//wait until teardown is done
                    logMessage(Log.INFO, "handleSurfaceTeardown - done waiting");
                } catch (InterruptedException e) {
                }
            }
        }
        logMessage(Log.INFO, "handleSurfaceTeardown - done");
    }

    /**
     * Posts the mode so handleSetDisplayMode runs on the handler thread; handler is null until
     * initialize has run.
     */
    public void setDisplayMode(int mode) {
        handler.setDisplayMode(mode);
    }
}
