package com.velnorel.playersdk.decoders;

import com.velnorel.playersdk.util.FpsMeter;
import com.velnorel.playersdk.util.OutputSurfaceHolder;

/**
 * Common contract for audio and video decoders. The frame constants are the values shouldRender
 * returns.
 */
public interface Decoder {

	public static final int		DECODER_TYPE_H264	= 0;
	public static final int		DECODER_TYPE_H265	= 1;
	public static final int		DECODER_TYPE_MPEG2	= 2;
	public static final int		DECODER_TYPE_UNKNOWN= -1;

	/*
	 * On DROP_FRAME you have to do the following:
	 * - release the related media resources (buffer index output)
	 * - update some counters
	 */
	public static final int		DROP_FRAME			= 0;

	/*
	 * PRESENT_FRAME indicate the frame can be
	 * - released at once
	 */
	public static final int		PRESENT_FRAME		= 1;

	/*
	 * WAIT_FRAME indicate the frame can be
	 * - release at proper timestamp
	 */
	public static final int		WAIT_FRAME			= 2;

	/*
	 * on DROP_FRAME_AND_EMIT you have to do the following:
	 * - release the related media resources (buffer index output)
	 * - emit a presentList size check .. in case it didn't yet happen
	 * - update some counters
	 */
	public static final int		DROP_FRAME_AND_EMIT	= 3;

	boolean terminate();

	boolean initialize();

	String mimeType();

	DecoderSessionCounters sessionCounters();

	int getQueueSize();

	void stop();

	void push(DecoderInputBuffer decoderInputBuffer);
	
	boolean initialized();

	/**
	 * Per-session decode statistics; the counters only grow until reset().
	 */
	public static final class DecoderSessionCounters {

		public long		packetConsumed;
		public long		bytesConsumed;
		public long		framesDecoded;
		public long		framesPresented;
		public long		framesDropped;
		public long		resets;
		public int		currentQueueSize;

		public FpsMeter	decodedFps;
		public FpsMeter	presentedFps;

		/**
		 * Makes a snapshot of the counts only. The FPS meters stay null and currentQueueSize stays
		 * 0, so toString uses the plain format, and presented() and decoded() need the meters.
		 */
		public DecoderSessionCounters(DecoderSessionCounters from) {

			// set members
			packetConsumed = from.packetConsumed;
			bytesConsumed = from.bytesConsumed;
			framesDecoded = from.framesDecoded;
			framesDropped = from.framesDropped;
			framesPresented = from.framesPresented;
			resets = from.resets;

		}

		public DecoderSessionCounters() {

			// set references
			decodedFps = new FpsMeter();
			presentedFps = new FpsMeter();

			// reset data
			reset();

		}

		/**
		 * currentQueueSize is not cleared here.
		 */
		public void reset() {

			// reset fps data
			decodedFps.reset();
			presentedFps.reset();

			// reset members
			packetConsumed = bytesConsumed = framesDecoded = framesPresented = framesDropped = resets = 0;

		}

		@Override
		public String toString() {

			// make sure counters available
			if (decodedFps == null || presentedFps == null) {

				// return regular string
				return String.format(
						"Decoded %d  Presented %d Dropped %d",
						framesDecoded,
						framesPresented,
						framesDropped);
			}

			// Dropped frames as a percentage of decoded frames: 5 of 200 gives 2.50. Float
			// division prints NaN when both counts are 0.
			return String.format("%.02f decoded %.02f presented, %.02f dropped", decodedFps.fps(),
					presentedFps.fps(), (float) framesDropped / framesDecoded * 100f);

		}

		public void presented() {

			// increment counters
			++this.framesPresented;
			presentedFps.frame();

		}

		public void dropped() {

			// increment dropped counter
			++this.framesDropped;
		}

		public void decoded() {

			// increment decoded frames counter
			++this.framesDecoded;
			decodedFps.frame();
		}

		public void decoderReset() {

			// increment counter
			++this.resets;

		}

		/**
		 * Adds the counts only; the FPS meters and currentQueueSize are left as they are.
		 */
		public void merge(DecoderSessionCounters dsc) {

			// sum members
			packetConsumed += dsc.packetConsumed;
			bytesConsumed += dsc.bytesConsumed;
			framesDecoded += dsc.framesDecoded;
			framesDropped += dsc.framesDropped;
			framesPresented += dsc.framesPresented;
			resets += dsc.resets;
		}

	}

	public static class VideoDecoderInitParams {

		public int		codecId;

		public byte[]	sps;
		public byte[]	pps;
		public byte[]	vps;
		public int		width;
		public int		height;
		public float	fps;
		public int		pid;

		public OutputSurfaceHolder surface;

	}

	/**
	 * channelConfig is an AAC channel configuration for codecId 0 and 2 and a plain channel count
	 * for 1, 3 and 4. sampleRateIndex is used only for codecId 0.
	 */
	public static class AudioDecoderInitParams {

		public int		codecId;
		public byte[]	aacInitData;
		public int		audioObjectType;
		public int		sampleRateIndex;
		public int		channelConfig;
		public int		sampleRate;

	}

}
