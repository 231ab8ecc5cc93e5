/*
 * Counts taps on a view and, outside the prod flavor, toggles the video debug text view on the
 * fifth tap when no gap between taps exceeds one second. The tap count and the last tap time are
 * kept on the activity. Showing the view starts a timer that refreshes it on the UI thread every
 * second, and hiding it cancels that timer. The count resets after each toggle.
 */
package co.belvazo.outoftune.game

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import co.belvazo.outoftune.BuildConfig
import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.visi
import java.util.Timer
import kotlin.concurrent.timerTask

class VideoDebugClickListener(private val activity: GameActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // For example, taps at 0, 0.8 and 2.0 s reset the count at the third tap, which leaves it
        // at 1.
        if (activity.lastClick < SystemClock.elapsedRealtime() - 1000) {
            // Timeout - clear the click count
            activity.clickCount = 0
        }
        activity.lastClick = SystemClock.elapsedRealtime()
        activity.clickCount += 1

        // Five clicks in the allotted time - toggle video debug mode. Never in PROD
        if (activity.clickCount == 5 && BuildConfig.FLAVOR != "prod") {
            if (activity.findViewById<TextView>(R.id.videoDebug).visi) {
                activity.findViewById<TextView>(R.id.videoDebug).visi = false
                activity.videoDebugTimer?.cancel()
                activity.videoDebugTimer = null
            } else {
                activity.findViewById<TextView>(R.id.videoDebug).visi = true
                activity.videoDebugTimer?.cancel()
                activity.videoDebugTimer = Timer()
                activity.videoDebugTimer?.schedule(timerTask {
                    activity.runOnUiThread {
                        activity.updateVideoDebug()
                    }
                }, 0, 1000)
            }
            activity.clickCount = 0
        }

    }
}
