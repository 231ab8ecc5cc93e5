/*
 * Plays a bundled onboarding video on a SurfaceView, then lets the user move on to the splash
 * screen. The MediaPlayer is created only once the surface exists. It is prepared asynchronously
 * and started from the prepared callback at playbackPosition, which onPause records. When playback
 * completes, the Skip container is hidden and the Continue container is shown. Either button marks
 * onboarding as done in shared preferences under ONBOARD_PREF and opens SplashActivity.
 */
package co.belvazo.outoftune.onboard

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.LinearLayout
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.R
import co.belvazo.outoftune.splash.SplashActivity
import co.belvazo.outoftune.util.setVisi

class OnboardActivity : FTWActivity(), SurfaceHolder.Callback {
    private lateinit var uri: Uri
    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is the position in milliseconds into the video. It starts at 0 and is restored with
     * seekTo once the player is prepared.
     */
    private var playbackPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboard)
        // An android.resource URI that addresses the raw video by its resource id within this
        // package.
        uri = Uri.parse("android.resource://$packageName/${R.raw.onboarding}")

        val videoView = findViewById<SurfaceView>(R.id.onboardingVideo)
        videoView.holder.addCallback(this)


        findViewById<Button>(R.id.btnContinue).setOnClickListener {
            advance()
        }
        findViewById<Button>(R.id.btnSkip).setOnClickListener {
            advance()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Setup must come before preparing, because prepareAsync needs the data source already
        // set.
        setupMediaPlayer(holder.surface)
        prepareMediaPlayer()
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {

    }

    override fun onPause() {
        super.onPause()
        // Falls back to 0 when no player exists, so playback would begin from the start.
        playbackPosition = mediaPlayer?.currentPosition ?: 0
    }

    override fun onStop() {
        // The player is stopped and released on every onStop, which frees its decoder and surface.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        super.onStop()
    }

    private fun setupMediaPlayer(surface: Surface) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setSurface(surface)
        mediaPlayer?.setOnCompletionListener {
            showContinue()
        }
        try {
            mediaPlayer?.setDataSource(this, uri)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private fun prepareMediaPlayer() {
        try {
            mediaPlayer!!.prepareAsync()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        // Preparation finishes later; this listener then seeks to the saved position and starts
        // playback.
        mediaPlayer?.setOnPreparedListener {
            mediaPlayer!!.seekTo(playbackPosition)
            mediaPlayer!!.start()
        }
    }

    private fun showContinue() {
        findViewById<LinearLayout>(R.id.btnSkipContainer).setVisi(false)
        findViewById<LinearLayout>(R.id.btnContinueContainer).setVisi(true)

        // Calling start after completion plays the video again from the beginning while Continue
        // is visible.
        mediaPlayer?.start()
    }

    private fun advance() {
        // apply writes to disk asynchronously, so the flag may not be persisted yet when the
        // splash screen starts.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(ONBOARD_PREF, true).apply()
        gotoActivity(SplashActivity::class.java)
    }

    // Back is disabled during onboarding.
    override fun onBackPressed() {
        return
    }

    companion object {
        /**
         * Key of the boolean that advance writes into the PREFS_NAME preferences file.
         */
        const val ONBOARD_PREF = "Onboard_done"
    }
}
