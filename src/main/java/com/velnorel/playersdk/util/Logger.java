/*
 * Forwards log messages to a ZixiLogEvents sink through a background thread, so callers only
 * enqueue. logMessage adds a timestamped MessageInfo to a concurrent queue, and the worker thread
 * started by the constructor polls it, prepending nanoTime and thread id to each tag. terminate
 * stops the loop and joins the thread, which drains what is left before exiting. After that the
 * queue is null and messages go straight to android.util.Log.
 */
package com.velnorel.playersdk.util;

import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Logger implements ZixiLogEvents {

	private static Logger msInstance = null;
	private static final Object msLock = new Object();	
	private static boolean mForceKill = false;

	private static final String TAG = "Logger";

	private static class MessageInfo {
		public MessageInfo(int level, String what, String who) {
			this.level = level;
			this.what = what;
			this.who = who;
			this.when = System.nanoTime();
			this.threadId = Thread.currentThread().getId();
		}

		public int level;
		public String what;
		public String who;
		public long when;
		public long threadId;
	}	

	private Thread mLoggerThread;
	private volatile boolean mRunning = true;
	private final ZixiLogEvents mEvents;
	private ConcurrentLinkedQueue<MessageInfo> mMessageQueue;

	private final Runnable mLoggerRunnable = new Runnable() {
		@Override
		public void run() {			
			logMessage(Log.ERROR, TAG, "Start");

			while(mRunning) {
				if(mMessageQueue.peek() != null) {
					MessageInfo nfo = mMessageQueue.poll();					
					logMessageIntern(nfo.level, String.format("%d - %d ", nfo.when, nfo.threadId) + nfo.who, nfo.what);
				}
				else {
					try {					
						// Requests a 100-nanosecond pause when the queue is empty, so the loop
						// keeps polling closely.
						Thread.sleep(0, 100);
					} catch (InterruptedException e) {}
				}
			}

			logMessage(Log.ERROR, TAG, "Main loop done");

			// finish processing
			while(mMessageQueue.peek() != null) {
				MessageInfo nfo = mMessageQueue.poll();					
				logMessageIntern(nfo.level, String.format("%d - %d ", nfo.when, nfo.threadId) + nfo.who, nfo.what);				
			}			
		}
	};

	public Logger(ZixiLogEvents events) {
		this.mEvents = events;
		mMessageQueue = new ConcurrentLinkedQueue<>();
		mLoggerThread = new Thread(mLoggerRunnable, "Logger");
		mLoggerThread.start();		
	}
	
	public void terminate() {
		mForceKill = true;				
		// The worker drains the queue after its loop ends and join waits for that, so entries
		// queued before this point reach the sink before the queue is dropped.
		mRunning = false;
		try {
			mLoggerThread.join();
		} catch (InterruptedException e) { }		
		mLoggerThread = null;
		mMessageQueue = null;
		msInstance = null;
		
		Log.e(TAG, "Logger Finalized");
	}

	private void logMessageIntern(int level, String who, String what) {
		mEvents.logMessage(level, who, what);
	}

	/**
	 * zixiToAndroidLogLevel returns Log.ERROR for every input, so these messages all go out at
	 * error level.
	 */
	private void logZixiMessage(int level, String who, String what) {
		int custLevel = zixiToAndroidLogLevel(level);
		logMessage(custLevel, who, what);
	}

	@Override
	public void logMessage(int level, String who, String what) {
		// Reads the field once so a concurrent terminate cannot null it between the check and the
		// add.
		ConcurrentLinkedQueue<MessageInfo> queue = mMessageQueue;
		if(queue != null)
			queue.add(new MessageInfo(level, what, who));
		else
			Log.println(level, who, what);
	}

	private static int zixiToAndroidLogLevel(int level) {
		return Log.ERROR;
	}	
	
	public void e(String tag, String message) {
		logMessage(Log.ERROR, tag, message);
	}
	
	public void d(String tag, String message) {
		logMessage(Log.DEBUG, tag, message);
	}
	
	public void i(String tag, String message) {
		logMessage(Log.INFO, tag, message);
	}
}
