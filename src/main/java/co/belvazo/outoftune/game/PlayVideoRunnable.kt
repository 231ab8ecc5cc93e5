/*
 * Starts video playback only when the activity is active, a show is airing and no player
 * connection is already under way. It sets the shared GameActivity.rotator flag, starts the
 * spinner and stops any current video. The dev and prod flavors then ask the server API for an
 * edge, while other flavors pick a URL from the airing's streams. A max-capacity reply moves to
 * another activity, and a missing server clears the flag and retries through playVideo after 2000
 * ms. A found server connects the player and schedules periodic stats updates.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.BuildConfig
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.error.MaxCapacityActivity
import com.github.michaelbull.result.get
import com.victor.loading.rotate.RotateLoading
import java.util.Timer
import java.util.TimerTask

class PlayVideoRunnable(private val activity : GameActivity, private val resume : Boolean) : Runnable {
    override fun run() {
        //OK conditions to play video?
        //Not currently active or showing?
        if (!activity.isActive || activity.airingViewModel == null || !activity.airingViewModel!!.isAiring()) {
            activity.logger.info("App not active or show not airing")
            return
        }
        //Player is already in a play/reconnect/connecting loop?
        if ((activity.player?.currentPTS90Khz ?: 0L) > 0L || GameActivity.rotator) {
            activity.logger.info("player already connecting/connected")
            return
        }
        //Start spinner
        if (!GameActivity.rotator) {
            activity.findViewById<RotateLoading>(R.id.rotateLoading).start()
            GameActivity.rotator = true
        }
        activity.stopVideo()
        when(BuildConfig.FLAVOR){
            "dev", "prod" -> OutOfTuneApplication.serverApi.findVideo(resume) {
                // get() yields null for an error result, so a failed call falls into the retry
                // branch below.
                val server: String? = it.get()
                if (server == "MaxCapacity") {
                    //The video load balancer is at max capacity
                    activity.logger.warn("Client got max capacity from video load balancer.")
                    activity.handler.post {
                        activity.gotoActivity(MaxCapacityActivity::class.java)
                    }
                } else if (server == null) {
                    //Couldn't talk to video server for some reason, keep trying
                    activity.logger.info("Cant find video server. Will retry in 2 seconds.")
                    // Clearing rotator lets the delayed retry pass the in-progress check above.
                    GameActivity.rotator = false
                    activity.handler.postDelayed({ activity.playVideo(resume) }, 2000)
                } else {
                    //Found the appropriate edge to connect to
                    val address = "zixi://$server/oot-hevc"
                    activity.videoEdge = server
                    activity.logger.info("Playing video from to $address")
                    activity.player?.connect(address, "username", "", null, GameActivity.VIDEO_LATENCY.toInt())

                    //Start timer to track video stats
                    activity.videoTimer?.cancel()
                    activity.videoTimer = Timer()
                    activity.videoTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            activity.updateVideoStats()
                        }
                    }, 3000L, 10000L)
                }
            }
            else -> {
                // Pick one of the airing's video streams
                val address = activity.chooseVideoURL(activity.airing!!.videoStreams)
                activity.videoEdge = address.split("/")[2]
                activity.logger.info("Playing video from to $address")
                activity.player?.connect(address, "username", "", null, GameActivity.VIDEO_LATENCY.toInt())
            }
        }
    }
}
