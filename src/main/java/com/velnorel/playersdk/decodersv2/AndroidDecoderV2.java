/*
 * Runs an Android MediaCodec decoder that is fed from a queue of packets, and leaves what happens
 * to each decoded output to a subclass decision. initialize builds a MediaFormat from a
 * configuration packet, either video with a surface and parameter sets or audio with sample rate
 * and channels, then creates the named codec and starts it. It keeps that packet so the codec can
 * be rebuilt later. Each doWork call runs one output step through checkDecoderOutput, appends the
 * new packet to the queue and tries to feed the head packet through queueInputBuffer. Codec errors
 * lead to terminate plus a forceRestart flag, so the next doWork re-runs initialize with the
 * stored configuration. A DecoderPtsEnforcer records each queued pts and is checked before any
 * output reaches shouldRender, and the session counters go to the events handler on terminate and
 * are then reset.
 */
package com.velnorel.playersdk.decodersv2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.audio.AudioTrackWrap;
import com.velnorel.playersdk.decoders.Decoder;
import com.velnorel.playersdk.decoders.DecoderInputBuffer;
import com.velnorel.playersdk.decoders.StreamClock;
import com.velnorel.playersdk.util.C;
import com.velnorel.playersdk.util.DecoderPtsEnforcer;
import com.velnorel.playersdk.util.NalUnitUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Subclasses supply the log tag name, the events handler, the format-change and frame callbacks,
 * and the per-frame shouldRender decision; this class owns the codec lifecycle and the input
 * queue.
 */
public abstract class AndroidDecoderV2 {
    /**
     * Lifecycle values held in state. working() counts INITIALIZED and STARTED as running, and
     * terminate always leaves the state at UNINIT.
     */
    private static final int DECODER_STATE_INITIALIZED = 1;
    private static final int DECODER_STATE_STARTED = 2;
    private static final int DECODER_STATE_STOPPED = 3;
    private static final int DECODER_STATE_TERMINATING = 4;
    private static final int DECODER_STATE_UNINIT = 0;
    /**
     * Results of shouldRender. DROP_FRAME releases the output unrendered and PRESENT_FRAME renders
     * it to the surface. WAIT_FRAME keeps it held for the next call. DROP_FRAME_AND_EMIT hands its
     * bytes to onFrameDecoded, then releases it unrendered.
     */
    public static final int DROP_FRAME = 0;
    public static final int DROP_FRAME_AND_EMIT = 3;
    public static final int PRESENT_FRAME = 1;
    public static final int WAIT_FRAME = 2;
    /**
     * Return codes of doWork. WORK_RESULT_WAIT means the output step found nothing ready,
     * WORK_RESTART_DECODER marks a codec error, and WORK_RESULT_NOT_INITIALIZED means no running
     * codec. It shares the value 2 with WAIT_FRAME, but the two sets are never compared with each
     * other.
     */
    public static final int WORK_RESTART_DECODER = 2;
    public static final int WORK_RESULT_NOT_INITIALIZED = 4;
    public static final int WORK_RESULT_NOW = 0;
    public static final int WORK_RESULT_OK = 3;
    public static final int WORK_RESULT_WAIT = 1;
    /**
     * Audio codec ids as carried in the configuration packet; audioMimeFromCodecId maps them to
     * MIME types.
     */
    private static final int ZIXI_AUDIO_CODEC_AAC = 0;
    private static final int ZIXI_AUDIO_CODEC_AC3 = 2;
    private static final int ZIXI_AUDIO_CODEC_MP1L1 = 3;
    private static final int ZIXI_AUDIO_CODEC_MP1L2 = 4;
    private static final int ZIXI_AUDIO_CODEC_MP3 = 1;
    private static final int ZIXI_AUDIO_CODEC_OPUS = 5;
    /**
     * Video codec ids from the configuration packet; videoMimeFromCodecId maps ZIXI_CODEC_ID_NONE
     * and any unknown id to null.
     */
    private static final int ZIXI_CODEC_ID_H264 = 1;
    private static final int ZIXI_CODEC_ID_HEVC = 3;
    private static final int ZIXI_CODEC_ID_MPEG2 = 2;
    private static final int ZIXI_CODEC_ID_NONE = 0;
    /**
     * Filled by each dequeueOutputBuffer. While an output index is held across calls,
     * checkDecoderOutput keeps reading its pts, offset and size from here.
     */
    protected MediaCodec.BufferInfo bufferInfo;
    /**
     * Set per codec by initialize and cleared once one packet has passed discardToSps with its
     * position moved.
     */
    private boolean codecNeedsDiscardToSpsWorkaround;
    /**
     * Last non-null packet given to initialize; initialize(null) replays it during a forced
     * restart.
     */
    private DecoderInputBuffer configurationBuffer;
    /**
     * Input slot dequeued from the codec but not yet filled, or -1 when none is held.
     */
    protected int decoderInputBufferIdx;
    /**
     * Only filled below API 21, where buffers are reached through these arrays instead of by index
     * calls.
     */
    protected ByteBuffer[] decoderInputs;
    private String decoderMime;
    /**
     * Output held across calls while shouldRender answers WAIT_FRAME, or -1 when none; it briefly
     * holds negative INFO codes after a dequeue.
     */
    protected int decoderOutputBufferIdx;
    protected ByteBuffer[] decoderOutputs;
    private DecoderPtsEnforcer enforcer;
    /**
     * Set after a codec error so the next doWork reinitializes before doing anything else.
     */
    private boolean forceRestart;
    private StreamClock streamClock;
    private WeakReference<ZixiLogEvents> logEventsWeakReference;
    private MediaCodec decoder;
    private Queue<DecoderInputBuffer> inputQueue;
    /**
     * Kept in step with inputQueue by hand: incremented on add, decremented on poll, zeroed when
     * the queue is cleared.
     */
    private int inputQueueSize;
    private int state;
    private int decoderType;
    /**
     * The same object lives for the whole decoder; terminate reports it and then resets it in
     * place.
     */
    private Decoder.DecoderSessionCounters counters = new Decoder.DecoderSessionCounters();

