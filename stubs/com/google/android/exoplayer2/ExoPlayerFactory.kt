// Replacement for ExoPlayer 2's ExoPlayerFactory (2.9 API): makes the MediaPlayer-backed SimpleExoPlayer.
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context) = SimpleExoPlayer(context)
}
