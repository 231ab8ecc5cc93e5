/*
 * Decodes video through MediaCodec and decides, frame by frame, whether to present, wait on or
 * drop each decoded frame. handleConfigurationBuffer turns VideoDecoderInitParams into a
 * MediaFormat with codec-specific data, creates and initializes the codec, and then clears the
 * render anchor. shouldRender sets that anchor from the first frame. After that, it compares each
 * frame's timestamp with the StreamClock when one is set. Without a clock, it uses elapsed wall
 * time through shouldRenderInternalClock. Counters and timestamps on the instance carry timing
 * between calls and rate-limit the debug logs.
 */
package com.velnorel.playersdk.decoders;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.ZixiPlayer;

import java.nio.ByteBuffer;

public class VideoDecoder extends AndroidDecoder {

    private static final int ZIXI_CODEC_ID_NONE = 0;
    private static final int ZIXI_CODEC_ID_H264 = 1;
    private static final int ZIXI_CODEC_ID_MPEG2 = 2;
    private static final int ZIXI_CODEC_ID_HEVC = 3;

    /**
     * Holds the last parameters that passed the type check. A later null configuration buffer
     * reuses them.
     */
    private Decoder.VideoDecoderInitParams oldConfiguration;
    /**
     * These form the render anchor: the wall time and timestamp of the first frame, with -1
     * meaning unset. A successful configure resets both to -1.
     */
    private long renderStartTs = -1;
    private long renderStartPts = -1;
    /**
     * Stays -1 until shouldRender first reads the clock. The frame that sets it is treated as
     * audio not ready.
     */
    private long first_audio_pts = -1;
    private StreamClock refClock;
    /**
     * These three fields form a one-second window of presented and dropped counts for plotTimers.
     */
    private long fps_check_ts = -1;
    private long frames = -1;
    private long drops = -1;
    /**
     * These two fields limit the render log in shouldRender to about once per second.
     */
    private long lastCheckPTsVal = -1;
    private long lastCheckTs=-1;

    public VideoDecoder(ZixiLogEvents logEvents, DecoderEvents decoderEvents,
                        StreamClock ref, int displayMode) {
        super(logEvents, decoderEvents, displayMode);
        this.refClock = ref;
    }

    /**
     * Splits microseconds into fields. For example, 3723000004 becomes 01:02:03.000004.
     */
    private static String deltaInUsToStr(long deltaInUs){
        long us = deltaInUs % 1000000;
        deltaInUs = (deltaInUs - us) / 1000000;
        long s  = deltaInUs % 60;
        deltaInUs = (deltaInUs - s) / 60;
        long m = deltaInUs % 60;
        deltaInUs = (deltaInUs - m) / 60;
        long h = deltaInUs;
        return String.format("%02d:%02d:%02d.%06d",h,m,s,us);
    }

    private void plotTimers(long elapsedInUs, long deltaInUs, int renderTimeType, long rawElapsedInNs) {
        // The first call only opens the window with zeroed counts, and the current frame is then
        // counted in it.
        if (fps_check_ts == -1){
            fps_check_ts = System.currentTimeMillis();
            frames = 0;
            drops = 0;
        }else{
            long elapsed = System.currentTimeMillis() - fps_check_ts;
            // When the window is older than one second, its counts are logged and reset. The
            // current frame then counts toward the new window.
            if (elapsed > 1000){
                fps_check_ts = System.currentTimeMillis();
                logMessage(Log.DEBUG,"Rendererd -> "+ frames + " / "+drops + " -> "+(frames + drops));
                frames = 0;
                drops = 0;
            }
        }
        switch (renderTimeType) {
            case PRESENT_FRAME:
                frames ++;
                break;

            case DROP_FRAME:
                drops ++;
                break;

            // WAIT_FRAME and any other type return here without being counted.
            default:
                return;
        }

        // Splits both values into hours, minutes, seconds and microseconds, in the same way as
        // deltaInUsToStr.
        long us = elapsedInUs % 1000000;
        elapsedInUs = (elapsedInUs - us) / 1000000;
        long elap_s = elapsedInUs % 60;
        elapsedInUs = (elapsedInUs - elap_s) / 60;
        long elap_m = elapsedInUs % 60;
        elapsedInUs = (elapsedInUs - elap_m) / 60;
        long elap_h = elapsedInUs;

        long pus = deltaInUs % 1000000;
        deltaInUs = (deltaInUs - pus) / 1000000;
        long pt_s = deltaInUs % 60;
        deltaInUs = (deltaInUs - pt_s) / 60;
        long pt_m = deltaInUs % 60;
        deltaInUs = (deltaInUs - pt_m) / 60;
        long pt_h = deltaInUs;

        if (refClock != null) {
            long curAudioTs = refClock.now(-1);
            if (first_audio_pts == -1) first_audio_pts = curAudioTs;
            long curAudioTsDelta = (curAudioTs - renderStartPts) / 27;
        }
    }

