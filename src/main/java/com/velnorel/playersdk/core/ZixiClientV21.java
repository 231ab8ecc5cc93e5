package com.velnorel.playersdk.core;

import android.os.Handler;
import android.util.Log;

import com.velnorel.playersdk.ZixiError;
import com.velnorel.playersdk.ZixiLogEvents;

/**
 * Binds ZixiClient to the "jwrapper" native library. Native callbacks arrive through
 * mInternalEventsHandler and are passed on to the base class handlers.
 */
public class ZixiClientV21 extends ZixiClient {

	/** Zixi Client version */
	private static final String			ZIXI_VERSION;

	/** number of 64bit vars used by zixiGetStatistics api */
	private static final int			RAW_STATS_ARRAY_SIZE;

	/** indicate if native is available */
	private static final boolean		HAVE_NATIVE;

	/** getter to zixi version */
	public static String getVersion() {

		// return zixi version
		return ZIXI_VERSION;
	}

	/** initializer to static variables */
	static {

		// set defaults
		int statisticsArraySize = 0;
		// Stays "????" if the library or zixiGetVersion fails. If only zixiGetStatisticsArraySize
		// fails, the formatted version is kept but HAVE_NATIVE is still false.
		String version = "????";
		boolean haveNative = true;

		// Static finals must be assigned exactly once, so results go into locals first. Only
		// UnsatisfiedLinkError is caught: a failed load or a missing symbol leaves HAVE_NATIVE
		// false and the class still loads. Any other error thrown here fails class initialization.
		try {

			// get the array size and version code
			int version_arr[] = new int[4];
			// Must run before any native call, because the natives below are unbound until the
			// library is loaded.
			System.loadLibrary("jwrapper");
			zixiGetVersion(version_arr);
			version = String.format("%d.%d.%d.%d", version_arr[0],
					version_arr[1], version_arr[2], version_arr[3]);
			// Becomes RAW_STATS_ARRAY_SIZE, the length of the array allocated on every statistics
			// call.
			statisticsArraySize = zixiGetStatisticsArraySize();

		} catch (UnsatisfiedLinkError e) {

			// set defaults
			statisticsArraySize = 0;
			// With this false, handleConnect and handleDisconnect return -18 and
			// handleGetNetworkStatistics returns null.
			haveNative = false;

			// log core failed to load
			Log.e("ZixiClientV21",
					"Failed to load core lib " + e.getMessage());

		}

		// set final vars
		RAW_STATS_ARRAY_SIZE = statisticsArraySize;
		// Assigned after the try so each final gets exactly one value on both the success and the
		// failure path.
		ZIXI_VERSION = version;
		HAVE_NATIVE = haveNative;

	}

	/** holds all client handlers */
	private final ZixiClientEvents		mInternalEventsHandler	= new ZixiClientEvents() {

										/** on source connected was found, will be invoked after calling mClient.connect() - same thread */
										@Override
										public void onSourceConnected() {

											// log
											sdkLogMessage(Log.INFO,
													"onSourceConnected");

											// post runnable to main thread
											handleOnSourceConnected();

											// log
											sdkLogMessage(Log.INFO,
													"onSourceConnected - done");
										}

										/** on source disconnected was found,will be invoked after calling mClient.connect() - same thread */
										@Override
										public void onSourceDisconnected() {

											// log
											sdkLogMessage(Log.INFO,
													"onSourceDisconnected");

											// post runnable to main thread
											handleOnSourceDisconnected();

											// log
											sdkLogMessage(Log.INFO,
													"onSourceDisconnected - done");
										}

										/** on connection lost to source,will be invoked after calling mClient.connect() - same thread */
										@Override
										public void onConnectionLost() {

											// log
											sdkLogMessage(Log.INFO,
													"onConnectionLost");

											// post runnable to main thread
											handleOnConnectionLost();

											// log
											sdkLogMessage(Log.INFO,
													"onConnectionLost - done");
										}

										/** on connection restored to source for stable connection duration, connection was lost and recovered,will be invoked after calling mClient.connect() - same thread */
										@Override
										public void onConnectionRestored() {

											// log
											sdkLogMessage(Log.INFO,
													"onConnectionRestored");

											// post runnable to main thread
											handleOnConnectionRestored();

											// log
											sdkLogMessage(Log.INFO,
													"onConnectionRestored - done");
										}

										/** message called with new video frame, same thread */
										@Override
										public void onVideoFrame(
												byte[] videoBuffer, int length,
												long timestampFrac,
												long timestampSec) {

											// call internal handler
											handleOnVideoFrame(videoBuffer,
													length, timestampFrac, timestampSec);
										}

										/** message called with new audio frame, same thread */
										@Override
										public void onAudioFrame(
												byte[] audioBuffer, int length,
												long timestamp) {

											// call internal handler
											handleOnAudioFrame(audioBuffer,
													length, timestamp);

										}

										/** message called with video information, related to incoming video frames, same thread */
										@Override
										public void onVideoInfo(int codecId,
												byte[] sps, int sps_size,
												byte[] pps, int pps_size,
												byte[] vps, int vps_size,
												int width, int height,
												float fps) {

											// log message
											sdkLogMessage(Log.INFO,
													"onVideoInfo");

											// call internal handler - post using main handler
											handleOnVideoInfo(codecId, sps,
													sps_size, pps, pps_size,
													vps, vps_size, width,
													height, fps);

										}

										/** message called with audio information, related to incoming audio frames, same thread */
										@Override
										public void onAudioInfo(int audioCodec,
												int aacObjectType,
												int aacSampleRateIndex,
												int aacConfigChannelCount,
												int SampleRate) {

											// log message
											sdkLogMessage(Log.INFO,
													"onAudioInfo");

											// call internal handler - post using main handler
											handleOnAudioInfo(audioCodec,
													aacObjectType,
													aacSampleRateIndex,
													aacConfigChannelCount,
													SampleRate);

										}

										/** message called when stream quality bitrate have changed, same thread */
										@Override
										public void onStreamBitrateChanged(
												int currentProfileID,
												int[] profiles) {

											// log message
											sdkLogMessage(Log.INFO,
													"onStreamBitrateChanged");

											// call internal handler - post using main handler
											handleOnStreamBitrateChanged(
													currentProfileID,
													profiles);

											// log message
											sdkLogMessage(Log.INFO,
													"onStreamBitrateChanged - done");

										}

									};

