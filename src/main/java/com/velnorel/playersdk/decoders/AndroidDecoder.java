/*
 * Wraps an Android MediaCodec decoder: it picks a codec for a MIME type, configures and starts it,
 * feeds it packets and pulls decoded output for a subclass to present or drop. createByMime must
 * run before initializeDecoder, because it sets the codec and the codec name that the per-device
 * workaround flags are read from. After that, offerDecoder pushes input and checkDecoderOutput
 * drains output, both under outputSurfaceChangedLock, and teardownSurface clears the surface flag
 * under that same lock. terminateDecoder posts end of stream, drains what is left and releases the
 * codec. forceTerminateDecoder releases the codec at once and starts it again.
 */
package com.velnorel.playersdk.decoders;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.ZixiPlayer;
import com.velnorel.playersdk.util.C;
import com.velnorel.playersdk.util.DecoderPtsEnforcer;
import com.velnorel.playersdk.util.NalUnitUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply shouldRender to choose what happens to each decoded frame and
 * handleOutputFormatChange to react to new output formats. The instanceof VideoDecoder checks
 * limit surface teardown and scaling mode to video instances.
 */
public abstract class AndroidDecoder extends DecoderBase {

    /**
     * These three flags are reset to false on each termination and read from the codec name on
     * each successful initializeDecoder.
     */
    private boolean codecNeedsEosOutputExceptionWorkaround;
    /**
     * Set once an end-of-stream buffer has been queued; together with the exception workaround it
     * makes dequeue exceptions count as empty output instead of failure.
     */
    private boolean postedEosToDecoder;
    /**
     * Guards outputSurfaceValid and the codec calls in offerDecoder and checkDecoderOutput, so a
     * surface teardown cannot happen in the middle of a dequeue or release.
     */
    private final Object outputSurfaceChangedLock;
    /**
     * Packets handed to the codec minus output buffers taken back; it goes up in offerDecoder and
     * down in checkDecoderOutput and in the terminate drain.
     */
    private long inDecoderQueue;
    private boolean codecNeedsEosPropagationWorkaround;
    private boolean codecNeedsDiscardToSpsWorkaround;
    private boolean emittedFirstFrame;
    private String mimeType;
    /**
     * needMoreInput refuses input while this is true and a codec exists; each release of an output
     * buffer clears it.
     */
    private boolean blockInput;

    /**
     * The buffer arrays cached from the codec below API 21; on 21 and above both stay null and
     * buffers are fetched by index.
     */
    protected ByteBuffer[] decoderOutputs;
    protected ByteBuffer[] decoderInputs;
    /**
     * The output index held across calls, or a negative dequeue result; -1 means nothing is held.
     */
    protected int decoderOutputBufferIdx;
    /**
     * The input index held across calls; a non-negative value left from a packet that was not
     * queued is reused before a new dequeue.
     */
    protected int decoderInputBufferIdx;
    protected MediaCodec mediaCodec;
    /**
     * Tracks the presentation times that were queued as input, so output frames whose time was
     * never pushed can be dropped.
     */
    private DecoderPtsEnforcer enforcer;
    protected MediaCodec.BufferInfo bufferInfo;
    private Decoder.DecoderSessionCounters decoderSessionCounters;
    private String codecName;
    private int requestedDisplayMode;
    private boolean outputSurfaceValid;

    /**
     * Lock and lazily built array of every codec on the device, shared by all instances and built
     * at most once per process by getDecodersListV21.
     */
    private static Object CODECS_INFO_ACCESS = new Object();
    private static MediaCodecInfo[] CODECS_INFO = null;

    /**
     * The display mode is only stored here; it is passed to handleOutputBuffersChanged when the
     * codec reports changed output buffers.
     */
    public AndroidDecoder(ZixiLogEvents logEvents, DecoderEvents audioVideoEvents, int displayMode) {
        super(logEvents, audioVideoEvents);
        outputSurfaceChangedLock = new Object();
        requestedDisplayMode = displayMode;
        enforcer = new DecoderPtsEnforcer(logEvents);
        decoderSessionCounters = new Decoder.DecoderSessionCounters();
        decoderSessionCounters.reset();
        outputSurfaceValid = false;
    }

