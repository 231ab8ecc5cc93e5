package co.belvazo.outoftune.game

import co.belvazo.outoftune.Guide
import co.belvazo.outoftune.error.SessionConflictActivity
import io.reactivex.functions.Consumer

internal class AiringStateConsumer(
    private val activity: GameActivity
) : Consumer<AiringViewState?> {
    override fun accept(state: AiringViewState?) {
        activity.logger.info { "*** NEW AIRING VIEW STATE = $state" }
        when (state) {
            is AiringViewState.Unknown -> {
                // No action to be taken while the state is unknown.
            }
            is AiringViewState.SessionConflict -> {
                // Switch to the session conflict UI.
                activity.logger.info { "Replacing main ui with session conflict" }
                activity.apply {
                    stopVideo()
                    // Posted rather than called directly, so the activity switch runs after accept
                    // returns, with video already stopped.
                    handler.post {
                        gotoActivity(
                            SessionConflictActivity::class.java
                        )
                    }
                }
            }
            is AiringViewState.Scheduled, is AiringViewState.AiringEnded -> {
                // Current airing ended, or none might even be scheduled.
                activity.apply {
                    stopVideo()
                    if (state is AiringViewState.AiringEnded) {
                        // After an airing ends, standby starts only once the guide refresh
                        // completes; a scheduled state reuses the current guide.
                        Guide.refresh {
                            initStandby()
                        }
                    } else {
                        initStandby()
                    }
                }
            }
            else -> {
                // Any other known state: start playback and the game.
                if (state != null) {
                    activity.apply {
                        playVideo(false)
                        initGame()
                    }
                }
            }
        }
    }
}
