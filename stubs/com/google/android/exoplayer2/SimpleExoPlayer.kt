// Replacement for ExoPlayer 2's SimpleExoPlayer (2.9 API), backed by Android's MediaPlayer: prepare
// sets the source's Uri and prepares asynchronously; being prepared reports STATE_READY and a
// MediaPlayer error reports onPlayerError to the listeners; volume, repeat mode (looping),
// playWhenReady (start/pause), stop and the video surface are handed to the MediaPlayer; stop and
// release free it.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.view.SurfaceView
import com.google.android.exoplayer2.source.ExtractorMediaSource
import java.io.IOException

class SimpleExoPlayer internal constructor(private val context: Context) {

    private val listeners = mutableListOf<Player.EventListener>()
    private var player: MediaPlayer? = null
    private var prepared = false
    private var surfaceView: SurfaceView? = null

    var volume = 1f
        set(value) {
            field = value
            player?.setVolume(value, value)
        }

    var repeatMode = Player.REPEAT_MODE_OFF
        set(value) {
            field = value
            player?.isLooping = value == Player.REPEAT_MODE_ALL
        }

    var playWhenReady = false
        set(value) {
            field = value
            val player = player ?: return
            if (!prepared) return
            if (value) player.start() else if (player.isPlaying) player.pause()
        }

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        this.surfaceView = surfaceView
        player?.setDisplay(surfaceView?.holder)
    }

    fun prepare(mediaSource: ExtractorMediaSource) {
        stop()
        val player = MediaPlayer()
        this.player = player
        player.setOnPreparedListener {
            prepared = true
            if (playWhenReady) it.start()
            listeners.forEach { l -> l.onPlayerStateChanged(playWhenReady, Player.STATE_READY) }
        }
        player.setOnErrorListener { _, what, extra ->
            report(ExoPlaybackException("MediaPlayer error $what ($extra)"))
            true
        }
        try {
            player.setDataSource(context, mediaSource.uri, mapOf("User-Agent" to mediaSource.dataSourceFactory.userAgent))
        } catch (e: IOException) {
            return report(ExoPlaybackException("Cannot open ${mediaSource.uri}", e))
        } catch (e: IllegalArgumentException) {
            return report(ExoPlaybackException("Cannot open ${mediaSource.uri}", e))
        }
        player.setDisplay(surfaceView?.holder)
        player.setVolume(volume, volume)
        player.isLooping = repeatMode == Player.REPEAT_MODE_ALL
        player.prepareAsync()
    }

    /** Like ExoPlayer, failures reach the listeners, prepare never throws them. */
    private fun report(error: ExoPlaybackException) = listeners.forEach { it.onPlayerError(error) }

    fun stop() {
        player?.release()
        player = null
        prepared = false
    }

    fun release() = stop()
}
