package co.belvazo.outoftune.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object TimeUtils {
    /**
     * Wall-clock milliseconds, the time base of the server's start and end times.
     */
    fun now(): Long = System.currentTimeMillis()

    /**
     * For log lines and the video debug overlay; format() takes a Date or epoch milliseconds.
     */
    val logDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
}
