// Replacement for ExoPlayer 2's ExoPlaybackException: a playback failure reported to
// Player.EventListener.onPlayerError.
package com.google.android.exoplayer2

class ExoPlaybackException(message: String, cause: Throwable? = null) : Exception(message, cause)
