package com.velnorel.playersdk.util;

import android.media.AudioFormat;
import android.os.Build;
import android.os.HandlerThread;

/**
 * Device facts and small helpers shared across the SDK.
 */
public final class C {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String DEVICE = Build.DEVICE;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String DEVICE_DEBUG_INFO = DEVICE + ", " + Build.MODEL + ", " + MANUFACTURER + ", " + SDK_INT;

    /**
     * 5.1 plus the two side channels; AudioFormat names it only from API 23.
     */
    public static final int CHANNEL_OUT_7POINT1_SURROUND = AudioFormat.CHANNEL_OUT_5POINT1
            | AudioFormat.CHANNEL_OUT_SIDE_LEFT | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;

    private C() {
    }

    /**
     * Monotonic microseconds, for measuring intervals.
     */
    public static long getSystemTimestampMicro() {
        return System.nanoTime() / 1000;
    }

    /**
     * Stops the thread's looper once the messages already due are handled; callers join it
     * themselves when they must wait.
     */
    public static void terminateHandlerThread(HandlerThread thread) {
        thread.quitSafely();
    }
}
