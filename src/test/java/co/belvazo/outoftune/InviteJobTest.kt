/*
 * Checks that sharing from the invite dialog and from the Lifelines dialog sends the server's
 * invite text and link. The class-wide StandIn provides the server, and toStandby signs in a user
 * whose code is IVY234. Each share is read from the host's outside list, which records the intents
 * the app started for activities outside it.
 */
package co.belvazo.outoftune

import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        @ClassRule
        @JvmField
        val standIn = StandIn()

        private val server get() = standIn.server
    }

    /** Shares through the dialog's button once the server's invite has arrived; gives the text shared. */
    private fun share(host: AppHost, tag: String, button: Int): String {
        val share = host.dialog(tag).findViewById<Button>(button)
        // The share button stays disabled until the invite text has arrived, so tapping earlier
        // would send nothing.
        host.until(what = "invite text") { share.isEnabled }
        host.tap(button)
        // Takes and removes the oldest outside intent, so the second share reads its own intent;
        // it throws if nothing was sent.
        val sent = host.outside.removeAt(0)
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        return sent.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun inviteAndLifelinesHelpShareTheServersInviteTextAndLink() {
        val host = toStandby(server, "invite@example.com", named("Ivy", code = "IVY234"))
        host.click("Invite friends").untilText("IVY234")
        val invite = share(host, "inviteFriends", R.id.inviteShare)
        // The link is the base URL plus "invite/" and the code, after a space. The first argument
        // is the failure message, so a failure shows the whole text.
        assertTrue(invite, invite.contains("IVY234") && invite.endsWith(" ${server.baseUrl}invite/IVY234"))
        host.tap(R.id.inviteClose)

        host.tap(R.id.standbyNotes).untilText("Lifelines")
        // Both dialogs must share exactly the same text.
        assertEquals(invite, share(host, "Lifelines", R.id.lifelinesInvite))
    }
}