    @Retention(RetentionPolicy.SOURCE)
    public @interface DecoderState {
    }

    public interface DecoderEvents {
        void onSessionTerminated(Decoder.DecoderSessionCounters statistics);
    }

    protected abstract String getDecoderTypeName();

    protected abstract DecoderEvents getEventsHandler();

    protected abstract void handleOutputFormatChange(MediaFormat newFormat);

    protected abstract void onDecoderStarted();

    protected abstract void onFrameDecoded(ByteBuffer outputBuffer, long presentationTimeUS, int offset, int size);

    protected abstract int shouldRender(long inPts, long clockPts);

    public boolean working() {
        return this.state == DECODER_STATE_STARTED || this.state == DECODER_STATE_INITIALIZED;
    }

    private static boolean isCodecUsableDecoder(MediaCodecInfo info, String name, String mimeType) {
        if (info.isEncoder()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 21 && ("CIPAACDecoder".equals(name) || "CIPMP3Decoder".equals(name) || "CIPVorbisDecoder".equals(name) || "CIPAMRNBDecoder".equals(name) || "AACDecoder".equals(name) || "MP3Decoder".equals(name))) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 18 && "OMX.SEC.MP3.Decoder".equals(name)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 18 && "OMX.MTK.AUDIO.DECODER.AAC".equals(name) && ("a70".equals(Build.DEVICE) || ("Xiaomi".equals(Build.MANUFACTURER) && Build.DEVICE.startsWith("HM")))) {
            return false;
        }
        if (Build.VERSION.SDK_INT == 16 && "OMX.qcom.audio.decoder.mp3".equals(name) && ("dlxu".equals(Build.DEVICE) || "protou".equals(Build.DEVICE) || "ville".equals(Build.DEVICE) || "villeplus".equals(Build.DEVICE) || "villec2".equals(Build.DEVICE) || Build.DEVICE.startsWith("gee") || "C6602".equals(Build.DEVICE) || "C6603".equals(Build.DEVICE) || "C6606".equals(Build.DEVICE) || "C6616".equals(Build.DEVICE) || "L36h".equals(Build.DEVICE) || "SO-02E".equals(Build.DEVICE))) {
            return false;
        }
        if (Build.VERSION.SDK_INT == 16 && "OMX.qcom.audio.decoder.aac".equals(name) && ("C1504".equals(Build.DEVICE) || "C1505".equals(Build.DEVICE) || "C1604".equals(Build.DEVICE) || "C1605".equals(Build.DEVICE))) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 24 && ("OMX.SEC.aac.dec".equals(name) || "OMX.Exynos.AAC.Decoder".equals(name)) && Build.MANUFACTURER.equals("samsung") && (Build.DEVICE.startsWith("zeroflte") || Build.DEVICE.startsWith("zerolte") || Build.DEVICE.startsWith("zenlte") || Build.DEVICE.equals("SC-05G") || Build.DEVICE.equals("marinelteatt") || Build.DEVICE.equals("404SC") || Build.DEVICE.equals("SC-04G") || Build.DEVICE.equals("SCV31"))) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= 19 && "OMX.SEC.vp8.dec".equals(name) && "samsung".equals(Build.MANUFACTURER) && (Build.DEVICE.startsWith("d2") || Build.DEVICE.startsWith("serrano") || Build.DEVICE.startsWith("jflte") || Build.DEVICE.startsWith("santos") || Build.DEVICE.startsWith("t0"))) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= 19 && Build.DEVICE.startsWith("jflte") && "OMX.qcom.video.decoder.vp8".equals(name)) {
            return false;
        }
        return !"audio/eac3-joc".equals(mimeType) || !"OMX.MTK.AUDIO.DECODER.DSPAC3".equals(name);
    }

    private static boolean codecNeedsEosPropagationWorkaround(String name) {
        return Build.VERSION.SDK_INT <= 17 && ("OMX.rk.video_decoder.avc".equals(name) || "OMX.allwinner.video.decoder.avc".equals(name));
    }

    private static boolean codecNeedsEosOutputExceptionWorkaround(String name) {
        return Build.VERSION.SDK_INT == 21 && "OMX.google.aac.decoder".equals(name);
    }

    /**
     * True only below API 21 for that one AVC decoder name; initialize stores the result for the
     * codec it creates.
     */
    private static boolean codecNeedsDiscardToSpsWorkaround(String name) {
        return Build.VERSION.SDK_INT < 21 && "OMX.MTK.VIDEO.DECODER.AVC".equals(name);
    }

    /**
     * Set by initialize from the codec id, so it is null before the first configuring packet.
     */
    protected String getMimeType() {
        return this.decoderMime;
    }

    private void logMessage(int level, String message) {
        logMessage(level, getDecoderTypeName() + "_intern", message);
    }

    /**
     * Messages are silently dropped when no listener was given or it has been garbage collected.
     */
    protected void logMessage(int level, String tag, String message) {
        if (this.logEventsWeakReference != null && this.logEventsWeakReference.get() != null) {
            this.logEventsWeakReference.get().logMessage(level, tag, message);
        }
    }

    /**
     * clock may be null; checkDecoderOutput then hands shouldRender -1 as the clock time.
     */
    public AndroidDecoderV2(StreamClock clock, ZixiLogEvents logEvents) {
        this.streamClock = clock;
        this.logEventsWeakReference = new WeakReference<>(logEvents);
        this.inputQueue = new LinkedList<>();
        this.state = DECODER_STATE_UNINIT;
        this.inputQueueSize = 0;
        logMessage(Log.ERROR, "new decoder -> clock is " + (this.streamClock != null ? "OK" : "NULL") + " [dpts]");
    }

    public int getQueueSize() {
        return this.inputQueueSize;
    }

    /**
     * Returns false if there is no configuration, the surface is gone, the packet does not
     * configure, no codec name is found, or codec creation, configure or start fails. A codec
     * already present is terminated first, which also reports and resets the counters.
     */
    public boolean initialize(DecoderInputBuffer buffer) {
        MediaFormat fmt;
        Surface surface;
        String codec;
        this.forceRestart = false;
        if (this.state != DECODER_STATE_UNINIT) {
            terminate();
        }
        // A non-null packet replaces the stored configuration, even if later steps fail.
        if (buffer != null) {
            this.configurationBuffer = buffer;
        } else {
            if (this.configurationBuffer == null) {
                logMessage(Log.ERROR, "initialize with no configuration data");
                return false;
            }
            logMessage(Log.ERROR, "restoring decoder using last configuration");
            buffer = this.configurationBuffer;
        }
        // A packet without configure leaves codec null, so initialize returns false below.
        if (buffer.configure) {
            if (buffer.videoInfo) {
                Decoder.VideoDecoderInitParams vdip = (Decoder.VideoDecoderInitParams) buffer.configuration;
                codec = DecodersList.videoDecoder(vdip.codecId);
                this.decoderMime = videoMimeFromCodecId(vdip.codecId);
                fmt = MediaFormat.createVideoFormat(this.decoderMime, vdip.width, vdip.height);
                // The surface is held weakly by the init params, so the view may already have
                // released it.
                surface = vdip.surface.get();
                if (surface == null) {
                    logMessage(Log.ERROR, "failed to initialize video decoder, lost output surface");
                    return false;
                }
                // HEVC gets its parameter data only as csd-0, H.264 gets SPS as csd-0 and PPS as
                // csd-1, and MPEG-2 gets no codec-specific data.
                if (vdip.codecId == ZIXI_CODEC_ID_HEVC) {
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(vdip.sps));
                } else if (vdip.codecId == ZIXI_CODEC_ID_H264) {
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(vdip.sps));
                    fmt.setByteBuffer("csd-1", ByteBuffer.wrap(vdip.pps));
                }
            } else {
                Decoder.AudioDecoderInitParams adip = (Decoder.AudioDecoderInitParams) buffer.configuration;
                codec = DecodersList.audioDecoder(adip.codecId);
                this.decoderMime = audioMimeFromCodecId(adip.codecId);
                fmt = MediaFormat.createAudioFormat(this.decoderMime, adip.sampleRate, adip.channelConfig);
                // Only AAC gets codec-specific data; is-adts is set to 1 on API 21 and later and
                // to 0 below that.
                if (adip.codecId == ZIXI_AUDIO_CODEC_AAC) {
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(adip.aacInitData));
                    if (C.SDK_INT >= 21) {
                        fmt.setInteger("is-adts", 1);
                    } else {
                        fmt.setInteger("is-adts", 0);
                    }
                }
                surface = null;
            }
        } else {
            surface = null;
            fmt = null;
            codec = null;
        }
        if (codec == null) {
            return false;
        }
        // If creation throws, the state stays as terminate left it and no codec is held.
        try {
            this.decoder = MediaCodec.createByCodecName(codec);
        } catch (Exception e) {
            return false;
        }
        // A codec that refuses the format is released, and initialize reports the failure.
        try {
            this.decoder.configure(fmt, surface, null, 0);
            // INITIALIZED is set between configure and start, and a failing start returns to
            // UNINIT after release.
            this.state = DECODER_STATE_INITIALIZED;
            this.decoder.start();
            this.state = DECODER_STATE_STARTED;
        } catch (Exception e) {
            this.decoder.release();
            this.decoder = null;
            this.state = DECODER_STATE_UNINIT;
            return false;
        }
        if (Build.VERSION.SDK_INT < 21) {
            this.decoderInputs = this.decoder.getInputBuffers();
            this.decoderOutputs = this.decoder.getOutputBuffers();
        }
        // Packets still queued from a previous codec are discarded and the size counter restarts
        // at 0.
        this.inputQueue.clear();
        this.inputQueueSize = 0;
        onDecoderStarted();
        this.bufferInfo = new MediaCodec.BufferInfo();
        // A fresh enforcer forgets every pts pushed to the previous codec, so its late outputs
        // cannot match.
        this.enforcer = new DecoderPtsEnforcer(this.logEventsWeakReference != null ? this.logEventsWeakReference.get() : null);
        this.codecNeedsDiscardToSpsWorkaround = codecNeedsDiscardToSpsWorkaround(codec);
        // Slot indices of the previous codec are invalid for the new one.
        this.decoderOutputBufferIdx = -1;
        this.decoderInputBufferIdx = -1;
        return true;
    }

    private boolean haveDecoderInput() {
        if (Build.VERSION.SDK_INT < 21) {
            return this.decoderInputs != null;
        }
        return true;
    }

    private boolean haveDecoderOutput() {
        if (Build.VERSION.SDK_INT < 21) {
            return this.decoderOutputs != null;
        }
        return true;
    }

    /**
     * Makes one output step. If no output is held, it dequeues one without waiting and counts it
     * in framesDecoded, then acts on it. It returns WORK_RESULT_WAIT when that dequeue gave a
     * negative code, WORK_RESTART_DECODER on an IllegalStateException, and otherwise
     * WORK_RESULT_NOW.
     */
    private int checkDecoderOutput() {
        int ret = WORK_RESULT_NOW;
        if (!haveDecoderOutput() || this.decoder == null) {
            return WORK_RESULT_NOW;
        }
        // A held output from an earlier WAIT_FRAME answer is reused without a new dequeue, so it
        // is counted only once.
        if (this.decoderOutputBufferIdx < 0) {
            try {
                this.decoderOutputBufferIdx = this.decoder.dequeueOutputBuffer(this.bufferInfo, 0L);
            } catch (IllegalStateException e) {
                return WORK_RESTART_DECODER;
            }
            if (this.decoderOutputBufferIdx < 0) {
                ret = WORK_RESULT_WAIT;
            } else {
                this.counters.framesDecoded++;
            }
        }
        if (this.decoderOutputBufferIdx >= 0) {
            long clockPts = -1;
            // Output whose presentation time the enforcer never recorded keeps DROP_FRAME and is
            // dropped without asking shouldRender. With no clock, shouldRender gets -1 as the
            // time.
            int action = DROP_FRAME;
            if (this.enforcer.has(this.bufferInfo.presentationTimeUs)) {
                if (this.streamClock != null) {
                    clockPts = this.streamClock.now(0L);
                }
                action = shouldRender(this.bufferInfo.presentationTimeUs, clockPts);
            }
            // Any answer other than these three, such as WAIT_FRAME, keeps the index held; the
            // next call asks shouldRender again with a fresh clock time.
            if (action == DROP_FRAME) {
                this.counters.dropped();
                try {
                    this.decoder.releaseOutputBuffer(this.decoderOutputBufferIdx, false);
                } catch (IllegalStateException e) {
                    return WORK_RESTART_DECODER;
                }
                this.decoderOutputBufferIdx = -1;
            } else if (action == PRESENT_FRAME) {
                this.counters.presented();
                this.enforcer.pop(this.bufferInfo.presentationTimeUs);
                onFrameDecoded(null, this.bufferInfo.presentationTimeUs, 0, this.bufferInfo.size);
                try {
                    this.decoder.releaseOutputBuffer(this.decoderOutputBufferIdx, true);
                } catch (IllegalStateException e) {
                    return WORK_RESTART_DECODER;
                }
                this.decoderOutputBufferIdx = -1;
            } else if (action == DROP_FRAME_AND_EMIT) {
                this.enforcer.pop(this.bufferInfo.presentationTimeUs);
                this.counters.presented();
                try {
                    ByteBuffer buff = getDecoderOutputBuffer(this.decoderOutputBufferIdx);
                    onFrameDecoded(buff, this.bufferInfo.presentationTimeUs, this.bufferInfo.offset, this.bufferInfo.size);
                    this.decoder.releaseOutputBuffer(this.decoderOutputBufferIdx, false);
                } catch (IllegalStateException e) {
                    return WORK_RESTART_DECODER;
                }
                this.decoderOutputBufferIdx = -1;
            }
        } else {
            switch (this.decoderOutputBufferIdx) {
                // The output buffer array is only refreshed before API 21.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    if (Build.VERSION.SDK_INT < 21) {
                        this.decoderOutputs = this.decoder.getOutputBuffers();
                    }
                    this.decoderOutputBufferIdx = -1;
                    break;
                // The new format is read from the codec and passed to the subclass; no frame is
                // involved.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    handleOutputFormatChange(this.decoder.getOutputFormat());
                    this.decoderOutputBufferIdx = -1;
                    break;
            }
        }
        return ret;
    }

    /**
     * Below API 21 it indexes the array with the held field, not the parameter; both callers pass
     * that same field.
     */
    private ByteBuffer getDecoderOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT < 21) {
            return this.decoderOutputs[this.decoderOutputBufferIdx];
        }
        return this.decoder.getOutputBuffer(index);
    }

    private ByteBuffer getDecoderInputBuffer(int index) {
        if (Build.VERSION.SDK_INT < 21) {
            return this.decoderInputs[this.decoderInputBufferIdx];
        }
        return this.decoder.getInputBuffer(index);
    }

    /**
     * Returns 0 when the packet counts as consumed, 1 when there is no codec or free slot yet so
     * the packet should wait, and 2 on an error that needs a restart.
     */
    private int queueInputBuffer(DecoderInputBuffer inputBuffer) {
        if (!haveDecoderInput() || this.decoder == null) {
            return 1;
        }
        // An input slot kept from a packet that fed nothing is used before a new one is dequeued.
        if (this.decoderInputBufferIdx < 0) {
            try {
                // A failure here is swallowed and the index stays -1, so the method returns 1 and
                // the packet waits.
                this.decoderInputBufferIdx = this.decoder.dequeueInputBuffer(0L);
            } catch (IllegalStateException e) {
            }
        }
        if (this.decoderInputBufferIdx >= 0) {
            if (this.codecNeedsDiscardToSpsWorkaround) {
                NalUnitUtil.discardToSps(inputBuffer.data);
                // A packet whose data position is still 0 after discardToSps is reported consumed,
                // so doWork removes it from the queue without it reaching the codec; the input
                // slot stays held for the next packet.
                if (inputBuffer.data.position() == 0) {
                    return 0;
                }
                this.codecNeedsDiscardToSpsWorkaround = false;
            }
            ByteBuffer codecInputBuffer;
            try {
                codecInputBuffer = getDecoderInputBuffer(this.decoderInputBufferIdx);
            } catch (Exception e) {
                logMessage(Log.ERROR, "decoder Exception " + e.getMessage());
                return 2;
            }
            codecInputBuffer.clear();
            // The copy is cut to the slot's capacity. For example, a 5000-byte packet with a
            // 4096-byte limit queues 4096 bytes, the rest is lost, and the packet still counts as
            // consumed.
            int inputBufferSize = Math.min(codecInputBuffer.limit(), inputBuffer.len);
            codecInputBuffer.put(inputBuffer.data.array(), 0, inputBufferSize);
            codecInputBuffer.flip();
            try {
                this.decoder.queueInputBuffer(this.decoderInputBufferIdx, 0, inputBufferSize, inputBuffer.pts, 0);
                this.decoderInputBufferIdx = -1;
                // The pts is recorded only after the codec accepted the buffer, so
                // checkDecoderOutput will treat the matching output as known.
                this.enforcer.push(inputBuffer.pts);
                this.counters.bytesConsumed += inputBufferSize;
                this.counters.packetConsumed++;
                return 0;
            } catch (IllegalStateException e) {
                logMessage(Log.ERROR, "Failed to push input buffer...");
                return 2;
            }
        } else {
            return 1;
        }
    }

    /**
     * Handles a pending forced restart, runs one output step, appends the packet, and feeds at
     * most one queued packet per call. It returns the output-step result, not the input result, so
     * packets arriving faster than one per call make the queue grow.
     */
    public int doWork(DecoderInputBuffer inputBuffer) {
        if (this.forceRestart) {
            logMessage(Log.ERROR, "forceRestart");
            if (!initialize(null)) {
                logMessage(Log.ERROR, "forceRestart - failed");
                return WORK_RESULT_NOT_INITIALIZED;
            }
            logMessage(Log.ERROR, "forceRestart - OK");
            this.forceRestart = false;
        }
        int result = checkDecoderOutput();
        // After terminate the state is UNINIT, so this call returns WORK_RESULT_NOT_INITIALIZED
        // below and the restart happens on the next call.
        if (result == WORK_RESTART_DECODER) {
            terminate();
            this.forceRestart = true;
        }
        // With the codec not running, the packet is not queued and WORK_RESULT_NOT_INITIALIZED is
        // returned.
        if (inputBuffer != null && working()) {
            this.inputQueueSize++;
            this.inputQueue.add(inputBuffer);
        } else if (!working()) {
            return WORK_RESULT_NOT_INITIALIZED;
        }
        // Only the head is tried; a result of 1 leaves it queued for the next call.
        DecoderInputBuffer buf = this.inputQueue.peek();
        if (buf != null) {
            int queueResult = queueInputBuffer(buf);
            if (queueResult == 0) {
                this.inputQueue.poll();
                this.inputQueueSize--;
            } else if (queueResult == 2) {
                terminate();
                this.forceRestart = true;
            }
        }
        return result;
    }

    /**
     * Replaces the clock used for render decisions from the next output step on.
     */
    public void setStreamClock(AudioTrackWrap clock) {
        logMessage(Log.ERROR, "setStreamClock [dpts]");
        this.streamClock = clock;
    }

    /**
     * On a started codec at API 18 or later, it first tries to push end of stream and drain to it.
     * It then stops and releases the codec, reports the counters and resets them.
     */
    public void terminate() {
        if (this.state == DECODER_STATE_STARTED) {
            if (this.decoder != null && Build.VERSION.SDK_INT >= 18) {
                boolean decoderOk = true;
                int decoderInputBufferId = -1;
                // Waits for a free input slot, releasing unrendered any output that turns up
                // meanwhile, so end of stream can be queued; it gives up when no output is ready.
                do {
                    try {
                        decoderInputBufferId = this.decoder.dequeueInputBuffer(0L);
                    } catch (Exception e) {
                        decoderOk = false;
                    }
                    if (decoderInputBufferId < 0) {
                        int decoderOutputBufferId = -1;
                        try {
                            decoderOutputBufferId = this.decoder.dequeueOutputBuffer(this.bufferInfo, 0L);
                        } catch (Exception e) {
                            decoderOk = false;
                        }
                        if (decoderOutputBufferId >= 0) {
                            try {
                                this.decoder.releaseOutputBuffer(decoderOutputBufferId, false);
                            } catch (Exception e) {
                                decoderOk = false;
                            }
                        } else if (decoderOutputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            decoderOk = false;
                        }
                    }
                } while (decoderInputBufferId < 0 && decoderOk);
                if (decoderOk) {
                    try {
                        // An empty buffer that only marks the end of stream.
                        this.decoder.queueInputBuffer(decoderInputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } catch (Exception e) {
                        decoderOk = false;
                    }
                }
                // Starts at 0 so the loop body runs at least once.
                int decoderOutputBufferId = 0;
                // Stops at the end-of-stream flag, at any negative dequeue result such as no
                // output ready, or on an error. Outputs dequeued here are not released, and stop
                // and release follow.
                while (decoderOutputBufferId >= 0 && decoderOk) {
                    try {
                        decoderOutputBufferId = this.decoder.dequeueOutputBuffer(this.bufferInfo, 0L);
                    } catch (Exception e) {
                        decoderOk = false;
                    }
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decoderOutputBufferId = -1;
                    }
                }
            }
            this.state = DECODER_STATE_TERMINATING;
        }
        // Also runs for states other than STARTED, for example when called from initialize. With
        // no codec both calls throw and are caught, so the state still ends at UNINIT.
        try {
            this.decoder.stop();
            this.state = DECODER_STATE_STOPPED;
        } catch (Exception e) {
            // a failed stop is ignored, the codec is released regardless
        } finally {
            try {
                this.decoder.release();
            } catch (Exception e) {
            } finally {
                this.state = DECODER_STATE_UNINIT;
                this.decoder = null;
            }
        }
        // The handler gets the live counters object, and reset is called on that same object right
        // after the callback returns.
        DecoderEvents ev = getEventsHandler();
        if (ev != null) {
            ev.onSessionTerminated(this.counters);
        }
        this.counters.reset();
    }

    /**
     * Refreshes currentQueueSize, then returns the live object that terminate later resets.
     */
    public Decoder.DecoderSessionCounters getCounters() {
        this.counters.currentQueueSize = getQueueSize();
        return this.counters;
    }

    /**
     * Has no effect when no codec exists.
     */
    protected void handleSetDisplayMode(int modeId) {
        if (this.decoder != null) {
            this.decoder.setVideoScalingMode(modeId);
        }
    }

    /**
     * Returns null for ids outside the listed codecs.
     */
    public static String audioMimeFromCodecId(int codecId) {
        switch (codecId) {
            case ZIXI_AUDIO_CODEC_AAC:
                return "audio/mp4a-latm";
            case ZIXI_AUDIO_CODEC_MP3:
                return "audio/mpeg";
            case ZIXI_AUDIO_CODEC_AC3:
                return "audio/ac3";
            case ZIXI_AUDIO_CODEC_MP1L1:
                return "audio/mpeg-L1";
            case ZIXI_AUDIO_CODEC_MP1L2:
                return "audio/mpeg-L2";
            case ZIXI_AUDIO_CODEC_OPUS:
                return "audio/opus";
            default:
                return null;
        }
    }

    public static String videoMimeFromCodecId(int codecId) {
        switch (codecId) {
            case ZIXI_CODEC_ID_H264:
                return "video/avc";
            case ZIXI_CODEC_ID_MPEG2:
                return "video/mpeg2";
            case ZIXI_CODEC_ID_HEVC:
                return "video/hevc";
            default:
                return null;
        }
    }
}
