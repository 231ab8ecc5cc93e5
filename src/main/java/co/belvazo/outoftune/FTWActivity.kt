/*
 * Base activity that gives every screen immersive fullscreen, analytics open and close events,
 * one-at-a-time sound effects, top-of-screen error banners and images for Lottie animations.
 * onResume and onPause flip isActive, and playSFX checks it so no sound starts while the screen is
 * paused. Server results go through showErrorIfNeeded, which picks a message and hands it to
 * setError. Lottie calls fetchBitmap, which swaps in the user's picture from CurrentProfile for
 * certain frames, depending on the shared companion flags.
 */
package co.belvazo.outoftune

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import co.belvazo.outoftune.server.FtwWS
import co.belvazo.outoftune.server.ServerCallError
import co.belvazo.outoftune.util.EventReport

import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieImageAsset
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.getError
import com.google.firebase.auth.FirebaseAuth

import java.io.IOException

import mu.KotlinLogging

// Common functionality we need in every Activity
abstract class FTWActivity : Activity(), ImageAssetDelegate {

    companion object {
        const val PREFS_NAME = "OutOfTime"
        const val SFX_VOLUME = 0.7f

        /**
         * These flags live in the companion object, so they are shared by all activities.
         * fetchBitmap reads them to decide whether img_0.png becomes the user picture.
         */
        var extraLifePlaying = false
        var wrongPlaying = false
    }

    protected var fbAuth: FirebaseAuth? = null

    private var mp: MediaPlayer? = null

    /**
     * Handler() binds to the looper of the thread that constructs the activity.
     */
    var handler = Handler()
        protected set

    var isActive = false
        private set
    val uid: String?
      get() = fbAuth?.uid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fbAuth = FirebaseAuth.getInstance()
        goFullscreen()
    }

    override fun onPause() {
        super.onPause()
        isActive = false
        sendAppClosedEvent()
    }

    protected open fun sendAppClosedEvent() {
        EventReport.instance?.appClose("", "", null, null)
    }

    override fun onResume() {
        isActive = true
        super.onResume()
        EventReport.instance?.appOpen()
    }

    /**
     * Re-applies fullscreen whenever focus returns, so the system bars are hidden again after
     * something else, such as a dialog, had focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            this.goFullscreen()
        }
    }

    fun goFullscreen() {
        // Passing the same value as both flags and mask sets exactly these two bits and leaves
        // other window flags untouched. KEEP_SCREEN_ON stops the display from sleeping while this
        // window is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        val decorView = window.decorView
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly before they hide again. The LAYOUT
        // flags lay content out as if the bars were absent, so it does not jump when they appear.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    fun gotoActivity(activity: Class<*>) {
        startActivity(Intent(this, activity))
        // Finishing the current activity means Back from the new one does not return here.
        finish()
    }

    /**
     * startTime is in milliseconds, as MediaPlayer.seekTo takes it. A value of 0 or less plays
     * from the start.
     */
    fun playSFX(sfx: Int, startTime: Int = 0) {
        if (!isActive) {
            return
        }

        // Stops and releases any sound still playing, so only one effect plays at a time and the
        // old player's resources are freed.
        mp?.stop()
        mp?.reset()
        mp?.release()

        // MediaPlayer.create returns null when the resource cannot be prepared. The safe calls
        // that follow then do nothing and the effect is skipped.
        mp = MediaPlayer.create(this, sfx)
        mp?.setVolume(SFX_VOLUME, SFX_VOLUME)

        if (startTime > 0) {
            mp?.seekTo(startTime)
        }

        mp?.start()

        // On completion the player is released and mp is cleared, so a later playSFX or Back press
        // skips the cleanup.
        mp?.setOnCompletionListener {
            mp?.stop()
            mp?.reset()
            mp?.release()
            mp = null
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        mp?.stop()
        mp?.reset()
        mp?.release()
        mp = null
    }

    enum class ErrorTypes {
        POSITIVE,
        NEUTRAL,
        WARNING
    }

    /**
     * runOnUiThread lets background callbacks report errors safely onto the UI.
     */
    private fun setError(textRes: Int, errorType: ErrorTypes) = runOnUiThread {
        val layout = layoutInflater.inflate(
            R.layout.custom_toast,
            findViewById<ViewGroup>(R.id.custom_toast_container)
        )

        // banner_colors is indexed by the enum ordinal, so its entries must follow the order
        // POSITIVE, NEUTRAL, WARNING. Reordering the enum changes the colours.
        layout.setBackgroundColor(resources.getIntArray(R.array.banner_colors)[errorType.ordinal])
        val text = layout.findViewById<View>(R.id.text) as TextView
        text.setText(textRes)
        val toast = Toast(this)
        toast.setGravity(Gravity.FILL_HORIZONTAL or Gravity.TOP, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    fun setError(textStr: String, errorType: ErrorTypes) = runOnUiThread {
        val layout = layoutInflater.inflate(
            R.layout.custom_toast,
            findViewById<ViewGroup>(R.id.custom_toast_container)
        )

        layout.setBackgroundColor(resources.getIntArray(R.array.banner_colors)[errorType.ordinal])
        val text = layout.findViewById<View>(R.id.text) as TextView
        text.text = textStr
        val toast = Toast(this)
        toast.setGravity(Gravity.FILL_HORIZONTAL or Gravity.TOP, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    private val logger = KotlinLogging.logger("oot.${FTWActivity::class.java.simpleName}")

    /**
     * Because && binds tighter than ||, img_1.png always becomes the user picture, while img_0.png
     * does so only while wrongPlaying or extraLifePlaying is set. If no user bitmap is loaded yet,
     * both cases return null.
     */
    override fun fetchBitmap(asset: LottieImageAsset): Bitmap? {
        return when {
            asset.fileName == "img_0.png" && (wrongPlaying || extraLifePlaying) ||
                    asset.fileName == "img_1.png" -> {
                // Hands Lottie a separate immutable copy instead of the bitmap that CurrentProfile
                // keeps.
                CurrentProfile.userBitmap?.let { it.copy(it.config, false) }
            }
            else -> {
                // A failure to open the asset is logged and returns null, so Lottie gets no image
                // for that asset.
                var result: Bitmap? = null
                try {
                    val assetStream = assets.open(asset.fileName)
                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inScaled = true
                    bmOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT
                    result = assetStream.use { BitmapFactory.decodeStream(it, null, bmOptions) }
                } catch (e: IOException) {
                    logger.error(e) { "Could not load Lottie file: ${asset.fileName}" }
                }
                result
            }
        }
    }

    /**
     * Returns true when a banner was shown. The message is chosen in this order: a
     * ServerCallError's errorMessage, then a JsonRpcError's non-null message, then textRes, then
     * the generic string. For example, a JsonRpcError with a null message plus a given textRes
     * shows textRes.
     */
    fun showErrorIfNeeded(result: Result<*, Any?>, textRes: Int? = null): Boolean = when {
        result is Ok -> false
        result.getError() is ServerCallError -> {
            setError((result.getError() as ServerCallError).errorMessage, FTWActivity.ErrorTypes.NEUTRAL); true
        }
        (result.getError() as? FtwWS.JsonRpcError)?.message != null -> {
            setError((result.getError() as FtwWS.JsonRpcError).message!!, FTWActivity.ErrorTypes.NEUTRAL); true
        }
        textRes != null -> {
            setError(textRes, FTWActivity.ErrorTypes.NEUTRAL); true
        }
        else -> {
            setError(R.string.something_wrong, FTWActivity.ErrorTypes.NEUTRAL); true
        }
    }
}
