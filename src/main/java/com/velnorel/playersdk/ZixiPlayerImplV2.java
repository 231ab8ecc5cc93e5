/*
 * Plays a live stream by turning client callbacks into typed messages on a concurrent queue, which
 * a single worker thread drains to drive the audio and video decoders, the audio output, bitrate
 * bookkeeping and reconnect retries. Connect, disconnect and release run on a dedicated
 * HandlerThread through PlayerHandler, so the public methods return before the work is done. A
 * successful connect creates a fresh queue and starts a new worker. Disconnect posts an
 * end-of-queue message, waits for the worker to signal its exit, joins it, and only then
 * terminates the decoders and audio output. Most mutable fields (queue, decoders, counters,
 * bitrate state) are shared between the client callbacks, the worker and the player thread.
 */
package com.velnorel.playersdk;

import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velnorel.playersdk.audio.AudioTrackWrap;
import com.velnorel.playersdk.audio.AudioTrackWrap.AudioQueueStats;
import com.velnorel.playersdk.core.ZixiClient;
import com.velnorel.playersdk.core.ZixiClient.ZixiClientStatistics;
import com.velnorel.playersdk.core.ZixiClientEvents;
import com.velnorel.playersdk.core.ZixiClientV19;
import com.velnorel.playersdk.core.ZixiClientV21;
import com.velnorel.playersdk.decoders.AndroidDecoder;
import com.velnorel.playersdk.decoders.Decoder;
import com.velnorel.playersdk.decoders.Decoder.DecoderSessionCounters;
import com.velnorel.playersdk.decoders.DecoderInputBuffer;
import com.velnorel.playersdk.decoders.StreamClock;
import com.velnorel.playersdk.decodersv2.AndroidDecoderV2;
import com.velnorel.playersdk.decodersv2.AudioDecoderV2;
import com.velnorel.playersdk.decodersv2.DecodersList;
import com.velnorel.playersdk.decodersv2.VideoDecoderV2;
import com.velnorel.playersdk.util.Logger;
import com.velnorel.playersdk.util.OutputSurfaceHolder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ZixiPlayerImplV2 implements ZixiPlayer {
	
	private static final String TAG = "ZixiPlayerImplV2";
	/**
	 * Set by the surface-teardown callback and cleared by the worker, which terminates the video
	 * decoder and then wakes the waiting callback through videoDecoderLostSurfaceSyncPoint.
	 */
	private boolean videoDecoderSurfaceLost = false;
	private final Object videoDecoderLostSurfaceSyncPoint = new Object();
	/**
	 * Connect, disconnect and release requests are posted here and executed on playerThread, one
	 * at a time in posting order.
	 */
	private PlayerHandler playerHandler;
	private HandlerThread playerThread;
	/**
	 * release() waits on this lock until the release message has stopped the player thread's
	 * looper.
	 */
	private final Object playerThreadKillLock;
	/**
	 * Handed to the client so its log lines go through zixiPlayerLogger.
	 */
	private ZixiLogEvents zixiClientInternalLogEvents;
	/**
	 * Runs internalWorker; a new thread is started for every successful connect and joined on
	 * disconnect.
	 */
	private Thread internalThread;
	private ZixiClient zixiClient;
	private ZixiClientEvents zixiClientEvents;
	private Logger zixiPlayerLogger;
	/**
	 * Application log sink set by setLogCallback; read on every message, so it can be set or
	 * replaced at any time, and while null, log lines are dropped.
	 */
	private ZixiLogEvents zixiLogEvents;
	/**
	 * Blocks the thread that tears down the surface until the worker has terminated a working
	 * video decoder; when there is no decoder or it is not working, it returns at once.
	 */
	private OutputSurfaceHolder.OutputSurfaceEvents outputSurfaceEvents = new OutputSurfaceHolder.OutputSurfaceEvents() {
		@Override
		public void onSurfaceTeardown() {
			synchronized (videoDecoderLostSurfaceSyncPoint) {
				if (videoDecoder != null && videoDecoder.working()) {
					videoDecoderSurfaceLost = true;
					try {
						videoDecoderLostSurfaceSyncPoint.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}

	};

	private OutputSurfaceHolder outputSurface;
	/**
	 * Loop condition of the worker; set by the end-of-queue message and reset in createZixiClient
	 * before a new worker is started.
	 */
	private boolean killInternalThread = false;
	/**
	 * The worker calls notifyAll on this when its loop ends; handleDisconnect waits on it.
	 */
	private final Object internalThreadTerminate = new Object();

	/**
	 * Recreated for each connect and set to null when no session exists; many threads add to it,
	 * but only the worker removes from it.
	 */
	private ConcurrentLinkedQueue<PlayerMessage> workQueue;
	private AndroidDecoderV2 videoDecoder = null;
	private AndroidDecoderV2 audioDecoder = null;
	private AudioTrackWrap audioPlayer = null;
	private boolean autoReconnect = false;
	/**
	 * Frames enqueued by the client callbacks but not yet taken by the worker; added to the
	 * decoders' own queue sizes in the statistics.
	 */
	private int queueToVideo = 0;
	private int queueToAudio = 0;
	/**
	 * Count of decoded audio buffers handed to audioPlayer; every 100th one triggers plotStats.
	 */
	private long audioToPlayer = 0;
	/**
	 * Reset on connect and incremented for each bitrate change that arrives with a bitrate list.
	 */
	private long bitrateSwitches = 0;
	private int[] bitrates = null;
	/**
	 * Stream bitrate value last reported by the client, while currentBitrateId is the index into
	 * bitrates requested by the application, with -1 meaning automatic.
	 */
	private int currentBitrate = INVALID_BITRATE;
	private int currentBitrateId = -1;
	/**
	 * Remembered so that each video decoder gets the mode right after a successful initialize.
	 */
	private int videoDecoderDisplayMode = DISPLAY_MODE_FIT;

	/**
	 * Snapshot the worker replaces about once a second; getSessionInfo returns it as-is.
	 */
	private ZixiPlayerSessionStatistics statistics = null;
	private PlayerDispatcher dispatcher;
	
	/**
	 * Totals from decoder sessions that have already ended; the statistics merge these with the
	 * live decoder counters so the figures cover several remote streams.
	 */
	private DecoderSessionCounters videoDecoderCounters;
	private DecoderSessionCounters audioDecoderCounters;
	
	private VideoDecoderV2.VideoDecoderEvents videoDecoderEvents = new VideoDecoderV2.VideoDecoderEvents() {

		@Override
		public void onSessionTerminated(DecoderSessionCounters counters) {
			// when the decoder is stopped the counters are collected from the
			// decoder and we need to reset the decoder counters
			// to keep track over multiple remote streams
			videoDecoderCounters.merge(counters);
			videoDecoderCounters.decoderReset();
		}

		@Override
		public void onVideoOutputFormatChanged(String mime, int width, int height) {
			// Queued rather than dispatched directly, so the worker reports the format change in
			// order with the other messages.
			workQueue.add(VideoOutputFormatChangedMessage.create(mime, width, height));
		}

		@Override
		public void onFirstVideoFrame() {
			// Dispatched straight from the decoder's calling thread, without passing through the
			// queue.
			if(dispatcher != null) {
				dispatcher.onPlaybackStarted();
			}
		}
	};

	private AudioDecoderV2.AudioDecoderEvents audioDecoderEvents = new AudioDecoderV2.AudioDecoderEvents() {

		@Override
		public void onSessionTerminated(DecoderSessionCounters counters) {
			// when the decoder is stopped the counters are collected from the
			// decoder and we need to reset the decoder counters
			// to keep track over multiple remote streams
			audioDecoderCounters.merge(counters);
			audioDecoderCounters.decoderReset();
		}

		@Override
		public void onAudioOutputFormatChanged(String mime, int channelCount, int sampleRate) {
			// Handled on the worker, where the audio player is created or reinitialized for the
			// new format.
			workQueue.add(AudioOutputFormatChangedMessage.create(mime, channelCount, sampleRate));
		}

		@Override
		public void onAudioDecoderFrameReady(ByteBuffer data, long pts, int offset,
				int size) {
			// Decoded buffers are dropped until the first audio output format change has created
			// audioPlayer.
			if (audioPlayer != null) {
				audioToPlayer++;
				audioPlayer.handleBuffer(data, pts, offset, size);
				if (audioToPlayer % 100 == 0) {
					plotStats();
				}
			}
		}
	};

	private Runnable internalWorker = new Runnable() {
		private static final String TAG = "PlayerThread";
		// -1 means no reconnect is pending; otherwise it holds the time of the last reconnect
		// attempt.
		private long lastReconnectTime = -1;
		
		@Override
		public void run() {
			zixiPlayerLogger.i(TAG, "Start");
			// Counts idle passes so that video gets most of the idle drain calls and audio is
			// drained periodically.
			int idle_cycles = 0;
			
			long lastStatsSampleTime = System.currentTimeMillis();
			
			while (!killInternalThread) {
				
				if (videoDecoderSurfaceLost) {
					// the associated surface was destroyed
					// the decoder and the video output are agnostic to
					// the state of the surface
					// yet they need to reset before the controlling surface
					// is used for another video session.
					synchronized (videoDecoderLostSurfaceSyncPoint) {
						videoDecoderSurfaceLost = false;
						videoDecoder.terminate();
						videoDecoderLostSurfaceSyncPoint.notifyAll();
					}
					zixiPlayerLogger.e(TAG,"emergency video decoder shutdown - done");
				}

				// The message is only peeked here and is removed by the poll after it has been
				// handled; with a single consumer, that poll removes this same message.
				PlayerMessage msg = workQueue.peek();
				
				// Statistics are refreshed when more than 1000 ms have passed, checked once per
				// loop pass whether or not a message is waiting.
				if(System.currentTimeMillis() - lastStatsSampleTime > 1000) {
					updateStatistics();
					lastStatsSampleTime = System.currentTimeMillis(); 
				}
				
				if (msg != null) {
					switch (msg.type) {
						case PlayerMessage.MSG_TYPE_SET_DISPLAY_MODE:
							SetDisplayModeMessage displayModeMessage = (SetDisplayModeMessage) msg;
							handleSetDisplayMode(displayModeMessage.displayMode);
							break;
						case PlayerMessage.MSG_TYPE_SET_BITRATE:
							SetCurrentBitrateMessage bitrateMessage = (SetCurrentBitrateMessage) msg;
							handleSetCurrentBitrate(bitrateMessage.bitrate);
							break;
						case PlayerMessage.MSG_TYPE_BITRATE_CHANGED:
							StreamBitrateChangedMessage streamingBitrateMessage = (StreamBitrateChangedMessage) msg;
							handleStreamBitrateChanged(streamingBitrateMessage.bitrates, streamingBitrateMessage.bitrate);
							break;
						case PlayerMessage.MSG_TYPE_AUDIO_DECODER_OUTPUT_CHANGED:
							zixiPlayerLogger.i(TAG,"Audio decoder output format changed");
							AudioOutputFormatChangedMessage audioOutputMessage = (AudioOutputFormatChangedMessage) msg;
							handleAudioDecoderOutputChanged(audioOutputMessage.mime, audioOutputMessage.channelCount,
									audioOutputMessage.sampleRate);
							// The application hears of the new format only after the audio player
							// has been set up for it.
							dispatcher.onAudioFormatChanged(audioOutputMessage.mime, audioOutputMessage.channelCount,
									audioOutputMessage.sampleRate);
							break;
	
						case PlayerMessage.MSG_TYPE_VIDEO_DECODER_OUTPUT_CHANGED:
							zixiPlayerLogger.i(TAG,"Video decoder output format changed");
							VideoOutputFormatChangedMessage videoOutputMessage = (VideoOutputFormatChangedMessage) msg;
							dispatcher.onVideoFormatChanged(videoOutputMessage.mime, videoOutputMessage.width, videoOutputMessage.height);
							break;
	
						case PlayerMessage.MSG_TYPE_END_OF_QUEUE:
							// The loop ends after this pass; the message is still polled below.
							killInternalThread = true;
							break;
	
						case PlayerMessage.MSG_TYPE_AUDIO_TRACK_CHANGED:
							zixiPlayerLogger.i(TAG,"Audio Track Changed");
							AudioTrackChangedMessage atc = (AudioTrackChangedMessage) msg;
							// Created on the first audio track and reused afterwards; the clock is
							// audioPlayer, which is still null until the first audio output format
							// change.
							if (audioDecoder == null) {
								audioDecoder = new AudioDecoderV2(audioDecoderEvents, zixiPlayerLogger, getStreamClock());							
							}
							
							Decoder.AudioDecoderInitParams adip = AndroidDecoder.createAudioDecoderParams(atc.codecId, atc.aot, atc.channelConfig, atc.sri, atc.sampleRate);
							
							zixiPlayerLogger.i(TAG,"Audio Decoder initializing");
							// An existing decoder is initialized again with the parameters of
							// every new track.
							if(audioDecoder.initialize(DecoderInputBuffer.create(adip))) {
								zixiPlayerLogger.i(TAG,"Audio Decoder initialized");
								
							} else {
								zixiPlayerLogger.i(TAG,"Audio Decoder failed to initialized");
							}
							break;
	
						case PlayerMessage.MSG_TYPE_VIDEO_TRACK_CHANGED:
							zixiPlayerLogger.i(TAG,"Video Track Changed");
							VideoTrackChangedMessage vtc = (VideoTrackChangedMessage) msg;
							if (videoDecoder == null) {
								// Same lazy creation as audio; the stream clock may be null here
								// and is set later by handleAudioDecoderOutputChanged.
								videoDecoder = new VideoDecoderV2(videoDecoderEvents, zixiPlayerLogger, getStreamClock());							
							}
							
							// The output surface holder goes into the init parameters, so the
							// decoder renders into the surface the application set.
							Decoder.VideoDecoderInitParams vdip = AndroidDecoder.createVideoDecoderParams(vtc.codecId, vtc.vps, vtc.pps, vtc.sps, vtc.width, vtc.height, vtc.fps, outputSurface); 
							
							zixiPlayerLogger.i(TAG,"Video Decoder initializing");
							// The display mode is applied only after a successful initialize; on
							// failure the decoder object is kept for the next track change.
							if(videoDecoder.initialize(DecoderInputBuffer.create(vdip))) {
								((VideoDecoderV2)videoDecoder).setDisplayMode(videoDecoderDisplayMode);
								zixiPlayerLogger.i(TAG,"Video Decoder initialized");
								
								
							} else {
								zixiPlayerLogger.i(TAG,"Video Decoder failed to initialized");
							}
							break;
								
						case PlayerMessage.MSG_TYPE_AUDIO_FRAME:
							AudioFrameMessage amp = (AudioFrameMessage) msg;
							audioDecoder.doWork(DecoderInputBuffer.create(amp.data, amp.len, amp.pts));
							queueToAudio--;
							if(queueToAudio%100 == 0) {
								plotStats();
							}
							break;
	
						case PlayerMessage.MSG_TYPE_VIDEO_FRAME:
							VideoFrameMessage vfm = (VideoFrameMessage) msg;
							// Decremented before decoding, so the statistics stop counting this
							// frame as queued once the worker has taken it.
							queueToVideo--;	
							int res = 0;
							int count = 0;
							// The frame is passed only on the first call. Up to 9 more calls with
							// null let the decoder drain output, and the loop stops early once
							// doWork returns WORK_RESULT_NOT_INITIALIZED.
							do {
								res = videoDecoder.doWork(vfm != null ? DecoderInputBuffer.create(vfm.data, vfm.len, vfm.pts, vfm.dts) : null);
								vfm = null; // the frame is fed only on the first iteration
								count++;
							} while (res != AndroidDecoderV2.WORK_RESULT_NOT_INITIALIZED && count<10);
							break;
						case PlayerMessage.MSG_TYPE_ON_CONNECTION_RESTORED:
							// Clearing the pending time stops the two-second retry block below.
							lastReconnectTime = -1;
							if(dispatcher != null) {
								dispatcher.onReconnected();
							}
							break;
	
						case PlayerMessage.MSG_TYPE_ON_CONNECTION_LOST:
							// One attempt is made at once; if it fails, lastReconnectTime stays
							// set and the block at the end of the loop retries. onReconnecting is
							// dispatched even when this first attempt succeeds.
							if (autoReconnect()) {
								lastReconnectTime = System.currentTimeMillis();
								boolean reconnected = zixiClient.reconnect();
								if(reconnected) {
									lastReconnectTime = -1;
								}
								if(dispatcher != null) {
									dispatcher.onReconnecting();
								}
							}
							break;
	
					}
					workQueue.poll();

				} else {
					// No message waiting: the pass is spent draining decoder output with null
					// input.
					boolean handled = false;
					// Trace with both decoders: counts 0 to 19 drain video, count 20 drains audio
					// and resets to 0, and the increment makes it 1, so after the first round it
					// is 19 video drains per audio drain. Without a video decoder the count never
					// rises, and if there is no audio decoder once the count reaches 20, it stays
					// at 20.
					if(idle_cycles < 20) {
						if (videoDecoder != null) {
							videoDecoder.doWork(null);
							handled = true;
						}
					} else {
						if(audioDecoder != null) {
							audioDecoder.doWork(null);
							idle_cycles = 0;
							handled = true;
						}
					}
					
					// Sleeping 10 ms only when nothing was done keeps the loop from spinning with
					// no work.
					if(!handled) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					} else {
						idle_cycles++;
					}
				}
				
				// retry a pending reconnect every 2 seconds
				if (!killInternalThread && zixiClient != null && lastReconnectTime != -1
						&& System.currentTimeMillis() - lastReconnectTime > 2000) {
					// The time is stamped before the attempt, so failures retry about every 2 s:
					// lost at t=0 with a failed first try, further tries come after t=2000, then
					// after about t=4000.
					lastReconnectTime = System.currentTimeMillis();
					if (autoReconnect() && zixiClient.reconnect()) {
						lastReconnectTime = -1;
					}
				}

			}

			// handleDisconnect holds this lock from adding the end-of-queue message until its wait
			// releases it, so this notify cannot run before that wait has begun.
			synchronized (internalThreadTerminate) {
				internalThreadTerminate.notifyAll();
			}
			
			zixiPlayerLogger.i(TAG, "Done");
		}

		// Builds a new snapshot from network statistics and merged decoder counters.
		private void updateStatistics() {
			ZixiPlayerSessionStatistics zss = null; 
			// When not connected the snapshot becomes null; when there is no video decoder or no
			// network statistics, the method returns early and the previous snapshot is kept.
			if (connected()) {
				if(videoDecoder == null)
					return;

				ZixiClientStatistics zcs = zixiClient.getNetworkStatistics();
				
				if(zcs == null)
					return;

				// Fresh counters so that neither the history nor the live decoder counters are
				// changed by the merge.
				DecoderSessionCounters vdsc = new DecoderSessionCounters();
				DecoderSessionCounters videoSessionCounters = videoDecoder.getCounters();
				vdsc.merge(videoDecoderCounters);
				vdsc.merge(videoSessionCounters);

				// without audio only the video statistics are reported
				if (audioPlayer == null || audioDecoder == null) {
					// Queue size is frames still in the work queue plus frames waiting inside the
					// decoder.
					zss = ZixiPlayerSessionStatistics.create(vdsc, queueToVideo + videoSessionCounters.currentQueueSize,
							zcs.networkBitrate, zcs.unrecoveredPackets, zcs.droppedPackets, bitrateSwitches, zcs.jitter, zcs.rtt);

				} else {
					DecoderSessionCounters adsc = new DecoderSessionCounters();
					DecoderSessionCounters audioSessionCounters = audioDecoder.getCounters();
					adsc.merge(audioDecoderCounters);
					adsc.merge(audioSessionCounters);
					
					// Playback queue figures (current, min, max, playback ratio) are included only
					// when audio output exists.
					AudioQueueStats aqs = audioPlayer.getQueueStats();
					zss = ZixiPlayerSessionStatistics.create(
							adsc,
							vdsc,
							queueToAudio + audioSessionCounters.currentQueueSize,
							queueToVideo + videoSessionCounters.currentQueueSize,
							aqs.current,
							aqs.min,
							aqs.max,
							zcs.networkBitrate,
							zcs.unrecoveredPackets,
							zcs.droppedPackets,
							bitrateSwitches,
							aqs.playbackRatio, zcs.jitter, zcs.rtt);
				}
			}
			statistics = zss;
		}
	};
	
	/**
	 * Starts the player thread and binds playerHandler to its looper before anything can post to
	 * it; the logger, client callbacks and counters are also set up here, once per player object.
	 */
	public ZixiPlayerImplV2(ZixiPlayerEvents zixiPlayerEvents, Handler handler) {
		
		dispatcher = new PlayerDispatcher(handler, zixiPlayerEvents);
		
		playerThread = new HandlerThread("ZixiPlayerThread");
		playerThread.start();
		
		playerHandler = new PlayerHandler(this, playerThread.getLooper());
		playerThreadKillLock = new Object();	
		outputSurface = new OutputSurfaceHolder(outputSurfaceEvents);
		videoDecoderCounters = new DecoderSessionCounters();
		audioDecoderCounters = new DecoderSessionCounters();
		createClientEventsHandler();
		createInternalLog();
		
		DecodersList.initialize();
		
	}
	
	/**
	 * The audio output doubles as the stream clock; it is null until audio output has been
	 * created.
	 */
	private StreamClock getStreamClock() {
		return audioPlayer;
	}

	/**
	 * Messages are dropped while no logger exists.
	 */
	private void logMessage(int severity, String message) {
		if(zixiPlayerLogger != null)
			zixiPlayerLogger.logMessage(severity, TAG, message);
	}
	
	/**
	 * Each message class is an immutable carrier whose constructor fixes its type code for the
	 * worker's switch.
	 */
	private static class SetDisplayModeMessage extends PlayerMessage {
		public final int displayMode;

		public static SetDisplayModeMessage create(int displayMode) {
			return new SetDisplayModeMessage(displayMode);
		}
		
		private SetDisplayModeMessage(int displayMode) {
			super(MSG_TYPE_SET_DISPLAY_MODE);
			this.displayMode = displayMode;
		}
	}

	/**
	 * Only a change is applied; with no live decoder, the stored mode is used when the next video
	 * decoder initializes.
	 */
	private void handleSetDisplayMode(int videoDecoderDisplayMode) {
		if(videoDecoderDisplayMode != this.videoDecoderDisplayMode) {
			this.videoDecoderDisplayMode = videoDecoderDisplayMode;
			if (videoDecoder != null) {
				((VideoDecoderV2)videoDecoder).setDisplayMode(videoDecoderDisplayMode);
			}		
		}
	}

	private static class SetCurrentBitrateMessage extends PlayerMessage {
		public final int bitrate;

		public static SetCurrentBitrateMessage create(int bitrate) {
			return new SetCurrentBitrateMessage(bitrate);
		}
		
		private SetCurrentBitrateMessage(int bitrate) {
			super(MSG_TYPE_SET_BITRATE);
			this.bitrate = bitrate;
		}
	}

	/**
	 * The argument is an index into bitrates, or -1 for automatic. With bitrates {500, 1000, 2000}
	 * and a request of 1, the client is asked for 1000; if currentBitrate is already 1000,
	 * onStreamBitrateChanged(1000, bitrates, 1) is dispatched at once.
	 */
	private void handleSetCurrentBitrate(int bitrate) {
		if(currentBitrateId != bitrate) {
			
			if(currentBitrateId == -1) {
				logMessage(Log.INFO, "handleSetCurrentBitrate: auto  -> " + bitrates[bitrate]);
			} else {
				if(bitrate == -1) {
					logMessage(Log.INFO, "handleSetCurrentBitrate: " + bitrates[currentBitrateId]+ " -> auto");
				} else {
					logMessage(Log.INFO, "handleSetCurrentBitrate: " + bitrates[currentBitrateId]+" -> "+bitrates[bitrate]);	
				}
			}
			// The requested index is recorded even when no client exists.
			currentBitrateId = bitrate;
			
			if(zixiClient != null) {
				if(bitrate != -1) {
					zixiClient.setStreamBitrate(bitrates[bitrate]);
				} else {
					zixiClient.setStreamBitrate(bitrate);
				}
				// if the requested bitrate is already the current one then inform the application
				if(bitrate != -1 && currentBitrate() == bitrates[bitrate]) {
					dispatcher.onStreamBitrateChanged(bitrates[bitrate], bitrates, bitrate);	
				}
			}
		}	
	}

	private static class AudioOutputFormatChangedMessage extends PlayerMessage {
		public final int channelCount;
		public final int sampleRate;
		public final String mime;

		static AudioOutputFormatChangedMessage create(String mime, int channelCount, int sampleRate) {
			return new AudioOutputFormatChangedMessage(mime, channelCount, sampleRate);
		}
		
		private AudioOutputFormatChangedMessage(String mime, int channelCount, int sampleRate) {
			super(MSG_TYPE_AUDIO_DECODER_OUTPUT_CHANGED);
			this.channelCount = channelCount;
			this.sampleRate = sampleRate;
			this.mime = mime;
		}
	}

	private static class VideoOutputFormatChangedMessage extends PlayerMessage {
		public final int width;
		public final int height;
		public final String mime;

		static VideoOutputFormatChangedMessage create(String mime, int width, int height) {
			return new VideoOutputFormatChangedMessage(mime, width, height);
		}
		
		private VideoOutputFormatChangedMessage(String mime, int width, int height) {
			super(MSG_TYPE_VIDEO_DECODER_OUTPUT_CHANGED);
			this.width = width;
			this.height = height;
			this.mime = mime;
		}
	}

	private static class EndOfQueueMessage extends PlayerMessage {
		static EndOfQueueMessage create() {
			return new EndOfQueueMessage();
		}
		private EndOfQueueMessage() {
			super(MSG_TYPE_END_OF_QUEUE);
		}
	}

	/**
	 * The bitrate list is kept by reference and handed on as-is to handleStreamBitrateChanged.
	 */
	private static class StreamBitrateChangedMessage extends PlayerMessage {
		int bitrate;
		int[] bitrates;

		static StreamBitrateChangedMessage create(int bitrate, int[] bitrates) {
			return new StreamBitrateChangedMessage(bitrate, bitrates);
		}
		
		private StreamBitrateChangedMessage(int bitrate, int[] bitrates) {
			super(MSG_TYPE_BITRATE_CHANGED);
			this.bitrate = bitrate;
			this.bitrates = bitrates;
		}
	}

	private static class AudioTrackChangedMessage extends PlayerMessage {
		public final int codecId;
		public final int aot;
		public final int channelConfig;
		public final int sri;
		public final int sampleRate;

		static AudioTrackChangedMessage create(int codecId, int aot, int channelConfig, int sri, int sampleRate) {
			return new AudioTrackChangedMessage(codecId, aot, channelConfig, sri, sampleRate);
		}
		
		private AudioTrackChangedMessage(int codecId, int aot, int channelConfig,
				int sri, int sampleRate) {
			super(MSG_TYPE_AUDIO_TRACK_CHANGED);
			this.codecId = codecId;
			this.aot = aot;
			this.channelConfig = channelConfig;
			this.sri = sri;
			this.sampleRate = sampleRate;
		}
	}

	private static class VideoTrackChangedMessage extends PlayerMessage {
		public final int codecId;
		public final byte[] vps;
		public final int vps_len;
		public final byte[] sps;
		public final int sps_len;
		public final byte[] pps;
		public final int pps_len;
		public final int width;
		public final int height;
		public final float fps;

		static VideoTrackChangedMessage create(int codecId, byte[] vps, int vps_len, byte[] sps, int sps_len, byte[] pps,
				int pps_len, int width, int height, float fps) {
			return new VideoTrackChangedMessage(codecId, vps, vps_len, sps, sps_len, pps, pps_len, width, height, fps);
		}

		private VideoTrackChangedMessage(int codecId, byte[] vps, int vps_len,
				byte[] sps, int sps_len, byte[] pps, int pps_len, int width,
				int height, float fps) {
			super(MSG_TYPE_VIDEO_TRACK_CHANGED);
			this.codecId = codecId;
			this.vps = vps;
			this.vps_len = vps_len;
			this.sps = sps;
			this.sps_len = sps_len;
			this.pps = pps;
			this.pps_len = pps_len;
			this.width = width;
			this.height = height;
			this.fps = fps;
		}
	}

	private static class AudioFrameMessage extends PlayerMessage {
		public final byte[] data;
		public final int len;
		public final long pts;

		static AudioFrameMessage create(byte[] data, int len, long pts) {
			return new AudioFrameMessage(data, len, pts);
		}
		
		private AudioFrameMessage(byte[] data, int len, long pts) {
			super(MSG_TYPE_AUDIO_FRAME);
			this.data = data;
			this.len = len;
			this.pts = pts;
		}
	}

	private static class VideoFrameMessage extends PlayerMessage {
		public final byte[] data;
		public final int len;
		public final long pts;
		public final long dts;

		static VideoFrameMessage create(byte[] data, int len, long pts, long dts) {
			return new VideoFrameMessage(data, len, pts, dts);
		}
		
		private VideoFrameMessage(byte[] data, int len, long pts, long dts) {
			super(MSG_TYPE_VIDEO_FRAME);
			this.data = data;
			this.len = len;
			this.pts = pts;
			this.dts = dts;
		}
	}

	private static class OnConnectionRestoredMessage extends PlayerMessage {
		static OnConnectionRestoredMessage create() {
			return new OnConnectionRestoredMessage();
		}
		private OnConnectionRestoredMessage() {
			super(MSG_TYPE_ON_CONNECTION_RESTORED);
		}
	}

	private static class OnConnectionLostMessage extends PlayerMessage {
		static OnConnectionLostMessage create() {
			return new OnConnectionLostMessage();
		}
		private OnConnectionLostMessage() {
			super(MSG_TYPE_ON_CONNECTION_LOST);
		}
	}

	private static class OnSourceDisconnectedMessage extends PlayerMessage {
		static OnSourceDisconnectedMessage create() {
			return new OnSourceDisconnectedMessage();
		}
		private OnSourceDisconnectedMessage() {
			super(MSG_TYPE_ON_SOURCE_DISCONNECTED);
		}
	}

	private static class OnSourceConnectedMessage extends PlayerMessage {
		static OnSourceConnectedMessage create() {
			return new OnSourceConnectedMessage();
		}
		private OnSourceConnectedMessage() {
			super(MSG_TYPE_ON_SOURCE_CONNECTED);
		}
	}

	/**
	 * Type codes read by the worker's switch; messages with a code that has no case there, such as
	 * source connected or disconnected, are removed from the queue without any action.
	 */
	private static class PlayerMessage {
		public final int type;

		protected static final int MSG_TYPE_ON_SOURCE_CONNECTED = 0;
		protected static final int MSG_TYPE_ON_SOURCE_DISCONNECTED = 1;
		protected static final int MSG_TYPE_ON_CONNECTION_LOST = 2;
		protected static final int MSG_TYPE_ON_CONNECTION_RESTORED = 3;
		protected static final int MSG_TYPE_VIDEO_FRAME = 4;
		protected static final int MSG_TYPE_AUDIO_FRAME = 5;
		protected static final int MSG_TYPE_VIDEO_TRACK_CHANGED = 6;
		protected static final int MSG_TYPE_AUDIO_TRACK_CHANGED = 7;
		protected static final int MSG_TYPE_END_OF_QUEUE = 8;
		protected static final int MSG_TYPE_VIDEO_DECODER_OUTPUT_CHANGED = 9;
		protected static final int MSG_TYPE_AUDIO_DECODER_OUTPUT_CHANGED = 10;
		protected static final int MSG_TYPE_BITRATE_CHANGED = 11;
		protected static final int MSG_TYPE_SET_BITRATE = 12;
		protected static final int MSG_TYPE_SET_DISPLAY_MODE = 13;

		protected PlayerMessage(int type) {
			this.type = type;
		}
	}
	
	/**
	 * The first call creates the audio output and makes it the video decoder's clock; later calls
	 * terminate the existing output and initialize the same object again. Output is always set up
	 * as 16-bit PCM.
	 */
	private void handleAudioDecoderOutputChanged(String mime, int channelCount, int sampleRate) {
		logMessage(Log.INFO, "handleAudioDecoderOutputChanged ->");
		if (audioPlayer == null) {
			logMessage(Log.INFO, "handleAudioDecoderOutputChanged: creating new audioplayer");
			audioPlayer = new AudioTrackWrap(zixiPlayerLogger);
			// set the output from the video decoder to the audio track
			// so that the video can schedule the video frames to be displayed
			// at the correct time
			if(videoDecoder != null) {
				videoDecoder.setStreamClock(audioPlayer);			
			}
		} else {
			logMessage(Log.INFO, "handleAudioDecoderOutputChanged: creating terminating old player");
			audioPlayer.terminate();
		}
		audioPlayer.initialize(mime, channelCount, sampleRate, AudioFormat.ENCODING_PCM_16BIT);
		logMessage(Log.INFO, "handleAudioDecoderOutputChanged: <-");
	}

	/**
	 * Every callback only enqueues a message, so all decoding and state changes happen on the
	 * worker, in arrival order.
	 */
	private void createClientEventsHandler() {
		zixiClientEvents = new ZixiClientEvents() {

			public void onSourceConnected() {
				workQueue.add(OnSourceConnectedMessage.create());
			}

			public void onSourceDisconnected() {
				workQueue.add(OnSourceDisconnectedMessage.create());
			}

			public void onConnectionLost() {
				workQueue.add(OnConnectionLostMessage.create());
			}

			public void onConnectionRestored() {
				workQueue.add(OnConnectionRestoredMessage.create());
			}

			public void onVideoFrame(byte[] data, int len, long pts, long dts) {
				// Counted before enqueueing, so the statistics never see the frame as already
				// taken when it is still in the queue.
				queueToVideo++;
				workQueue.add(VideoFrameMessage.create(data, len, pts, dts));
			}

			public void onAudioFrame(byte[] data, int len, long pts) {
				queueToAudio++;
				workQueue.add(AudioFrameMessage.create(data, len, pts));
			}

			public void onVideoInfo(int codecId, byte[] sps, int sps_len,
					byte[] pps, int pps_len, byte[] vps, int vps_len, int width,
					int height, float fps) {
				// The callback supplies sps, pps, vps, while the message takes vps, sps, pps, so
				// the arguments are reordered here.
				workQueue.add(VideoTrackChangedMessage.create(codecId, vps,
						vps_len, sps, sps_len, pps, pps_len, width, height,
						fps));
			}

			public void onAudioInfo(int codecId, int aot, int sri,
					int channelConfig, int sampleRate) {
				// The callback gives sri before channelConfig, and the message takes them in the
				// opposite order.
				workQueue.add(AudioTrackChangedMessage.create(codecId, aot,
						channelConfig, sri, sampleRate));
			}

			@Override
			public void onStreamBitrateChanged(int bitrate, int[] bitrates) {
				workQueue.add(StreamBitrateChangedMessage.create(bitrate, bitrates));
			}
		};
	}

	/**
	 * Log chain: client → zixiClientInternalLogEvents → zixiPlayerLogger → zixiLogEvents (the
	 * application callback), each link skipping a null target.
	 */
	private void createInternalLog() {
		zixiClientInternalLogEvents = new ZixiLogEvents() {

			@Override
			public void logMessage(int severity, String tag, String message) {
				if (zixiPlayerLogger != null) {
					zixiPlayerLogger.logMessage(severity, tag, message);
				}
			}
		};

		if (zixiPlayerLogger == null) {
			zixiPlayerLogger = new Logger(new ZixiLogEvents() {
				@Override
				public void logMessage(int severity, String tag, String message) {
					if (zixiLogEvents != null) {
						zixiLogEvents.logMessage(severity, tag, message);
					}
				}
			});
		}
	}

	/**
	 * Picks the client class by platform level, 21 and above or below, and keeps an existing
	 * client. The queue is always replaced, which drops any messages left from an earlier session.
	 */
	private void createZixiClient() {
		killInternalThread = false;

		if (zixiClient == null) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				// autoReconnect is passed at creation; later changes reach the client through
				// setAutoReconnect.
				zixiClient = new ZixiClientV21(zixiClientEvents, autoReconnect(),
						playerHandler, zixiClientInternalLogEvents);				
			} else {
				zixiClient = new ZixiClientV19(zixiClientEvents, autoReconnect(),
						playerHandler, zixiClientInternalLogEvents);
			}
		}

		workQueue = new ConcurrentLinkedQueue<PlayerMessage>();
	}

	private void destroyZixiClient() {
		zixiClient = null;
	}

	@Override
	public boolean connected() {
		// False while no client exists, that is, before a connect or after a disconnect.
		return zixiClient != null && zixiClient.connected();
	}

	@Override
	public boolean autoReconnect() {
		return autoReconnect;
	}

	@Override
	public void setAutoReconnect(boolean autoReconnect) {
		
		logMessage(Log.INFO, "setAutoReconnect " + String.valueOf(autoReconnect));
		if (this.autoReconnect != autoReconnect) {
			this.autoReconnect = autoReconnect;
			if (zixiClient != null) {
				logMessage(Log.DEBUG,"setAutoReconnect , session active");
				zixiClient.setAutoReconnect(autoReconnect);
			}
		}
		logMessage(Log.INFO, "setAutoReconnect " + String.valueOf(autoReconnect) + " done");
	}

	@Override
	public ZixiPlayerSessionStatistics getSessionInfo() {
		return statistics;
	}

	@Override
	public void connect(String url, String username, String password,
			String decKey, int latency) {
		// Only posts the request; the result comes back through onConnected or onFailedToConnect
		// on the dispatcher.
		playerHandler.connect(url, username, password, decKey, latency);
	}

	@Override
	public void disconnect() {
		playerHandler.disconnect();
	}

	@Override
	public void setSurface(Object surface) {
		outputSurface.set(surface);
	}


	@Override
	public void surfaceTeardown() {
	}
	
	/**
	 * Runs on the player thread. A result of 0 means success: bitrate state is reset and a new
	 * worker is started. Any other value is reported to onFailedToConnect.
	 */
	private void handleConnect(ConnectMessage cm) {
		createZixiClient();
		
		int res = zixiClient.connect(cm.url, cm.username, cm.password,
				cm.decKey, cm.latency);

		if (res == 0) {
			bitrateSwitches = 0;
			bitrates = null;
			currentBitrate = INVALID_BITRATE;
			currentBitrateId = -1;
			internalThread = new Thread(internalWorker);
			internalThread.start();
			dispatcher.onConnected(cm.url);
		} else {
			// no worker runs for this queue, so handleDisconnect must not wait for one
			workQueue = null;
			dispatcher.onFailedToConnect(cm.url, res);
		}
	}

	/**
	 * Finds the index of the first entry equal to the current bitrate: with {800, 1500, 3000} and
	 * 1500 the index is 1; a value not in the list gives -1. A null list clears bitrates without
	 * counting a switch or changing currentBitrate. Nothing is recorded while dispatcher is null.
	 */
	private void handleStreamBitrateChanged(int[] bitrates, int currentBitrate) {
		logMessage(Log.INFO, "handleStreamBitrateChanged - " + currentBitrate );
		if(dispatcher != null) {
			if(bitrates != null) {
				int bitrateId = -1;
				for(int i=0;i<bitrates.length && bitrateId == -1;i++) {
					if(bitrates[i] == currentBitrate) {
						bitrateId = i;
					}
				}

				bitrateSwitches++;
				this.bitrates = bitrates;
				this.currentBitrate = currentBitrate;
				dispatcher.onStreamBitrateChanged(currentBitrate, bitrates, bitrateId);
			} else {
				this.bitrates = null;
				dispatcher.onStreamBitrateChanged(currentBitrate, null, -1);
			}
		}
	}

	/**
	 * Carries the connect arguments to the player thread as the Message object.
	 */
	private static final class ConnectMessage {
		public final String url;
		public final String username;
		public final String password;
		public final String decKey;
		public final int latency;
		
		static ConnectMessage create(String url, String username, String password, String decKey, int latency) {
			return new ConnectMessage(url, username, password, decKey, latency);
		}
		private ConnectMessage(String url, String username, String password, String decKey, int latency) {
			this.url = url;
			this.username = username;
			this.password = password;
			this.decKey = decKey;
			this.latency = latency;
		}
		
	}

	private static class PlayerHandler extends Handler {
		private static final int MSG_ID_CONNECT = 0;
		private static final int MSG_ID_DISCONNECT = 1;
		private static final int MSG_ID_RELEASE = 2;
		
		/**
		 * Held weakly so the handler does not keep the player alive; if the player is gone, the
		 * next message quits the looper.
		 */
		private final WeakReference<ZixiPlayerImplV2> playerRef;

		public PlayerHandler(ZixiPlayerImplV2 player, Looper looper) {
			super(looper);
			playerRef = new WeakReference<ZixiPlayerImplV2>(player);
		}

		@Override
		public void handleMessage(Message msg) {
			ZixiPlayerImplV2 player = null;
			if(playerRef != null) {
				player = playerRef.get();
			}
			
			if(player == null) {
				Looper.myLooper().quit();
				return;
			}
			
			switch (msg.what) {
				case MSG_ID_DISCONNECT:
					player.handleDisconnect();
					break;
				case MSG_ID_CONNECT:
					player.handleConnect((ConnectMessage)msg.obj);
					break;
				case MSG_ID_RELEASE:
					// Looper.quitSafely is used on API 18 and above, so messages already due, such
					// as a disconnect posted just before, still run. The notify is done under the
					// lock that release() waits on.
					synchronized (player.playerThreadKillLock) {
						Looper l = Looper.myLooper();
						if(l != null) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
								l.quitSafely();
							} else {
								l.quit();	
							}
						}
						player.playerThreadKillLock.notifyAll();
					}
					break;
			}
		}

		public void connect(String url, String username, String password, String decKey, int latency) {
			sendMessage(obtainMessage(MSG_ID_CONNECT, ConnectMessage.create(url, username, password, decKey, latency)));
		}

		public void disconnect() {
			sendEmptyMessage(MSG_ID_DISCONNECT);
		}
		
		public void release() {
			sendEmptyMessage(MSG_ID_RELEASE);
		}
	}

	/**
	 * Runs on the player thread. The client is disconnected and dropped first, then the worker is
	 * told to stop and awaited, and only after it is joined are the decoders and audio output
	 * terminated, so the worker never touches a terminated decoder.
	 */
	private void handleDisconnect() {
		if(zixiClient != null) {
			zixiClient.disconnect();
			destroyZixiClient();
			dispatcher.onDisconnected();
		}
		
		synchronized (internalThreadTerminate) {
			// A null queue means no worker was started (never connected or connect failed), so
			// there is nothing to wait for.
			if (workQueue != null) {
				workQueue.add(EndOfQueueMessage.create());
				try {
					internalThreadTerminate.wait();
					workQueue = null;
				} catch (InterruptedException e) {
				}
			}
		}

		if (internalThread != null) {
			try {
				internalThread.join();
				internalThread = null;
			} catch (InterruptedException e) {
			} 
		}

		
		if (videoDecoder != null) {
			videoDecoder.terminate();
			videoDecoder = null;
		}

		if (audioDecoder != null) {
			audioDecoder.terminate();
			audioDecoder = null;
		}

		
		if (audioPlayer != null) {
			audioPlayer.terminate();
			audioPlayer = null;
		}
	}

	@Override
	public String version() {
		return ZixiClient.getVersion();
	}

	@Override
	public int[] availableBitrates() {
		// Returns the stored array itself, or null before any bitrate list has arrived.
		return bitrates;
	}

	@Override
	public void setCurrentBitrate(int bitrate) {
		// Ignored while no session exists; otherwise applied later by the worker.
		if(workQueue != null)
			workQueue.add(SetCurrentBitrateMessage.create(bitrate));	
	}

	@Override
	public int currentBitrate() {
		return currentBitrate;
	}

	@Override
	public void release() {
		logMessage(Log.INFO, "release >>");
		// Only while connected is a disconnect posted, before the release message, so it runs
		// first on the player thread. The player thread is ended whether connected or not.
		if(zixiClient != null && zixiClient.connected()) {

			logMessage(Log.DEBUG, "release - disconnecting");
			playerHandler.disconnect();
		}

		// If the player thread has already ended, there is nothing to stop or wait for.
		if(playerThread.isAlive()) {
			synchronized (playerThreadKillLock) {
				// the release handler needs this lock to notify, so holding it
				// while posting release guarantees the wait below starts first
				playerHandler.release();
				try {
					logMessage(Log.DEBUG, "release - wait");
					playerThreadKillLock.wait();
					logMessage(Log.DEBUG, "release - joining");
					playerThread.join();
					logMessage(Log.DEBUG, "release - joined");
				} catch (InterruptedException e) {
				}
			}
			
		}
		logMessage(Log.INFO, "release <<");
	}

	@Override
	public void setLogCallback(ZixiLogEvents zixiLogEvents) {
		this.zixiLogEvents = zixiLogEvents;
	}
	
	private void plotStats() { 
	}

	@Override
	public boolean setDisplayMode(int displayMode) {
		
		if(displayMode != DISPLAY_MODE_CROP 
				&& displayMode != DISPLAY_MODE_FIT) {
			logMessage(Log.WARN, "display mode is not ZixiPlayer.DISPLAY_MODE_FIT or ZixiPlayer.DISPLAY_MODE_CROP");
			return false;
		}
		
		if(workQueue != null) {
			workQueue.add(SetDisplayModeMessage.create(displayMode));
		} else {
			// no session yet, the mode is applied when the video decoder is initialized
			videoDecoderDisplayMode = displayMode;
		}
		return true;
	}

	@Override
	public long getCurrentPTS90Khz() {
		long ret = INVALID_PTS;
		if (audioPlayer != null) {
			ret = audioPlayer.now(0);
			if(ret != INVALID_PTS) {
				// convert to 90Khz
				ret /= 300 ;
			} 
		}
		return ret;
	}
}
