/*
 * Tests where start-up goes. A first run goes to onboarding. An onboarded app with no server
 * reachable shows an error, and Try again, pressed after a server is started, goes on to
 * SignupActivity. The app is pointed at a port that was reserved and then released, so nothing
 * answers there until the second test starts a StandInServer on it. stopServer shuts that server
 * down after the class, if one was started.
 */
package co.belvazo.outoftune

import co.belvazo.outoftune.onboard.OnboardActivity
import co.belvazo.outoftune.signup.SignupActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        /** Nothing listens here until a test starts the stand-in server on it. */
        private val port = ServerSocket(0).use { it.localPort }
        private var server: StandInServer? = null

        @BeforeClass
        @JvmStatic
        fun pointAtStandIn() {
            // The property is set before any test launches the app.
            System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, "http://127.0.0.1:$port")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.shutdown()
        }
    }

    @Test
    fun firstRunGoesToOnboarding() {
        AppHost().launch().until(OnboardActivity::class.java)
    }

    @Test
    fun unreachableEndpointsShowTheErrorAndTryAgainGoesOnToSignup() {
        // Marking onboarding done makes start-up skip OnboardActivity and reach the server calls.
        RuntimeEnvironment.getApplication().getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit()
            .putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
        val host = AppHost().launch().untilText("We're having some problems!")

        // The server starts on the same port the app already points at, so Try again now reaches
        // it.
        server = StandInServer(port = port).start()
        host.click("Try again").until(SignupActivity::class.java)
    }
}
