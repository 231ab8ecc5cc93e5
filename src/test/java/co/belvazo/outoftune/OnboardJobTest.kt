/*
 * Drives the app from its launcher through the onboarding screen and checks both ways out of it,
 * against a server from the StandIn rule with no airing scheduled. Each test launches an AppHost,
 * waits for OnboardActivity, then either lets the video run to its end and taps Continue, or taps
 * Skip. Both ways must reach SignupActivity and set the onboarding flag in the app's shared
 * preferences. FirebaseAnalytics.events is cleared before each test, so an install event from an
 * earlier launch cannot pass the first test's checks.
 */
package co.belvazo.outoftune

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceView
import co.belvazo.outoftune.onboard.OnboardActivity
import co.belvazo.outoftune.signup.SignupActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
class OnboardJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        @ClassRule
        @JvmField
        val standIn = StandIn(airingTomorrow = false)

        private val server get() = standIn.server
    }

    private val host = AppHost()

    /**
     * Reads the flag that both endings must set; it defaults to false, so a fresh app reads as not
     * yet onboarded.
     */
    private fun onboarded() = host.app.getSharedPreferences(FTWActivity.PREFS_NAME, 0).getBoolean(OnboardActivity.ONBOARD_PREF, false)

    @Before
    fun clearEvents() = FirebaseAnalytics.events.clear()

    @Test
    fun videoPlaysToItsEndThenContinueMarksOnboardingDoneAndGoesToTheStart() {
        // The host's decoder: the onboarding video lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val activity = host.launch().until(OnboardActivity::class.java)
        // The window shows: the host creates the video's surface.
        val view = activity.findViewById<SurfaceView>(R.id.onboardingVideo)
        // The holder returns a Surface backed by a SurfaceTexture, and every callback the activity
        // registered on the view's holder gets surfaceCreated, as when a window shows.
        val surface = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = Surface(SurfaceTexture(0))
        }
        (view.holder as ShadowSurfaceView.FakeSurfaceHolder).callbacks.forEach { it.surfaceCreated(surface) }
        assertTrue(host.texts().contains("Skip"))

        // Back while the video plays is ignored: after a looper step the activity is still not
        // finishing.
        activity.onBackPressed()
        host.step()
        assertFalse(activity.isFinishing)

        // With the 2000 ms duration from the provider, the player completes and Continue replaces
        // Skip, but the flag stays false until Continue is tapped.
        host.untilText("Continue")
        assertFalse(host.texts().contains("Skip"))
        assertFalse(onboarded())
        host.click("Continue").until(SignupActivity::class.java, 30_000)
        assertTrue(onboarded())
        // The first run's install event names the device.
        host.until(what = "install event") { FirebaseAnalytics.events.any { it.name == "install" } }
        // single() also fails if the launch logged install more than once.
        assertEquals("Robolectric", FirebaseAnalytics.events.single { it.name == "install" }.params!!.getString("item_name"))
    }

    @Test
    fun skipMarksOnboardingDoneAndGoesToTheStart() {
        host.launch().until(OnboardActivity::class.java)
        // No media info is needed here, because the test leaves before the video ends.
        host.click("Skip").until(SignupActivity::class.java, 30_000)
        assertTrue(onboarded())
    }
}
