/*
 * Video decoder subclass that decides frame by frame whether to present, hold or drop output, and
 * reports first-frame and output-size events to a VideoDecoderEvents handler. shouldRender
 * compares each frame's PTS either with wall time since the first rendered frame or with a PTS
 * supplied by the shared stream clock. It also logs a rate summary about every ten seconds.
 * onDecoderStarted clears the first-frame flag and the render anchor so the next session starts
 * fresh.
 */
package com.velnorel.playersdk.decodersv2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.ZixiPlayer;
import com.velnorel.playersdk.decoders.StreamClock;

import java.nio.ByteBuffer;

public class VideoDecoderV2 extends AndroidDecoderV2 {
	public interface VideoDecoderEvents extends DecoderEvents {
		void onFirstVideoFrame();
		void onVideoOutputFormatChanged(String mime, int w, int h);
	}

	// renderer synchronization
	private long renderStartPts = -1;
	private long renderStartTs = -1;

	private long lastCheckTs = -1;
	/**
	 * Counts frames dropped or presented, but not held, in clock mode since the last summary; the
	 * log divides it by 10 to give a per-second figure.
	 */
	private long fpsMeter = 0;
	private long lastCheckPTsVal = 0;
	private long lastGottenClockTs = -1;
	private long lastGottenVideoFrameTs = -1;

	private VideoDecoderEvents eventsHandler = null;
	private boolean emittedFirstFrame = false;

	public VideoDecoderV2(VideoDecoderEvents eventsHandler, ZixiLogEvents logEvents, StreamClock clock) {
		super(clock, logEvents);

		this.eventsHandler = eventsHandler;
		this.emittedFirstFrame = false;
	}

	/**
	 * DISPLAY_MODE_CROP selects SCALE_TO_FIT_WITH_CROPPING, and any other value selects
	 * SCALE_TO_FIT.
	 */
	public void setDisplayMode(int displayMode) {
		handleSetDisplayMode(displayMode == ZixiPlayer.DISPLAY_MODE_CROP ? MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING : MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);		
	}

	@Override
	protected DecoderEvents getEventsHandler() {
		return eventsHandler;
	}

	// Returns 0 to drop the frame, 1 to render it, 2 to delay it
	@Override	
	protected int shouldRender(long ptsUs, long ptsClockUs) {
		if(lastCheckTs == -1) {
			lastCheckTs = System.currentTimeMillis();
			lastCheckPTsVal = ptsUs / 27;
		}
		
		// The first frame after a start sets the anchor and is presented without touching the rate
		// counter.
		if(renderStartTs == -1 || renderStartPts == -1) {
			renderStartTs = System.nanoTime();
			renderStartPts = ptsUs;

			return PRESENT_FRAME;
		}
		else {
			long ptsDeltaUs = 0;
			int toRender = DROP_FRAME;
			
			// Without a clock value the drift is elapsed wall time in microseconds minus the PTS
			// advance divided by 27: 40,000,000 ns elapsed and a PTS advance of 540,000 give
			// 40,000 - 20,000 = 20,000, which is within range, so the frame is presented.
			if(ptsClockUs == -1) {
				long deltaNs = (System.nanoTime() - renderStartTs);
				long ptsDelta = ptsUs - renderStartPts;

				deltaNs /= 1000;
				ptsDelta /= 27;
				ptsDeltaUs = deltaNs - ptsDelta;
				
				if(ptsDeltaUs > 5000000) {
					toRender = DROP_FRAME;
					logMessage(Log.ERROR, getDecoderTypeName(), "Drop [" + ptsDeltaUs + "]");
				}
				else if (ptsDeltaUs < -1000000000) {
					toRender = DROP_FRAME;
					logMessage(Log.ERROR, getDecoderTypeName(), "Drop [" + ptsDeltaUs + "]");
				}
				else if(ptsDeltaUs < -300)
					toRender = WAIT_FRAME;
				else 
					toRender = PRESENT_FRAME;
			}
			else if(ptsClockUs != -1) {
				// A negative result means the frame is ahead of the clock: clock 1,000,000 and PTS
				// 1,027,000 give -1,000, below -300, so the frame waits; above 25,000,000 or below
				// -1,000,000,000 it is dropped.
				ptsDeltaUs = (ptsClockUs - ptsUs) / 27;

				// drop
				if(ptsDeltaUs > 25000000) {
					fpsMeter++;
					toRender = DROP_FRAME;
				}
				else if (ptsDeltaUs < -1000000000) {
					toRender = DROP_FRAME;
					fpsMeter++;
				}
				else if(ptsDeltaUs < -300) {
					toRender = WAIT_FRAME;
				}
				else {
					toRender = PRESENT_FRAME;
					fpsMeter++;
				}
				
				lastGottenClockTs = ptsClockUs;
				lastGottenVideoFrameTs = ptsUs;
			}
			
			long currentTs = System.currentTimeMillis();			
			if(currentTs - lastCheckTs > 10000) {
				logMessage(Log.ERROR, getDecoderTypeName(), "Render [" + ptsDeltaUs + "] -> " + toRender + " dpts " + ((ptsUs - lastCheckPTsVal)) + " ~ " + String.format("%.02f", (float)fpsMeter / 10.0f));
				fpsMeter = 0;
				lastCheckTs = currentTs;
				lastCheckPTsVal = ptsUs / 27;
			}
			
			return toRender;
		}
	}

	@Override
	protected void onDecoderStarted() {
		emittedFirstFrame = false;
		// A new session anchors on its own first frame.
		renderStartTs = -1;
		renderStartPts = -1;
	}

	@Override
	protected void onFrameDecoded(ByteBuffer outputBuffer, long ptsUs, int offset, int size) {
		if(emittedFirstFrame == false) {
			emittedFirstFrame = true;
			this.eventsHandler.onFirstVideoFrame();
		}
	}

	@Override
	protected void handleOutputFormatChange(MediaFormat format) {		
		Integer videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
		Integer videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);  
		this.eventsHandler.onVideoOutputFormatChanged(getMimeType(), videoWidth != null ? videoWidth : 0, videoHeight != null ? videoHeight : 0);		
	}

	@Override
	protected String getDecoderTypeName() {
		return "VideoDecoder";
	}
}