    /**
     * Compares the microseconds elapsed since the anchor with the timestamp advance divided by 27.
     * For example, 40000 us elapsed against an advance of 1350000 (50000 after dividing) gives
     * delta -10000, so the result is WAIT_FRAME. shouldRender sets the anchor before calling this,
     * so the anchor branch is not taken on that path.
     */
    private int shouldRenderInternalClock(long presentationTimeStampInUs){
        if (renderStartTs == -1 || renderStartPts == -1) {
            renderStartTs = System.nanoTime();
            renderStartPts = presentationTimeStampInUs;
            return PRESENT_FRAME;
        }
        // nanoTime measures elapsed time, and dividing by 1000 gives microseconds.
        long timeDelta = System.nanoTime() - renderStartTs;
        long ptsTimeDiff = presentationTimeStampInUs - renderStartPts;
        long curTimeInUs = timeDelta / 1000;
        long ptsTimeDiffInUs = ptsTimeDiff / 27;
        long delta = curTimeInUs - ptsTimeDiffInUs;

        int ret;
        // A frame is dropped when delta is above 100000000 or below -1000000000. Above -300 it is
        // presented, and otherwise it waits.
        if ((delta > 100000000) || (delta < -1000000000)) {
            ret = DROP_FRAME;
        } else if (delta < -300) {
            ret = WAIT_FRAME;
        } else {
            ret = PRESENT_FRAME;
        }
        plotTimers(curTimeInUs, ptsTimeDiffInUs, ret, presentationTimeStampInUs);
        return ret;
    }

    @Override
    protected int shouldRender(long presentationTimeStampInUs) {
        // The first frame after construction or a successful configure is presented at once and
        // becomes the anchor.
        if (renderStartTs == -1 || renderStartPts == -1) {
            renderStartTs = System.nanoTime();
            renderStartPts = presentationTimeStampInUs;
            return PRESENT_FRAME;
        }

        if (lastCheckTs == -1){
            lastCheckTs = System.currentTimeMillis();
            lastCheckPTsVal = presentationTimeStampInUs / 27;
        }

        long timeDelta = System.nanoTime() - renderStartTs;
        long ptsTimeDiff = presentationTimeStampInUs - renderStartPts;
        long curTimeInUs = timeDelta / 1000;
        long ptsTimeDiffInUs = ptsTimeDiff / 27;

        // With no reference clock, timing falls back to wall time since the anchor.
        if (refClock == null){
            return shouldRenderInternalClock(presentationTimeStampInUs);
        }

        long tsNow = refClock.now(presentationTimeStampInUs);
        boolean audioReady = true;
        // On the first clock reading, audioReady is false, so an early frame returns WAIT_FRAME
        // without sleeping.
        if (first_audio_pts == -1){
            audioReady = false;
            first_audio_pts = tsNow;
        }
        // A positive delta means the clock has passed this frame, and a negative one means the
        // frame is early.
        long delta = (tsNow - presentationTimeStampInUs) / 27;
        int renderTimeType;
        // These bounds match shouldRenderInternalClock. For example, tsNow minus the timestamp of
        // -2700000 gives delta -100000, a 100 ms gap and an 80 ms sleep.
        if ((delta > 100000000) || (delta < -1000000000)) {
            renderTimeType = DROP_FRAME;
        } else if (delta < -300) {
            renderTimeType = WAIT_FRAME;
            long duration = (-1 * delta) / 1000; //in ms

            // Sleeps 20 ms short of the gap to wake before the due time. For example, delta -80000
            // gives 80 ms and a 60 ms sleep. Gaps of 50 ms or less return WAIT_FRAME without
            // waiting.
            if (audioReady && duration > 50) {
                // An interrupted sleep is ignored, and WAIT_FRAME is still returned.
                try {
                    Thread.sleep(duration - 20);
                } catch (InterruptedException e) {
                }
            }

        } else {
            renderTimeType = PRESENT_FRAME;
        }

        // Logs the latest delta and decision, along with the timestamp advance divided by 27 since
        // the previous log.
        if (System.currentTimeMillis() - lastCheckTs > 1000){
            lastCheckTs = System.currentTimeMillis();
            long newPts = (presentationTimeStampInUs / 27);
            logMessage(Log.ERROR,"Render [" + delta + "] -> " + renderTimeType + " dpts "+ (newPts - lastCheckPTsVal));
            lastCheckPTsVal = newPts;
        }

        return renderTimeType;
    }

    @Override
    protected void handleOutputBuffersChanged(int displayMode) {
        logMessage(Log.WARN,"handleOutputBuffersChanged - > " + ((displayMode == ZixiPlayer.DISPLAY_MODE_CROP) ? "Crop" : "Fit"));
        // Only DISPLAY_MODE_CROP selects cropping, and every other mode scales to fit.
        if (displayMode == ZixiPlayer.DISPLAY_MODE_CROP)
            this.mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        else
            this.mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    }

    public void setRefClock(StreamClock refClock) {
        // The new clock takes effect on the next shouldRender call. The anchor and first_audio_pts
        // are left as they are.
        this.refClock = refClock;
    }

