/*
 * Drives the cash-out dialog under Robolectric against one StandIn server shared by the class.
 * Each test reaches standby with toStandby, opens the wallet from the profile, and checks both
 * what the dialogs show and what the server stored. Server state is read and changed only while
 * holding the server's monitor.
 */
package co.belvazo.outoftune

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CashoutJobTest {

    /**
     * A new rule for each test takes down that test's screens and waits for image loaders before
     * the next test starts.
     */
    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        // One StandIn for the whole class, so both tests share its server and its profiles.
        @ClassRule
        @JvmField
        val standIn = StandIn()

        private val server get() = standIn.server
    }

    /**
     * Keyed by the signed-in Firebase uid; getValue throws if the server has no profile for it.
     */
    private fun profile() = synchronized(server) { server.profiles.getValue(FirebaseAuth.getInstance().uid!!) }

    @Test
    fun cashOutSendsTheBalanceToThePayoutEmailAndReloadsTheBalance() {
        val host = toStandby(server, "cash@example.com", named("Cass", cents = 1250))
        // untilText matches by contains: cents = 1250 shows as "$12.50", while the second test's
        // "$3" would also match "$3.00".
        host.tap(R.id.standbyProfile).untilText("$12.50").tap(R.id.profileWallet).untilText("Your balance")
        val sum = host.dialog("cashout").findViewById<TextView>(R.id.cashoutSum)
        assertEquals("$12.50", sum.text.toString())

        // The address is typed into a second dialog, tagged cashoutEmail; the cashout dialog's own
        // field changes only after Continue.
        host.tap(R.id.cashoutEmail).dialog("cashoutEmail").findViewById<EditText>(R.id.cashoutEmailEmail).setText("cass@example.com")
        val email = host.dialog("cashout").findViewById<TextView>(R.id.cashoutEmail)
        host.click("Continue").until(what = "email") { email.text.toString() == "cass@example.com" }

        // Unlike untilText, this is an exact match, and the reloaded balance must read "$0". The
        // stored payout email then shows the request reached the server.
        host.click("Cash out").until(what = "reloaded balance") { sum.text == "$0" }
        assertEquals("cass@example.com", profile().paypalEmail)
    }

    @Test
    fun cashOutOfNothingShowsTheServersErrorAndUnlocksTheDialog() {
        val host = toStandby(server, "broke@example.com", named("Bo", cents = 300))
        host.tap(R.id.standbyProfile).untilText("$3").tap(R.id.profileWallet).untilText("Your balance")

        // No payout email yet: nothing to cash out to.
        val button = host.dialog("cashout").findViewById<Button>(R.id.cashoutCashout)
        // The button stays disabled while no payout email is set.
        assertFalse(button.isEnabled)
        host.tap(R.id.cashoutEmail).dialog("cashoutEmail").findViewById<EditText>(R.id.cashoutEmailEmail).setText("bo@example.com")
        host.click("Continue").until(what = "email") { button.isEnabled }

        // The balance went meanwhile, as on another device.
        synchronized(server) { profile().usd = 0 }
        // The test needs both the server's message in the banner and the button enabled again, so
        // a failed request must unlock the dialog.
        host.click("Cash out").until(what = "error") { banner() == "There is nothing to cash out" && button.isEnabled }
    }
}
