/*
 * Tracks the SurfaceHolder that video output is drawn to and registers itself as its callback, so
 * a destroyed surface is noticed and reported. set replaces any current holder, tearing the old
 * one down first. get returns its Surface only while one is attached, and surfaceDestroyed
 * notifies the weakly held listener and detaches.
 */
package com.velnorel.playersdk.util;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/**
 * THe goal of this class is to manage the surface/holder, its lifecycle and ensure we have proper disposal
 */
public class OutputSurfaceHolder implements SurfaceHolder.Callback {
	private static final String TAG = OutputSurfaceHolder.class.getSimpleName();

	public static final int UNINIT = -1;
	public static final int HOLDER = 0;
	public static final int TEXTURE = 1;
	
	private SurfaceHolder mHolder = null;
	@SuppressWarnings("unused")
	private SurfaceTexture mTexture = null;
	private int mMode = UNINIT;
	private WeakReference<OutputSurfaceEvents> mEventsHandler;
	
	public void clear() {
		teardown();
		mEventsHandler.clear();
		mEventsHandler = null;
	}

	public interface OutputSurfaceEvents {
		void onSurfaceTeardown();
	}
	
	public OutputSurfaceHolder(OutputSurfaceEvents events) {
		mEventsHandler = new WeakReference<OutputSurfaceEvents>(events);		
	}
	
	public Surface get() {
		if(mMode == HOLDER && mHolder != null)
			return mHolder.getSurface();
		
		return null;		
	}

	/**
	 * Null is ignored and keeps the current holder; any other object tears the current one down,
	 * but only a SurfaceHolder becomes the new output, so other types leave the mode UNINIT.
	 */
	public void set(Object output) {		
		if(output == null)
			return;
		
		teardown();
		
		if((output instanceof SurfaceHolder)) {			
			this.mMode = HOLDER;
			this.mHolder = (SurfaceHolder)output;			
			this.mHolder.addCallback(this);
		}
	}	
	
	public void teardown() {
		if(mMode == HOLDER && mHolder != null) {
			mHolder.removeCallback(this);
			mHolder = null;
			mMode = UNINIT;			
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the holder currently attached triggers the listener; callbacks from an earlier
		// holder are ignored.
		if(mMode == HOLDER && mHolder == holder) {
			if(mEventsHandler != null && mEventsHandler.get() != null) {
				mEventsHandler.get().onSurfaceTeardown();    			
			}

			mHolder.removeCallback(this);
			mHolder = null;
			mMode = UNINIT;			
		}
		
	}
}
