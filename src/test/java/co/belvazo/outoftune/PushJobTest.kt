/*
 * Tests MessagingService for a signed-in user on the standby screen. The service is built and
 * created through Robolectric and its entry points are called directly. A new token must reach the
 * server's profile and OutOfTuneApplication.gcmToken. A data message with reason "coins" must
 * reload the profile and show the new count.
 */
package co.belvazo.outoftune

import co.belvazo.outoftune.notifications.MessagingService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        @ClassRule
        @JvmField
        val standIn = StandIn()

        private val server get() = standIn.server
    }

    @Test
    fun newTokenGoesToTheServerAndADataMessageReloadsTheProfile() {
        val host = toStandby(server, "push@example.com", named("Pushed", coins = 5))
        // This is the object the server holds, so setting its coins changes what the reload reads.
        val profile = server.profiles.getValue(FirebaseAuth.getInstance().uid!!)
        // Android starts the app's messaging service when the push service has something for it.
        val service = Robolectric.buildService(MessagingService::class.java).create().get()

        service.onNewToken("push-token-2")
        host.until(30_000, "token on the server") { synchronized(server) { profile.pushToken } == "push-token-2" }
        host.until(30_000, "token kept") { OutOfTuneApplication.gcmToken == "push-token-2" }

        // Coins go from 5 to 42 on the server only, before the message arrives.
        synchronized(server) { profile.coins = 42 }
        service.onMessageReceived(RemoteMessage("push-sender", mapOf("reason" to "coins")))
        host.until(30_000, "profile reloaded") { CurrentProfile.profile?.coins == 42 }
        host.untilText("42")
    }
}
