package com.velnorel.playersdk.util;

public class PlaybackParameters {
	  
	  /** The default playback parameters, indicating no speedup or slowdown, and no pitch change. */
	  public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

	  /** The factor by which playback will be sped up. */
	  public final float speed;
	  /** The factor by which the audio pitch will be scaled. */
	  public final float pitch;

	  /**
	   * Speed as microseconds per millisecond, e.g. speed 1.5 gives 1500, so 2 ms scales to 3000
	   * us.
	   */
	  private final int scaledUsPerMs;

	  /**
	   * Creates new playback parameters that set the speed and pitch factors.
	   *
	   * @param speed The factor by which playback will be sped up.
	   * @param pitch The factor by which the audio pitch will be scaled.
	   */
	  public PlaybackParameters(float speed, float pitch) {
	    this.speed = speed;
	    this.pitch = pitch;
	    // Rounding to an int makes nearby speeds scale alike, e.g. 1.0002 also gives 1000.
	    scaledUsPerMs = Math.round(speed * 1000f);
	  }

	  /**
	   * Scales the millisecond duration {@code timeMs} by the playback speed, returning the result in
	   * microseconds.
	   *
	   * @param timeMs The time to scale.
	   * @return The scaled time.
	   */
	  public long getSpeedAdjustedDurationUs(long timeMs) {
	    return timeMs * scaledUsPerMs;
	  }

	  // Object overrides.

	  @Override
	  public boolean equals(Object obj) {
	    if (this == obj) {
	      return true;
	    }
	    if (obj == null || getClass() != obj.getClass()) {
	      return false;
	    }

	    PlaybackParameters other = (PlaybackParameters) obj;
	    // Exact float comparison of both fields; hashCode uses their raw bits.
	    return  (speed == other.speed && pitch == other.pitch);
	  }

	  @Override
	  public int hashCode() {
	    int result = 17;
	    result = 31 * result + Float.floatToRawIntBits(speed);
	    result = 31 * result + Float.floatToRawIntBits(pitch);
	    return result;
	  }
}
