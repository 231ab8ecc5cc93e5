/*
 * Averages frame rate since the first frame() call, which starts timing and returns -1; later
 * calls return frames over elapsed seconds, e.g. 31 frames after 1.0 s gives 31.
 */
package com.velnorel.playersdk.util;

public class FpsMeter {
	private int frames = 0;
	private long firstTs = -1;
	
	public FpsMeter() {		
	}
	
	public void reset() {
		firstTs = -1;
		frames = 0;
	}
	
	public float frame() {
		if(firstTs == -1) {
			firstTs = System.currentTimeMillis();
			frames = 1;
			return -1;
		}
		else {
			frames++;
			float elapsed = (float)((System.currentTimeMillis() - firstTs) / 1000.0);
			float fps = (float)frames / elapsed;  
			
			return fps;
		}
	}

	public float fps() {
		float elapsed = (float)((System.currentTimeMillis() - firstTs) / 1000.0);
		float fps = (float)frames / elapsed;  
		
		return fps;
	}
}
