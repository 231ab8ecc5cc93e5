package com.velnorel.playersdk.decoders;

import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.util.C;

import java.nio.ByteBuffer;

/**
 * MediaCodec audio decoder configured from Decoder.AudioDecoderInitParams; codecId selects AAC
 * (0), 2, MPEG (1) or MPEG layers 1 and 2 (3, 4).
 */
public class AudioDecoder extends AndroidDecoder {

	public AudioDecoder(ZixiLogEvents androidLogPlugin,
			DecoderEvents decoderEventsHandler) {

		// call super
		super(androidLogPlugin, decoderEventsHandler, 0);

	}

	@Override
	protected boolean needMoreInput() {
		// Audio never throttles input.
		return true;
	}

	@Override
	protected int shouldRender(long presentationTimeUs) {

		// audio output buffers are always released at once
		return Decoder.DROP_FRAME_AND_EMIT;

	}

	/*
	 * tables used to translate aac configuration to android MediaCodec
	 * parameters
	 */
	private static final int[] AAC_CONFIG_CHANNEL_COUNT_TABLE = new int[] { 0,
			1, 2, 3, 4, 5, 6, 8, -1, -1, -1, 7, 8, -1, 8, -1 };

	/**
	 * Indexed by sampleRateIndex; for example index 3 gives 48000 and index 4 gives 44100.
	 */
	private static final int[] AAC_SAMPLING_RATE_TABLE = new int[] { 96000,
			88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025,
			8000, 7350 };

	private static final int AUDIO_SPECIFIC_CONFIG_CHANNEL_CONFIGURATION_INVALID = -1;

	/**
	 * An index outside 0..15 gives 1 channel. In-range entries of -1 are returned as they are.
	 */
	private static final int fromAACChannelConfig(int i) {

		// check index is inside table
		if (i < 0 || i >= AAC_CONFIG_CHANNEL_COUNT_TABLE.length) {
			return 1;
		}

		return AAC_CONFIG_CHANNEL_COUNT_TABLE[i];

	}

	/**
	 * An index below 0 or at 13 or above falls back to 44100.
	 */
	private static final int fromAACSampleRateIndex(int index) {

		// check index is inside table
		if (index < 0 || index >= AAC_SAMPLING_RATE_TABLE.length) {
			return 44100;
		}

		return AAC_SAMPLING_RATE_TABLE[index];

	}

	/**
	 * last configuration received, used when a null configuration is passed
	 */
	Decoder.AudioDecoderInitParams oldConfiguration = null;

	@Override
	protected boolean handleConfigurationBuffer(Object configBuffer) {

		// check if this is fallback to old configuration
		if (configBuffer == null) {
			logMessage(Log.ERROR,
					"handleConfigurationBuffer -> null using old configuration!");
			// If no configuration was accepted yet, this stays null, fails the instanceof check
			// and returns false.
			configBuffer = oldConfiguration;
		}

		// check configuration type
		if (!(configBuffer instanceof Decoder.AudioDecoderInitParams)) {
			return false;
		}

		// save configuration for later use
		Decoder.AudioDecoderInitParams initParams = (Decoder.AudioDecoderInitParams) configBuffer;
		// Saved before the decoder is created, so a configuration that later fails to initialize
		// is still reused on the next null.
		oldConfiguration = initParams;

		// set default initialization parameters
		String mime = mimeTypeFromParams(initParams);
		MediaFormat localMediaFormat = new MediaFormat();
		int channelCount = 1;
		int sampleRate = 44100;

		// check config input buffer (codec 0 - aac)
		if (initParams.codecId == 0) {

			// use audio buffer
			localMediaFormat.setByteBuffer("csd-0",
					ByteBuffer.wrap(initParams.aacInitData));

			// set configuration
			sampleRate = fromAACSampleRateIndex(initParams.sampleRateIndex);
			// For codecId 0 and 2, channelConfig is an AAC channel configuration mapped through
			// the table. For 1, 3 and 4 it is used directly as the channel count.
			channelCount = fromAACChannelConfig(initParams.channelConfig);

			// set adts flag depending on the sdk level
			if (C.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// KEY_IS_ADTS is 1 from Lollipop on and 0 below it.
				localMediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
			} else {
				localMediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
			}

		} else if (initParams.codecId == 2) {

			// get parameters from init params
			sampleRate = initParams.sampleRate;
			channelCount = fromAACChannelConfig(initParams.channelConfig);

		} else if (initParams.codecId == 3) {

			// get parameters from init params
			mime = "audio/mpeg-L1";
			sampleRate = initParams.sampleRate;
			channelCount = initParams.channelConfig;

		} else if (initParams.codecId == 4) {

			// get parameters from init params
			mime = "audio/mpeg-L2";
			sampleRate = initParams.sampleRate;
			channelCount = initParams.channelConfig;

		} else if (initParams.codecId == 1) {

			// get parameters from init params
			mime = "audio/mpeg";
			sampleRate = initParams.sampleRate;
			channelCount = initParams.channelConfig;

		} else {

			// log message
			onDecoderInitFailed("Unknown mime type");
			// Returns before any decoder is created, but oldConfiguration has already been
			// replaced.
			return false;

		}

		// set last channel count and sample rate (test for unknown?)
		localMediaFormat.setString(MediaFormat.KEY_MIME, mime);
		localMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		localMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

		// init decoder
		boolean decoderInitSuccessful = false;
		// For codecId 0 and 2, mime comes from mimeTypeFromParams. If that is null, no decoder is
		// created and onDecoderInitFailed receives null.
		if (mime != null) {
			decoderInitSuccessful = createByMime(mime);
			if (decoderInitSuccessful) {
				decoderInitSuccessful = initializeDecoder(localMediaFormat,
						null);
			}
		}

		// check result
		if (decoderInitSuccessful) {
			logMessage(Log.INFO, "handleConfigurationBuffer - OK");
			onDecoderInitialized(mime, channelCount, sampleRate);
		} else {
			onDecoderInitFailed(mime);
		}

		// return
		return decoderInitSuccessful;
	}

	/**
	 * Reports raw PCM using the channel count and sample rate the codec actually outputs, which
	 * may differ from the configured values.
	 */
	@Override
	protected void handleOutputFormatChange(MediaFormat newFormat) {

		// get some important info
		onOutputFormatChanged(MediaFormat.MIMETYPE_AUDIO_RAW,
				newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
				newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
	}

	@Override
	protected String getDecoderType() {
		return "AudioDecoder";
	}

}
