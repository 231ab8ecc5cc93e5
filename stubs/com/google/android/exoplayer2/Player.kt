// Replacement for ExoPlayer 2's Player (2.9 API): the repeat and state constants and the EventListener
// the app implements.
package com.google.android.exoplayer2

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onPlayerError(error: ExoPlaybackException?) {}
    }

    companion object {
        const val STATE_READY = 3
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ALL = 2
    }
}