    /**
     * Returns a read-only list of all codec infos, encoders included, and builds the static array
     * on first use with double-checked locking.
     */
    @TargetApi(21)
    private static List<MediaCodecInfo> getDecodersListV21(ZixiLogEvents logEvents) {
        if(CODECS_INFO == null) {
            synchronized (CODECS_INFO_ACCESS) {
                if(CODECS_INFO == null) {
                    // Codecs that are not in the regular set are listed too.
                    CODECS_INFO = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
                    // Log ids count decoders only, so an encoder between two decoders does not use
                    // up an id.
                    int id = 1;
                    for (MediaCodecInfo mediaCodecInfo : CODECS_INFO) {
                        if(!mediaCodecInfo.isEncoder()) {
                            for (String s : mediaCodecInfo.getSupportedTypes()) {
                                if(logEvents != null) {
                                    logEvents.logMessage(Log.DEBUG, "EncoderInfo", "id " + id + " -> " + s);
                                }
                            }
                            id++;
                        }
                    }

                }
            }
        }
        return Collections.unmodifiableList(Arrays.asList(CODECS_INFO));
    }

    /**
     * Pre-API-21 path that queries codecs one index at a time and returns null when the device
     * reports none.
     */
    private static List<MediaCodecInfo> getDecodersList(ZixiLogEvents logEvents) {
       int count =  MediaCodecList.getCodecCount();
        if(count > 0) {
            List<MediaCodecInfo> codecInfos = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                codecInfos.add(MediaCodecList.getCodecInfoAt(i));
            }
            if(codecInfos.size() > 0) {
                return Collections.unmodifiableList(codecInfos);
            }
       }
       return null;
    }

    /**
     * Returns false for encoders and for codec names that are excluded on given API levels or
     * device builds; every other codec is accepted. Most of the rules need both the name and the
     * SDK level or device build to match.
     */
    private static boolean isCodecUsableDecoder(MediaCodecInfo mediaCodecInfo, String name, String mimeType) {
        if (mediaCodecInfo.isEncoder()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 21
                && ("CIPAACDecoder".equals(name)
                || "CIPMP3Decoder".equals(name)
                || "CIPVorbisDecoder".equals(name)
                || "CIPAMRNBDecoder".equals(name)
                || "AACDecoder".equals(name)
                || "MP3Decoder".equals(name))) {
            return false;
        } else if (Build.VERSION.SDK_INT < 18
                && "OMX.SEC.MP3.Decoder".equals(name)) {
            return false;
        } else if (Build.VERSION.SDK_INT < 18
                && "OMX.MTK.AUDIO.DECODER.AAC".equals(name)
                && ("a70".equals(Build.DEVICE)
                || ("Xiaomi".equals(Build.MANUFACTURER) && Build.DEVICE.startsWith("HM")))) {
            return false;
        } else if (Build.VERSION.SDK_INT == 16
                && "OMX.qcom.audio.decoder.mp3".equals(name)
                && ("dlxu".equals(Build.DEVICE)
                || "protou".equals(Build.DEVICE)
                || "ville".equals(Build.DEVICE)
                || "villeplus".equals(Build.DEVICE)
                || "villec2".equals(Build.DEVICE)
                || Build.DEVICE.startsWith("gee")
                || "C6602".equals(Build.DEVICE)
                || "C6603".equals(Build.DEVICE)
                || "C6606".equals(Build.DEVICE)
                || "C6616".equals(Build.DEVICE)
                || "L36h".equals(Build.DEVICE)
                || "SO-02E".equals(Build.DEVICE))) {
            return false;
        } else if (Build.VERSION.SDK_INT == 16
                && "OMX.qcom.audio.decoder.aac".equals(name)
                && ("C1504".equals(Build.DEVICE)
                || "C1505".equals(Build.DEVICE)
                || "C1604".equals(Build.DEVICE)
                || "C1605".equals(Build.DEVICE))) {
            return false;
        } else if (Build.VERSION.SDK_INT < 24
                && ("OMX.SEC.aac.dec".equals(name) || "OMX.Exynos.AAC.Decoder".equals(name))
                && Build.MANUFACTURER.equals("samsung")
                && (Build.DEVICE.startsWith("zeroflte")
                || Build.DEVICE.startsWith("zerolte")
                || Build.DEVICE.startsWith("zenlte")
                || Build.DEVICE.equals("SC-05G")
                || Build.DEVICE.equals("marinelteatt")
                || Build.DEVICE.equals("404SC")
                || Build.DEVICE.equals("SC-04G")
                || Build.DEVICE.equals("SCV31"))) {
            return false;
        } else if (Build.VERSION.SDK_INT <= 19
                && "OMX.SEC.vp8.dec".equals(name)
                && "samsung".equals(Build.MANUFACTURER)
                && (Build.DEVICE.startsWith("d2")
                || Build.DEVICE.startsWith("serrano")
                || Build.DEVICE.startsWith("jflte")
                || Build.DEVICE.startsWith("santos")
                || Build.DEVICE.startsWith("t0"))) {
            return false;
        } else if (Build.VERSION.SDK_INT <= 19
                && Build.DEVICE.startsWith("jflte")
                && "OMX.qcom.video.decoder.vp8".equals(name)) {
            return false;
        } else if ("audio/eac3-joc".equals(mimeType)
                && "OMX.MTK.AUDIO.DECODER.DSPAC3".equals(name)) {
            return false;
        }
        return true;
    }

    /**
     * Collects the usable codecs that list the MIME type, compared without regard to case, and
     * that answer a capability query. If the codec list is null, the size call throws inside the
     * try and the method returns null. A codec that lists the type twice is added twice.
     */
    private static List<MediaCodecInfo> getDecoderInfosInternal(String mimeType, ZixiLogEvents logEvents) {
        List<MediaCodecInfo> decoderInfos = new ArrayList<>();
        List<MediaCodecInfo> mediaCodecInfos = C.SDK_INT >= 21
                ? getDecodersListV21(logEvents)
                : getDecodersList(logEvents);
        try {
            for (int i = 0; i < mediaCodecInfos.size(); i++) {
                MediaCodecInfo codecInfo = mediaCodecInfos.get(i);
                String codecName = codecInfo.getName();
                boolean usable = isCodecUsableDecoder(codecInfo, codecName, mimeType);
                if(!usable)
                    continue;
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    try {
                        // The result is discarded; the call only serves to check that the codec
                        // can report capabilities for this type before it is accepted.
                        codecInfo.getCapabilitiesForType(type);
                        decoderInfos.add(codecInfo);
                    } catch (Exception e) {
                        // Both branches only log and skip the codec; they differ only in the
                        // wording of the warning.
                        if ((C.SDK_INT <= 23) && !mediaCodecInfos.isEmpty()) {
                            // Suppress error and log a warning.
                            if(logEvents != null) {
                                logEvents.logMessage(Log.WARN, "AndroidDecoders",
                                        "Skipping codec " + codecName + " (failed to query capabilities)");
                            }
                        } else {
                            if(logEvents != null) {
                                logEvents.logMessage(Log.WARN, "AndroidDecoders",
                                        "Failed to query codec " + codecName + " (" + type + ")");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return decoderInfos;
    }

    /**
     * Returns the name of the first candidate in codec list order, or an empty string when none is
     * found or the query failed.
     */
    protected static String getDecoderForMime(String codecMimeType, ZixiLogEvents logEvents) {
        List<MediaCodecInfo> mediaCodecInfos = getDecoderInfosInternal(codecMimeType, logEvents);
        if(mediaCodecInfos == null) {
            return "";
        }
        if(mediaCodecInfos.size() > 1 && logEvents != null) {
            logEvents.logMessage(Log.WARN, "AndroidDecoder","Have more than 1 candidate");
            int id = 1;
            for (MediaCodecInfo mci : mediaCodecInfos) {
                logEvents.logMessage(Log.DEBUG, "AndroidDecoder", "Decoder " + id++ + " " + mci.getName());
            }
        }
        if(mediaCodecInfos.size() > 0) {
            // A listed AAC codec is passed over when another candidate exists. For example, with
            // candidates [OMX.SEC.aac.dec, X] the result is X, but with only [OMX.SEC.aac.dec] it
            // is still chosen.
            if(mediaCodecInfos.get(0).getName().compareTo("OMX.SEC.aac.dec") == 0 && mediaCodecInfos.size() > 1) {
                return mediaCodecInfos.get(1).getName();
            }
            return mediaCodecInfos.get(0).getName();
        } else {
            return "";
        }
    }

    /**
     * For these codecs no end-of-stream buffer is queued; markEndOfStream then just returns true.
     */
    private static boolean codecNeedsEosPropagationWorkaround(String name) {
        return Build.VERSION.SDK_INT <= 17
                && ("OMX.rk.video_decoder.avc".equals(name)
                || "OMX.allwinner.video.decoder.avc".equals(name));
    }

    /**
     * Used when end of stream has been posted: dequeue exceptions on this codec are then read as
     * empty output, not as failure.
     */
    private static boolean codecNeedsEosOutputExceptionWorkaround(String name) {
        return Build.VERSION.SDK_INT == 21
                && "OMX.google.aac.decoder".equals(name);
    }

    /**
     * Turns on NAL discarding up to the first SPS for this codec until one packet still has data
     * after the discard.
     */
    private static boolean codecNeedsDiscardToSpsWorkaround(String name) {
        return Build.VERSION.SDK_INT < 21
                && "OMX.MTK.VIDEO.DECODER.AVC".equals(name);
    }

    @Override
    protected boolean needMoreInput() {
        // Input is always wanted before a codec exists; afterwards it is wanted unless blockInput
        // is set.
        return mediaCodec == null || !blockInput;
    }

    /**
     * Below API 21 input is only possible once initializeDecoder has cached the buffer array.
     */
    private boolean haveDecoderInput() {
        if(Build.VERSION.SDK_INT < 21) {
            return decoderInputs != null;
        } else {
            return true;
        }
    }

    private boolean haveDecoderOutput() {
        if(Build.VERSION.SDK_INT < 21) {
            return decoderOutputs != null;
        } else {
            return true;
        }
    }

    /**
     * Below API 21 the buffer comes from the cached array at the held field index, not from the
     * idx argument.
     */
    private ByteBuffer getDecoderOutputBuffer(int idx) {
        if(Build.VERSION.SDK_INT < 21) {
            return decoderOutputs[decoderOutputBufferIdx];
        } else {
            return mediaCodec.getOutputBuffer(idx);
        }
    }

    private ByteBuffer getDecoderInputBuffer(int idx) {
        if(Build.VERSION.SDK_INT < 21) {
            return decoderInputs[decoderInputBufferIdx];
        } else {
            return mediaCodec.getInputBuffer(idx);
        }
    }

    /**
     * Returns true when the packet is taken and false when the caller should offer it again. False
     * comes back when there is no codec, the surface is invalid or no input buffer is free.
     */
    @Override
    protected boolean offerDecoder(DecoderInputBuffer inputBuffer, long inputQueueSize) {
        if(haveDecoderInput() && mediaCodec != null) {
            synchronized (outputSurfaceChangedLock) {
                if (outputSurfaceValid) {

                    // An input buffer kept from a packet that fed nothing is used before a new
                    // one is dequeued.
                    if (decoderInputBufferIdx < 0) {
                        try {
                            decoderInputBufferIdx = mediaCodec.dequeueInputBuffer(0);
                        } catch (java.lang.IllegalStateException e) {
                            logMessage(Log.DEBUG, "dequeue input buffer - invalid state!");
                        }
                    }

                    if (decoderInputBufferIdx >= 0) {
                        logMessage(Log.DEBUG, "dequeue input buffer ");
                        // Counters use the packet size before any SPS discard, so bytesConsumed
                        // counts bytes received, not bytes queued.
                        decoderSessionCounters.bytesConsumed += inputBuffer.data.limit();
                        decoderSessionCounters.packetConsumed ++;
                        if (codecNeedsDiscardToSpsWorkaround) {
                            NalUnitUtil.discardToSps(inputBuffer.data);
                            // A position of 0 after the discard is treated as nothing left to
                            // feed. The packet is reported as taken, the input buffer stays held
                            // for the next packet, and the workaround stays on until a packet
                            // survives.
                            if (inputBuffer.data.position() == 0) {
                                return true;
                            }
                            codecNeedsDiscardToSpsWorkaround = false;
                        }
                        inDecoderQueue++;
                        ByteBuffer decoderInputBuffer = getDecoderInputBuffer(decoderInputBufferIdx);
                        ((Buffer) decoderInputBuffer).clear();
                        // Copies at most what the codec buffer holds; for example, a 5000-byte
                        // packet and a 4096-byte buffer give inputSize 4096.
                        int inputSize = Math.min(decoderInputBuffer.limit(), inputBuffer.len);
                        decoderInputBuffer.put(inputBuffer.data.array(), 0, inputSize);
                        ((Buffer) decoderInputBuffer).flip();
                        try {
                            mediaCodec.queueInputBuffer(decoderInputBufferIdx, 0, inputSize, inputBuffer.pts, 0);
                            // The time is pushed only after queueing succeeds, so
                            // checkDecoderOutput drops any output with a time that failed to
                            // queue.
                            enforcer.push(inputBuffer.pts);
                        } catch (IllegalStateException e) {
                             logMessage(Log.DEBUG, "Failed to push input buffer...");
                        }
                        // Cleared whether or not queueing threw, so a failed index is not used
                        // again.
                        decoderInputBufferIdx = -1;
                        return true;
                    } else if (decoderInputBufferIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        return false;
                    } else {
                        // Any other negative index is only logged, and the packet is reported as
                        // taken without being queued.
                        logMessage(Log.DEBUG, "dequeueInputBuffer -> " + decoderInputBufferIdx);
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } else {
            logMessage(Log.ERROR, "decoderOutputs or decoder are null -> " + inputBuffer.pts);
            return false;
        }
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    /**
     * Posts end of stream, releases every output buffer ready right now, then stops and releases
     * the codec. The drain stops at the first negative dequeue result, including format or buffer
     * change notices, since it waits for nothing. Workaround flags and counters are reset even
     * when no codec exists, and onDecoderReleased is always called.
     */
    @Override
    protected void terminateDecoder() {
        logMessage(Log.INFO,"terminateDecoder - Terminating!");
        int outIdx = 0;
        if (mediaCodec != null) {
            // at least we make sure we mark EOS!
            markEndOfStream();
            if (codecNeedsEosOutputExceptionWorkaround && postedEosToDecoder) {
                try {
                    outIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                } catch (IllegalStateException e) {
                    outIdx = -1;
                }
            } else {
                try {
                    outIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                } catch (Exception e) {
                    outIdx = -1;
                }
            }
            logMessage(Log.INFO, "terminateDecoder - inserted EOS!");
            while (outIdx >= 0) {
                // Each output released here also leaves the codec, so the in-codec count goes down
                // as in checkDecoderOutput.
                inDecoderQueue--;
                mediaCodec.releaseOutputBuffer(outIdx, false);
                if (codecNeedsEosOutputExceptionWorkaround && postedEosToDecoder) {
                    try {
                        outIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    } catch (IllegalStateException e) {
                        outIdx = -1;
                    }
                } else {
                    try {
                        outIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    } catch (Exception e) {
                        outIdx = -1;
                    }
                }
            }
            logMessage(Log.DEBUG, "Internal queue flushed!");
            try {
                mediaCodec.stop();
                logMessage(Log.INFO, "Terminating and releasing!");
                try {
                    mediaCodec.release();
                } catch (Exception ex) {
                } finally {
                    // Both the inner and outer finally null the codec, so it is null whether stop
                    // or release throws.
                    mediaCodec = null;
                }
            } catch (Exception ex) {
                // Stop failed, so the codec is still released here.
                try {
                    mediaCodec.release();
                } catch (Exception ex2) {
                }
            } finally {
                mediaCodec = null;
            }
        } else {
            logMessage(Log.DEBUG, "Terminate decoder -> decoder is already terminated");
        }
        // The enforcer is not cleared here; initializeDecoder clears it when the next session
        // starts.
        postedEosToDecoder = false;
        decoderSessionCounters.reset();
        codecNeedsEosOutputExceptionWorkaround = false;
        codecNeedsEosPropagationWorkaround = false;
        codecNeedsDiscardToSpsWorkaround = false;
        logMessage(Log.INFO,"Decoder Terminated");
        onDecoderReleased();
    }

    @Override
    protected void forceTerminateDecoder() {
        logMessage(Log.INFO, "forceTerminateDecoder");
        try {
            mediaCodec.stop();
        } catch(Throwable th) {

        } finally {
            try {
                mediaCodec.release();
            }catch(Throwable th1) {

            } finally {
                mediaCodec = null;
            }
        }
        decoderSessionCounters.reset();
        codecNeedsEosOutputExceptionWorkaround = false;
        codecNeedsEosPropagationWorkaround = false;
        codecNeedsDiscardToSpsWorkaround = false;
        logMessage(Log.DEBUG,"Decoder Terminated");
        onDecoderReleased();
        enforcer.clear();
        logMessage(Log.DEBUG, "Decoder reinitialization");
        handleConfigurationBuffer(null);
        logMessage(Log.INFO,"Decoder reinitialization - done");
    }

    /**
     * Returns false when an output dequeue throws outside the exception workaround, or when no
     * output is ready to free an input buffer. Codecs that need the propagation workaround never
     * get an EOS buffer and return true.
     */
    private boolean markEndOfStream() {
        if (!codecNeedsEosPropagationWorkaround) {
            int inputBufferIndex = 0;
            try {
                // An exception is turned into -1, the value of INFO_TRY_AGAIN_LATER, so a codec in
                // a bad state goes through the output drain below instead of queueing end of
                // stream.
                inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            } catch(java.lang.IllegalStateException ex) {
                logMessage(Log.DEBUG, "markEOS -> illegal state");
                inputBufferIndex = -1;
            }
            if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no free input buffer: wait for an output buffer, release it and retry
                int outIdx = 0;
                // Under the workaround a caught exception also gives -1, which ends the loop
                // through the try-again-later check.
                while (true) {
                    if (codecNeedsEosOutputExceptionWorkaround && postedEosToDecoder) {
                        try {
                            outIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        } catch (IllegalStateException e) {
                            outIdx = -1;
                        }
                    } else {
                        try {
                            outIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        } catch (Exception e) {
                            return false;
                        }
                    }
                    if (outIdx >= 0) {
                        break;
                    }
                    // No output is ready to free an input buffer; format and buffer changes are
                    // read past.
                    if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        return false;
                    }
                }
                // Freeing one output buffer may let the codec free an input buffer; each retry
                // releases one more output, and the recursion ends when an input buffer is free or
                // no output is ready.
                mediaCodec.releaseOutputBuffer(outIdx, false);
                return markEndOfStream();
            }
            postedEosToDecoder = true;
            logMessage(Log.WARN, "Enqueue EOS to decoder");
            // An empty buffer with the end-of-stream flag; exceptions from this call are not
            // caught here and reach the caller.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        return true;
    }

    /**
     * Stores the chosen codec name for the workaround checks in initializeDecoder. When creation
     * throws IOException, or no codec is found, the method returns false, unless a codec from an
     * earlier call is still set.
     */
    protected boolean createByMime(String decoderMime) {
        codecName = getDecoderForMime(decoderMime, logger);
        if (codecName == null || codecName.equalsIgnoreCase("")) {
            logMessage(Log.WARN, "Failed to find decoder for mime " + decoderMime);
        } else {
            try {
                mediaCodec = MediaCodec.createByCodecName(codecName);
            } catch (IOException e) {

            }
        }
        return mediaCodec != null;
    }

    /**
     * Maps codec id 2 to AC-3 and every other id, 5 included, to AAC LATM. For example, codecId 2
     * gives audio/ac3 and codecId 7 gives audio/mp4a-latm.
     */
    protected String mimeTypeFromParams(Decoder.AudioDecoderInitParams params) {
        String mimeType = "audio/mp4a-latm";
        if (params.codecId != 5) {
            if (params.codecId == 2) {
                mimeType = "audio/ac3";
            }
        }
        return mimeType;
    }

    /**
     * A null surface means audio output. Returns false if configure or start throws; the codec is
     * then released, and other fields set before the failure keep their new values.
     */
    protected boolean initializeDecoder(MediaFormat inFormat, Surface outputSurface) {
       logMessage(Log.WARN, "initializeDecoder");

        boolean success;
        try {
            // The MIME type is read before configure, so mimeType() reports it even if configuring
            // fails.
            mimeType = inFormat.getString(MediaFormat.KEY_MIME);
            long prev = System.nanoTime();
            mediaCodec.configure(inFormat, outputSurface, null, 0);
            // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds; for example,
            // 12,500,000 ns is logged as 12.
            logMessage(Log.DEBUG, "Configuring took " + ((System.nanoTime() - prev) / 1000000));
            prev = System.nanoTime();
            mediaCodec.start();
            logMessage(Log.DEBUG, "Starting took " + ((System.nanoTime() - prev) / 1000000));
            postedEosToDecoder = false;
            emittedFirstFrame = false;
            decoderSessionCounters.reset();
            enforcer.clear();
            if(outputSurface == null) {
                logMessage(Log.INFO,"Audio Decoder started");
            } else {
                logMessage(Log.INFO,"Video Decoder started");
            }
            // Set true for audio too, since output and input handling check it whatever the
            // surface is.
            outputSurfaceValid = true;
            if(Build.VERSION.SDK_INT < 21) {
                decoderOutputs = mediaCodec.getOutputBuffers();
                decoderInputs = mediaCodec.getInputBuffers();
            } else {
                decoderInputs = null;
                decoderOutputs = null;
            }
            bufferInfo = new MediaCodec.BufferInfo();
            // -1 means no output or input buffer is currently held.
            decoderOutputBufferIdx = -1;
            decoderInputBufferIdx = -1;
            blockInput = false;
            enforcer.clear();
            // Flags come from the name stored by createByMime; a codec created by other means
            // keeps the result for the last stored name.
            codecNeedsEosPropagationWorkaround = codecNeedsEosPropagationWorkaround(codecName);
            codecNeedsEosOutputExceptionWorkaround = codecNeedsEosOutputExceptionWorkaround(codecName);
            codecNeedsDiscardToSpsWorkaround = codecNeedsDiscardToSpsWorkaround(codecName);
            inDecoderQueue = 0;
            success = true;
        } catch(Exception ex) {
            logMessage(Log.WARN, "Fail to start decoder");
            mediaCodec.release();
            mediaCodec = null;
            success = false;
        }
        logMessage(Log.WARN, "initializeDecoder -> " + success);
        return success;
    }

    /**
     * Returns WORK_RESTART_DECODER when a normal dequeue throws, WORK_RESULT_WAIT when a fresh
     * dequeue gives no buffer, and otherwise WORK_RESULT_NOW. A buffer held from an earlier
     * WAIT_FRAME result skips the dequeue and is judged by shouldRender again, using the same
     * bufferInfo. Format and buffer change notices are handled in the same call and also return
     * WAIT.
     */
    @Override
    protected int checkDecoderOutput(long timeout, long inputQueueSize) {
        boolean dequeueFailed;
        int retVal = WORK_RESULT_NOW;
        if(haveDecoderOutput() && mediaCodec !=null) {
            synchronized (outputSurfaceChangedLock) {
                if (decoderOutputBufferIdx < 0 && outputSurfaceValid) {
                    if (codecNeedsEosOutputExceptionWorkaround && postedEosToDecoder) {
                        // Here an exception is not reported as failure. The index stays negative,
                        // so the call returns WORK_RESULT_WAIT.
                        dequeueFailed = false;
                        try {
                            decoderOutputBufferIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        } catch (IllegalStateException e) {
                        }
                    } else {
                        try {
                            decoderOutputBufferIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                            dequeueFailed = false;
                        } catch (IllegalStateException e) {
                            dequeueFailed = true;
                        }
                    }
                    if (dequeueFailed) {
                        return WORK_RESTART_DECODER;
                    }
                    if (decoderOutputBufferIdx < 0) {
                        retVal = WORK_RESULT_WAIT;
                    } else {
                         // Counted as decoded on dequeue, before it is known whether the frame
                         // will be dropped or shown.
                         decoderSessionCounters.framesDecoded ++;
                        inDecoderQueue--;
                        logMessage(Log.DEBUG, "Data frame " + bufferInfo.presentationTimeUs + "|" + inDecoderQueue + "/" + inputQueueSize + "|");
                    }
                }
                if (decoderOutputBufferIdx >= 0) {
                    int jobToDo;
                    // Output with a time that was never pushed at input is dropped without asking
                    // shouldRender.
                    if (enforcer.has(bufferInfo.presentationTimeUs)) {
                        jobToDo = shouldRender(bufferInfo.presentationTimeUs);
                    } else {
                        logMessage(Log.VERBOSE, "Enforcer doesnt have " + bufferInfo.presentationTimeUs);
                        jobToDo = DROP_FRAME;
                    }
                    if (jobToDo != WAIT_FRAME) {
                        logMessage(Log.VERBOSE,"Data frame " + bufferInfo.presentationTimeUs + " -> " + jobToDo + " queue |" + inDecoderQueue + "| external |" + enforcer.size() + "/" + inputQueueSize + "|");
                    }
                    // Dropped frames are not popped from the enforcer, unlike presented and
                    // emitted ones.
                    if (jobToDo == DROP_FRAME) {
                        try {
                            mediaCodec.releaseOutputBuffer(decoderOutputBufferIdx, false);
                        } catch(IllegalStateException igx) {
                            logMessage(Log.DEBUG, "releaseOutputBuffer -> illegal state 1");
                        }
                        blockInput = false;
                        decoderSessionCounters.framesDropped ++;
                        decoderOutputBufferIdx = -1;
                    } else if (jobToDo == PRESENT_FRAME) {
                        enforcer.pop(bufferInfo.presentationTimeUs);
                        decoderSessionCounters.framesPresented ++;
                        try {
                            // Renders to the surface only while it is valid; otherwise the buffer
                            // is just released.
                            mediaCodec.releaseOutputBuffer(decoderOutputBufferIdx, outputSurfaceValid);
                        }catch(IllegalStateException igx) {
                            logMessage(Log.DEBUG, "releaseOutputBuffer -> illegal state 2");
                        }
                        blockInput = false;
                        decoderOutputBufferIdx = -1;
                        if (!emittedFirstFrame) {
                            emittedFirstFrame = true;
                            onFirstFrame();
                        }
                    } else if (jobToDo == DROP_FRAME_AND_EMIT) {
                        enforcer.pop(bufferInfo.presentationTimeUs);
                        decoderSessionCounters.framesPresented ++;
                        // The bytes are handed to the subclass before release, because the buffer
                        // cannot be used after releaseOutputBuffer.
                        onFrameDecoded(getDecoderOutputBuffer(decoderOutputBufferIdx), bufferInfo.presentationTimeUs, bufferInfo.offset, bufferInfo.size);
                        try {
                            mediaCodec.releaseOutputBuffer(decoderOutputBufferIdx, false);
                        }catch(IllegalStateException igx) {
                            logMessage(Log.DEBUG, "releaseOutputBuffer -> illegal state 3");
                        }
                        blockInput = false;
                        decoderOutputBufferIdx = -1;
                    }
                } else {
                    switch (decoderOutputBufferIdx) {
                        // Below API 21 the cached output array must be refetched.
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            logMessage(Log.INFO, "output buffers changed");
                            if(Build.VERSION.SDK_INT < 21) {
                                decoderOutputs = mediaCodec.getOutputBuffers();
                            }
                            logMessage(Log.INFO, "output buffers changed - new buffer");
                            decoderOutputBufferIdx = -1;
                            handleOutputBuffersChanged(requestedDisplayMode);
                            logMessage(Log.INFO, "output buffers changed - dispatched --> " + bufferInfo.toString());
                            break;
                        // The new format is passed on before the next dequeue.
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            logMessage(Log.INFO,"Output format changed");
                            handleOutputFormatChange(mediaCodec.getOutputFormat());
                            decoderOutputBufferIdx = -1; // in order to challenge the decoder's readiness in the next iteration
                            break;
                        default:
                            break;
                    }
                }
            }

        }
        return retVal;
    }

    /**
     * Adds packets still inside the codec to those waiting in the base input queue; for example, 3
     * in the codec and 5 queued give 8.
     */
    @Override
    public int getQueueSize() {
        logMessage(Log.VERBOSE,"In android codec " + inDecoderQueue + " - base " + getInputQueueSize());
        return (int) (inDecoderQueue + getInputQueueSize());
    }

    protected abstract void handleOutputFormatChange(MediaFormat outFormat);


    protected void handleOutputBuffersChanged(int displayMode) {

    }

    protected abstract int shouldRender(long presentationTimeUs);

    /**
     * For video only, marks the surface invalid under the lock, so offer and output calls stop
     * using the codec before handleSurfaceTeardown runs; audio instances do nothing.
     */
    public void teardownSurface() {
        logMessage(Log.INFO, "teardownSurface");
        if(this instanceof VideoDecoder) {
            synchronized (outputSurfaceChangedLock) {
                outputSurfaceValid = false;
            }
            handleSurfaceTeardown();
        }
    }

    @Override
    protected void onHandleSurfaceTeardownIntern() {
        logMessage(Log.VERBOSE, "onHandleSurfaceTeardownIntern");
        if(this instanceof VideoDecoder) {
            logMessage(Log.WARN, "onHandleSurfaceTeardownIntern -> terminating");
            terminateDecoder();
        }
        logMessage(Log.VERBOSE, "onHandleSurfaceTeardownIntern - DONE!");
    }

    @Override
    public final Decoder.DecoderSessionCounters sessionCounters() {
        return new Decoder.DecoderSessionCounters(decoderSessionCounters);
    }

    /**
     * Only the crop and fit modes change the codec; any other mode, or a missing codec, leaves the
     * scaling as it is.
     */
    @Override
    protected void handleSetDisplayMode(int displayMode) {
        if(mediaCodec != null && this instanceof VideoDecoder) {
            if(displayMode == ZixiPlayer.DISPLAY_MODE_CROP) {
                mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            } else if(displayMode == ZixiPlayer.DISPLAY_MODE_FIT) {
                mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
        }
    }
}