    @Override
    protected void handleOutputFormatChange(MediaFormat mediaFormat) {
        float fps =-1; int fpsInt = -1;
        // The frame-rate lookups are wrapped because MediaFormat throws when a key is missing or
        // holds another type.
        try {
            fps = mediaFormat.getFloat("frame-rate");
        }catch (Throwable t){}

        try {
            fpsInt = mediaFormat.getInteger("frame-rate");
        }catch (Throwable t){}

        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Width and height are read without a guard, and -1 is passed as the last argument.
        this.onOutputFormatChanged(mime, width, height, -1);
    }

    @Override
    protected boolean handleConfigurationBuffer(Object o) {

        // If no configuration has been stored yet, the null fails the type check below. The method
        // then returns false without calling onDecoderInitFailed.
        if (o == null){
            logMessage(Log.ERROR,"handleConfigurationBuffer -> null using old configuration!");
            o= oldConfiguration;
        }

        String mime= null;
        MediaFormat mediaFormat;
        ByteBuffer csd0 = null;
        if (!(o instanceof Decoder.VideoDecoderInitParams)){
            return false;
        }
        Decoder.VideoDecoderInitParams codecParams = (Decoder.VideoDecoderInitParams) o;
        boolean ret = false;
        // The parameters are stored before the parameter-set checks, so they become the fallback
        // even if this configure fails.
        oldConfiguration = codecParams;
        int codecType = zixiToAndroidType(codecParams.codecId);
        // H.264 needs an SPS and PPS, and HEVC also needs a VPS. MPEG-2 needs neither. An unknown
        // codec leaves mime null, which leads to onDecoderInitFailed(null).
        if (codecType == DECODER_TYPE_H264) {
            if (codecParams.sps != null && codecParams.pps != null) {
                mime = MediaFormat.MIMETYPE_VIDEO_AVC;
                logMessage(Log.INFO,"H264");
            } else logMessage(Log.ERROR,"H264 decoder -> no sps/pps");
        } else if (codecType == DECODER_TYPE_H265) {
            if (codecParams.sps != null && codecParams.pps != null && codecParams.vps != null) {
                mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
                logMessage(Log.INFO,"HEVC");
            } else logMessage(Log.ERROR,"HEVC decoder -> no vps/sps/pps");
        } else if (codecType == DECODER_TYPE_MPEG2){
            mime =  MediaFormat.MIMETYPE_VIDEO_MPEG2;
        }

        if (mime != null) {
            // The format is built only once a codec for the mime type has been created.
            ret = createByMime(mime);
            if (ret) {
                mediaFormat = MediaFormat.createVideoFormat(mime, codecParams.width, codecParams.height);
                if (codecType == DECODER_TYPE_H264) {
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(codecParams.sps));
                    mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(codecParams.pps));
                }else if (codecType == DECODER_TYPE_H265){
                    // HEVC takes VPS, SPS and PPS together as csd-0; MPEG-2 takes no csd.
                    csd0 = shrinkHEVCconfiguration(codecParams);
                    mediaFormat.setByteBuffer("csd-0", csd0);
                }
                ret = initializeDecoder(mediaFormat, codecParams.surface.get());
            }
        }

        // Clearing the anchor makes the next frame present at once and restart the timing.
        if (ret) {
            renderStartPts = -1;
            renderStartTs = -1;
            this.onDecoderInitialized(mime, codecParams.width, codecParams.height, 0.0f);
        } else {
            this.onDecoderInitFailed(mime);
        }
        logMessage(Log.INFO,"configure done -> "+ String.valueOf(ret));
        return ret;
    }

    /**
     * Concatenates the VPS, SPS and PPS NAL units into a single csd-0 buffer.
     */
    private ByteBuffer shrinkHEVCconfiguration( Decoder.VideoDecoderInitParams codecParams){
        // The buffer is laid out as VPS, then SPS, then PPS. For example, lengths of 24, 40 and 8
        // give 72 bytes, with the SPS at offset 24 and the PPS at 64.
        byte[] buffer = new byte[codecParams.vps.length + codecParams.sps.length + codecParams.pps.length];
        System.arraycopy(codecParams.vps,0,buffer,0,codecParams.vps.length);
        int index = 0 + codecParams.vps.length;
        System.arraycopy(codecParams.sps,0,buffer,index,codecParams.sps.length);
        index += codecParams.sps.length;
        System.arraycopy(codecParams.pps,0,buffer,index,codecParams.pps.length);
        ByteBuffer csd0 = ByteBuffer.wrap(buffer);
        return csd0;
    }

    /**
     * Maps the stream codec ids to decoder types. Both ZIXI_CODEC_ID_NONE and any unlisted id map
     * to DECODER_TYPE_UNKNOWN.
     */
    private static int zixiToAndroidType(int codecId) {
        switch(codecId) {
            case ZIXI_CODEC_ID_H264:
                return DECODER_TYPE_H264;
            case ZIXI_CODEC_ID_HEVC:
                return DECODER_TYPE_H265;
            case ZIXI_CODEC_ID_MPEG2:
                return DECODER_TYPE_MPEG2;
            case ZIXI_CODEC_ID_NONE:
            default:
                return DECODER_TYPE_UNKNOWN;
        }
    }

    @Override
    protected String getDecoderType() {
        return "VideoDecoder";
    }
}
