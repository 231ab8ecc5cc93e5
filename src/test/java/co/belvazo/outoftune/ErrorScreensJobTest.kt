/*
 * Tests the error screens under Robolectric. The app is pointed at one free local port for the
 * whole class, so a MockWebServer and a StandInServer can take that port in turn. The
 * StandInServer is started on demand, kept in the companion across tests and shut down after the
 * class. Each test marks onboarding done and signs in, so the launcher goes straight to the
 * endpoints, then launches and waits for a given screen.
 */
package co.belvazo.outoftune

import android.content.Intent
import android.os.Bundle
import co.belvazo.outoftune.dialog.ErrorDialog
import co.belvazo.outoftune.error.ConnectionActivity
import co.belvazo.outoftune.error.MaxCapacityActivity
import co.belvazo.outoftune.error.SessionConflictActivity
import co.belvazo.outoftune.game.GameActivity
import co.belvazo.outoftune.game.OtherPlayer
import co.belvazo.outoftune.onboard.OnboardActivity
import co.belvazo.outoftune.server.ServerApi
import co.belvazo.outoftune.signup.SignupActivity
import com.google.firebase.auth.FirebaseAuth
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.net.ServerSocket
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class ErrorScreensJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        // Binding port 0 picks a port free at that moment; the socket closes at once so the
        // servers can bind it later.
        private val port = ServerSocket(0).use { it.localPort }
        private var server: StandInServer? = null

        @BeforeClass
        @JvmStatic
        fun pointAtPort() {
            // The Application reads this in onCreate, so it has to be set before any test builds
            // the app. Its interceptor then sends every request's scheme, host and port here.
            System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, "http://127.0.0.1:$port")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.shutdown()
        }
    }

    /**
     * Each test gets its own host, and creating it closes the previous host's screens.
     */
    private val host = AppHost()

    private fun signedIn(email: String) {
        // commit writes before returning, so SplashActivity already reads the flag as true when it
        // starts.
        host.app.getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit().putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
        val auth = FirebaseAuth.getInstance()
        // The returned task is not awaited; the loop below polls for the user instead.
        auth.signInWithEmailAndPassword(email, "secret")
        host.until(what = "sign-in") { auth.currentUser != null }
    }

    /**
     * Starts a server on the first call and reuses it afterwards; a test that shuts it down must
     * also set it to null so the next call starts a fresh one.
     */
    private fun standIn() = server ?: StandInServer(port = port).start().also { server = it }

    @Test
    fun failedGuideLoadOpensTheConnectionScreenWhoseTryAgainGoesBackToTheStart() {
        // Frees the port: a server left by an earlier test would still hold it.
        server?.shutdown()
        server = null
        // A server that gives the endpoints but fails everything else, the guide among it.
        val failing = MockWebServer()
        failing.dispatcher = object : Dispatcher() {
            // Only the endpoints file succeeds. Its "api" URL points back at this same port, so
            // the guide and profile requests come here too and get 503.
            override fun dispatch(request: RecordedRequest) = if (request.path.endsWith("/config/endpoints.json"))
                MockResponse().setBody("""{"urls": {"api": "http://127.0.0.1:$port/api/"}, "endpoints": {"guide": "api", "profile_get": "api"}}""")
            else MockResponse().setResponseCode(503)
        }
        // Binds the shared port, where the app sends all its traffic.
        failing.start(port)
        signedIn("offline@example.com")
        host.launch().until(ConnectionActivity::class.java, 30_000)
        host.untilText("We can't reach the game server. Check your connection and try again.")

        // Frees the port again so standIn() can bind it.
        failing.shutdown()
        // An hour-long airing (3,600,000 ms). Clearing the airings means only a guide loaded after
        // the retry can end the wait below.
        standIn().startAiring(3_600_000)
        Guide.airings.value = listOf()
        // Back to the start: the launcher loads the endpoints again and routes to the game screen, whose guide now loads.
        host.click("Try again").until(GameActivity::class.java, 30_000)
        // One more step after the guide loads, so the check below would catch a late move to the
        // connection screen.
        host.until(30_000, "guide") { Guide.airings.value.isNotEmpty() }.step()
        assertTrue(host.current is GameActivity)
    }

    @Test
    fun aSecondDeviceOpensTheSessionConflictScreenWhoseLogoutSignsOutAndGoesBackToSignup() {
        val server = standIn().apply { startAiring(3_600_000) }
        signedIn("conflict@example.com")
        host.launch().until(GameActivity::class.java, 30_000)
        val uid = FirebaseAuth.getInstance().uid!!
        // The server must already list this uid among its players, so the first device is
        // connected before the second one joins as the same user.
        host.until(30_000, "profile and game socket") { CurrentProfile.profile != null && synchronized(server) { server.players.containsKey(uid) } }
        // The same user connects on a second device.
        val otherDevice = OtherPlayer(server, uid)
        host.until(SessionConflictActivity::class.java, 30_000)
        host.untilText("You are signed in on another device. Log out here to play on this one.")

        host.click("Log out").until(SignupActivity::class.java, 30_000)
        // The assertions check sign-out plus three of the four fields that logout() clears;
        // userBitmap is not checked.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(CurrentProfile.profile)
        assertNull(ServerApi.fbToken)
        assertNull(OutOfTuneApplication.gcmToken)
        // Closes the second device's connection.
        otherDevice.leave()
    }

    @Test
    fun theErrorDialogAlsoShowsThroughTheFragmentManager() {
        signedIn("again@example.com")
        host.launch()
        // Built directly with an empty arguments Bundle instead of through ErrorDialog.show, so
        // only the plain DialogFragment path is tested.
        val dialog = ErrorDialog().apply { arguments = Bundle() }
        dialog.show(host.current.fragmentManager, "again")
        assertTrue(dialog.dialog.isShowing)
    }

    /** Takes the app's exit instead of ending the test's JVM. */
    private class Exit : SecurityManager() {
        var status: Int? = null
        /**
         * Allows every other check, so installing this manager denies nothing but exit.
         */
        override fun checkPermission(perm: Permission) {}
        /**
         * Records the status and throws, which stops System.exit before it ends the JVM.
         */
        override fun checkExit(status: Int) {
            this.status = status
            throw SecurityException("exit $status")
        }
    }

    @Test
    fun maxCapacityCloseMovesTheAppBackAndEndsIt() {
        signedIn("full@example.com")
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context; the
        // host's next step picks the activity up and starts it.
        host.app.startActivity(Intent(host.app, MaxCapacityActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val screen = host.until(MaxCapacityActivity::class.java)
        host.untilText("The game is full right now. Please come back later.")

        val exit = Exit()
        System.setSecurityManager(exit)
        try {
            // The exit's SecurityException can come up through click and is ignored. The finally
            // removes the manager so nothing later is blocked.
            host.click("Close")
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        // The status is the one the app passed to exit; the screen must also have moved its task
        // to the back.
        assertEquals(-1, exit.status)
        assertTrue(shadowOf(screen).isTaskMovedToBack)
    }
}
