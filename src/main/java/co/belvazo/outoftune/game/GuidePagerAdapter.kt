/*
 * Pages a list of airings as guide item fragments and plays a preview for one page at a time
 * through a single looping ExoPlayer owned by the adapter. Fragments call back through the
 * Listener methods: playVideo attaches their surface and placeholder image and prepares the
 * source, and pauseVideo stops the player and detaches it. Player events then hide the placeholder
 * once playback is ready or show it again on error. The player is freed only by release.
 */
package co.belvazo.outoftune.game

import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.net.Uri
import android.support.v13.app.FragmentStatePagerAdapter
import android.view.SurfaceView
import android.widget.ImageView

import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.server.AiringInfo
import co.belvazo.outoftune.util.HttpProxyCacheFactory
import co.belvazo.outoftune.util.TimeUtils
import co.belvazo.outoftune.util.setVisi

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import mu.KotlinLogging

class GuidePagerAdapter(fragmentManager: FragmentManager, private val airings: List<AiringInfo>, private val context: Context)
  : FragmentStatePagerAdapter(fragmentManager), GuideItemFragment.Listener, Player.EventListener {

  private val logger = KotlinLogging.logger("oot.${GuidePagerAdapter::class.java.simpleName}")
  private var currentItemImage: ImageView? = null
  /**
   * Assigned once in init; every use goes through a null check.
   */
  private val mediaPlayer: SimpleExoPlayer?
  private var isLoadingVideo: Boolean = false

  override var audioMuted = true
    set(value) {
      field = value
      if (value) {
        mediaPlayer?.volume = 0f
      } else {
        mediaPlayer?.volume = 1f
      }
    }

  init {
    mediaPlayer = ExoPlayerFactory.newSimpleInstance(context)
    mediaPlayer?.repeatMode = Player.REPEAT_MODE_ALL
    // This goes through the setter, so the new player starts at volume 0; the declared initial
    // value only sets the backing field.
    audioMuted = true
    mediaPlayer?.addListener(this)
  }

  override fun getItem(position: Int): Fragment {
    val itemAt = airings[position]
    // Only logs: an airing whose start time has passed is still paged in.
    if (TimeUtils.now() >= itemAt.startTime) {
      logger.warn("Guide has ${itemAt.airid} which is at ${TimeUtils.logDateFormat.format(itemAt.startTime)} but now is ${TimeUtils.logDateFormat.format(TimeUtils.now())}.")
    }

    val frag = GuideItemFragment.newInstance(airings[position], this)
    // Only the first page is marked focused when it is created.
    if (position == 0) {
      frag.setFocused()
    }
    return frag
  }

  override fun getCount(): Int {
    return airings.size
  }

  override fun playVideo(videoUrl: String, playerView: SurfaceView, placeholder: ImageView) {
    if (mediaPlayer != null) {
      currentItemImage = placeholder
      isLoadingVideo = true
      mediaPlayer.setVideoSurfaceView(playerView)
      // The player loads the URL returned by the shared proxy, not videoUrl directly.
      val proxyUrl = HttpProxyCacheFactory.proxy.getProxyUrl(videoUrl)
      // Produces DataSource instances through which media data is loaded.
      val dataSourceFactory = DefaultDataSourceFactory(context, OutOfTuneApplication.USER_AGENT)
      // This is the MediaSource representing the media to be played.
      val videoSource = ExtractorMediaSource.Factory(dataSourceFactory)
          .createMediaSource(Uri.parse(proxyUrl))
      // prepare only loads the media; playback starts in onPlayerStateChanged once the state
      // reaches READY.
      mediaPlayer.prepare(videoSource)
    }
  }

  override fun pauseVideo() {
    if (mediaPlayer != null) {
      mediaPlayer.playWhenReady = false
      currentItemImage?.setVisi(true)
      // The placeholder is shown again before the player stops and loses its surface, and the
      // reference is dropped so later player events leave this page's image alone.
      mediaPlayer.stop()
      mediaPlayer.setVideoSurfaceView(null)
      currentItemImage = null
    }
  }

  /**
   * Frees the shared player once the guide's view is gone; a new view makes a new adapter.
   */
  fun release() {
    mediaPlayer?.release()
  }

  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    // Each time the player reaches READY it sets playWhenReady and hides the placeholder, so the
    // video replaces the image only when it can play.
    if (playbackState == Player.STATE_READY) {
      isLoadingVideo = false
      mediaPlayer?.playWhenReady = true

      if (currentItemImage != null) {
        currentItemImage?.setVisi(false)
      }
    }
  }

  override fun onPlayerError(error: ExoPlaybackException?) {
    // On any player error the placeholder is shown again; the player itself is left as it is.
    currentItemImage?.setVisi(true)
  }
}
