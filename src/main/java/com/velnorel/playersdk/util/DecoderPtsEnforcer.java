/*
 * Keeps an ordered list of pushed PTS values so callers can check whether a value is outstanding
 * and remove it once handled, with an atomic counter reported by size.
 */
package com.velnorel.playersdk.util;

import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DecoderPtsEnforcer {
	private static final boolean DEBUG_ENFORCER = false;
	
	private AtomicLong my_size = new AtomicLong(0);
	private List<Long> queue = new ArrayList<>();
	private ZixiLogEvents logger;
	
	public DecoderPtsEnforcer(ZixiLogEvents logger) {
		this.logger = logger;
	}
	
	public void push(long pts) {
		logMessage(Log.DEBUG, "push " + pts);		
		queue.add(pts);
		my_size.incrementAndGet();
	}

	/**
	 * Linear scan that stops at the first hit; Long.equals matches by value.
	 */
	public boolean has(Long pts) {
		boolean found = false;
		
		for(int index = 0; index < queue.size() && !found; index++) {
			if(queue.get(index).equals(pts))
				found = true;
		}
		
		if(!found) {
			logMessage(Log.WARN, "Failed to find " + pts);
		}
		return found;
	}


	/**
	 * Removes only the first equal entry, so a PTS pushed twice needs two pops, and the counter
	 * drops only on a match.
	 */
	public boolean pop(Long pts) {
		boolean found = false;

		for(int index = 0; index < queue.size() && !found; index++) {
			if(queue.get(index).equals(pts)) {
				my_size.decrementAndGet();
				queue.remove(index);
				found = true;
			}
		}

		logMessage(Log.DEBUG, "pop  " + pts + " -> " + String.valueOf(found));

		return found;
	}

	public long size() {
		return my_size.get();
	}

	public void clear() {
		this.queue.clear();		
	}
	
	private void logMessage(int level, String string) {
	}
}
