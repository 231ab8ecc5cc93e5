/*
 * A Runnable that restarts playback with resume set, through the activity held by the events
 * object.
 */
package co.belvazo.outoftune.game

class ReplayVideo(private val events : GameActivity.ZixiEvents) : Runnable {
    override fun run() {
        events.activity.playVideo(true)
    }
}
