/*
 * Checks that the game screen retries a video stream that refuses to connect, plays it once a
 * source starts on that port, and shows playback statistics in a debug overlay. One game server is
 * started for the class with its video URL on a free local port, and the app is pointed at it
 * through a system property. Both the server and the stream source are stopped after the class.
 */
package co.belvazo.outoftune.game

import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import co.belvazo.outoftune.AppHost
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.Guide
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.onboard.OnboardActivity
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.PicassoProvider
import com.velnorel.playersdk.HostMedia
import com.victor.loading.rotate.RotateLoading
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer
import standin.stream.StreamSource
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LiveVideoJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        /** The guide's stream; its source starts only once the game screen has tried it. */
        private val port = ServerSocket(0).use { it.localPort }
        private val source = StreamSource()
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer(videoUrl = "zixi://127.0.0.1:$port/oot").start()
            // The server's base URL without its trailing slash.
            System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, server.baseUrl.removeSuffix("/"))
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            server.shutdown()
            source.stop()
        }
    }

    @Test
    fun theGameScreenRetriesARefusedStreamThenPlaysItAndShowsItsStatistics() {
        HostMedia.registerDecoders()
        GameActivity.rotator = false
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication() as OutOfTuneApplication
        // Onboarding is marked done, so the launch does not stop there.
        app.getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit().putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
        // Signed out, with an empty guide, before a fresh sign-in.
        app.logout()
        Guide.airings.value = listOf()
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword("viewer@example.com", "secret")
        server.startAiring(0)
        // Sign-in completes asynchronously, so the test waits for a current user.
        val host = AppHost().until(what = "sign-in") { auth.currentUser != null }
        val game = host.launch().until(GameActivity::class.java)
        val spinner = game.findViewById<RotateLoading>(R.id.rotateLoading)

        // The screen has tried the stream's host and port while nothing is listening there.
        host.until(what = "a refused connect") { game.videoEdge == "127.0.0.1:$port" && !GameActivity.rotator }
        // The spinner is still animating.
        assertTrue(spinner.animation != null)
        // The source starts listening only now, so only a retry can succeed.
        source.start(port)
        // Playback counts as started once the spinner is gone and the player reports a positive
        // position.
        host.until(20_000, "playback started") { spinner.visibility == View.GONE && (game.player?.currentPTS90Khz ?: 0) > 0 }

        // four quick taps on the video open the debug overlay
        repeat(4) { game.findViewById<SurfaceView>(R.id.gameSurfaceView).performClick() }
        val overlay = game.findViewById<TextView>(R.id.videoDebug)
        host.until(what = "statistics") {
            // Reads the presented-frames count from the overlay; more than zero means video frames
            // are being drawn.
            overlay.isShown && (Regex("video frames presented: (\\d+)").find(overlay.text)?.groupValues?.get(1)?.toInt() ?: 0) > 0
        }
        // The overlay's first line carries the signed-in user's uid.
        assertTrue(overlay.text.startsWith("uid: ${auth.uid}\n"))
        // A tap on the overlay hides it.
        overlay.performClick()
        assertFalse(overlay.isShown)
        game.stopVideo()
    }
}