	/**
	 * constructor
	 * 
	 * @param eventsHandler
	 *            - client events handler
	 * @param autoReconnect
	 *            - reconnect on its own after a lost connection
	 * @param uiLoopHandler
	 *            - handler of the ui loop
	 * @param logCallback
	 *            - log interface back path
	 */
	public ZixiClientV21(ZixiClientEvents eventsHandler, boolean autoReconnect,
			Handler uiLoopHandler, ZixiLogEvents logCallback) {

		// call super
		super(eventsHandler, autoReconnect, uiLoopHandler, logCallback);

	}

	// region native calls

	/** set streaming bitrate */
	private static native int zixiSetStreamBitrate(long connectionHandle,
			int streamBitRate);

	/** reconnect the connection */
	private static native int zixiReconnect(long connectionHandle);

	/**
	 * connect api
	 * 
	 * @param cid
	 *            - the connection id file handle
	 * @param url
	 *            - url string as char*
	 * @param urlLen
	 *            - url length
	 * @param streamID
	 *            - stream id string as char*
	 * @param streamIDStrLen
	 *            - stream id string length
	 * @param password
	 *            - password as char*
	 * @param passwordStrLen
	 *            - password length
	 * @param keyWords
	 *            - keywords string as char*
	 * @param keyWordsLen
	 *            - keywords length
	 * @param buffering
	 *            - buffering size in mSec
	 * @param eventsHandler
	 *            - handler to notify on certain events
	 * @return 0 if OK, else error code
	 */
	private static native int zixiConnect(long[] cid, String url, int urlLen,
			String streamID, int streamIDStrLen, String password,
			int passwordStrLen, String keyWords, int keyWordsLen,
			int buffering, Object eventsHandler);

	/** disconnect */
	private static native int zixiDisconnect(long connectionHandle);

	/**
	 * Fills a caller-allocated array of RAW_STATS_ARRAY_SIZE longs. handleGetNetworkStatistics
	 * treats any result other than 0 as failure.
	 */
	private static native int zixiGetStatistics(long connectionHandle,
			long[] rawStatistics);

	/**
	 * Number of 64-bit values zixiGetStatistics writes; read once when the class loads.
	 */
	private static native int zixiGetStatisticsArraySize();

	/**
	 * Writes the four version components into the given array, which needs at least 4 elements.
	 */
	private static native void zixiGetVersion(int[] version);

	// endregion

	@Override
	protected int handleConnect(String url, String streamID, String password,
			String keyWords, int buffering, long[] nativeClient) {

		// check native lib exists
		if (!HAVE_NATIVE) {

			// log message
			logMessage(Log.ERROR, "connect: Failed to load core c-lib");

			// return error
			return ZixiError.ZIXI_ERROR_NOT_FOUND;

		}

		// log message
		logMessage(Log.DEBUG, "connect");

		// init defaults
		String localPassword = password == null ? "" : password;
		// A null password is sent as "" with length 0, but null keywords are passed as null with
		// length 0. url and streamID must be non-null, since their length() is taken.
		int localKeywordsLength = keyWords == null ? 0 : keyWords.length();

		// call native method
		return zixiConnect(nativeClient, url, url.length(), streamID,
				streamID.length(), localPassword, localPassword.length(),
				keyWords, localKeywordsLength, buffering, mInternalEventsHandler);
	}

	/** get network statistics */
	@Override
	protected ZixiClientStatistics handleGetNetworkStatistics() {

		// check statistics can be taken
		if (!HAVE_NATIVE || mZixiNative == 0) {

			// return null
			return null;

		}

		// get native statistics array
		long[] rawStatisticsArray = new long[RAW_STATS_ARRAY_SIZE];
		// mZixiNative of 0 means there is no native connection, and that case is filtered out
		// above. A non-zero result yields null rather than partial statistics.
		int result = zixiGetStatistics(mZixiNative, rawStatisticsArray);

		// check result
		if (result != 0) {

			// return null in this case
			return null;

		}

		// return new statistics class
		return ZixiClientStatistics.create(rawStatisticsArray);
	}

	/**
	 * The native status is discarded and this method does not check HAVE_NATIVE.
	 */
	@Override
	protected void handleSetStreamBitrate(int streamerBitrate) {

		// call native
		zixiSetStreamBitrate(mZixiNative, streamerBitrate);
	}

	/**
	 * Returns the native status unchanged.
	 */
	@Override
	protected int handleReconnect() {

		// call native
		return zixiReconnect(mZixiNative);
	}

	/**
	 * Once the library is loaded, this returns 0 whatever zixiDisconnect reports.
	 */
	@Override
	protected int handleDisconnect() {

		// check native lib exists
		if (!HAVE_NATIVE) {

			// log message
			logMessage(Log.ERROR, "disconnect: native library not found");

			// return error
			return ZixiError.ZIXI_ERROR_NOT_FOUND;

		}

		// call native disconnect
		zixiDisconnect(mZixiNative);

		// return success
		return 0;

	}

}
