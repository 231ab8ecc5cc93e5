/*
 * Plays airings against a local game server through the app's screens. The runs cover a full
 * winning game that ends on standby, a late joiner who sees the reconnecting view while the server
 * is down and again once it returns, and leaving mid-question or mid-countdown without a crash.
 * Each test starts a server on the class's port and stores it, so it is shut down after the test.
 */
package co.belvazo.outoftune.game

import android.os.Looper
import android.view.View
import android.widget.TextView
import co.belvazo.outoftune.AppHost
import co.belvazo.outoftune.R
import co.belvazo.outoftune.named
import co.belvazo.outoftune.server.AiringStates
import co.belvazo.outoftune.tap
import co.belvazo.outoftune.toStandby
import co.belvazo.outoftune.util.LottieAnimationViewEx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.StandInServer
import standin.server.Timings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class LiveGameJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun pointAtStandIn() {
            port = pointAtFreePort()
        }
    }

    private var server: StandInServer? = null

    @After
    fun stopServer() {
        server?.shutdown()
    }

    @Test
    fun aPlayerWhoAnswersEveryQuestionRightWinsAndGoesBackToStandby() {
        val server = airingServer(port).also { server = it }
        val host = toStandby(server, "winner@example.com", named("Winner"))
        // A second player joins, so the active count reads 2.
        val bob = OtherPlayer(server, "bob")
        server.startAiring(1000)
        val game = host.game()
        host.untilText("The game starts in")
        host.until(what = "2 players") { game.findViewById<TextView>(R.id.gameActive).text == "2" }

        // Question 1: its answers and timer; the one picked is sent and the others grey out.
        host.untilText("Synthesizer", 20_000)
        // The four answer buttons are kept and reused for the later questions.
        val answers = game.answers()
        host.until(what = "the timer") { game.findViewById<TextView>(R.id.gameTimerCounter).text.isNotEmpty() }
        host.touch(answers[0])
        // After a pick, only the picked answer stays enabled.
        assertEquals(listOf(true, false, false, false), answers.map { it.isEnabled })
        // Its vote count shows 1, this player's vote.
        host.until(what = "the votes") { answers[0].findViewById<TextView>(R.id.answerCount).let { it.isShown && it.text == "1" } }
        // The result animation is a Lottie view with no id.
        host.until(what = "the result") { host.find(game) { it is LottieAnimationViewEx && it.id == View.NO_ID } != null }
        // The notes count reaching 6 shows the coin won.
        host.until(what = "a coin won") { game.findViewById<TextView>(R.id.gameNotes).text == "6" }

        // The right answers for the remaining questions, each picked once it shows.
        for (right in listOf("Moonwalk", "Vinyl", "Mixtape")) {
            host.untilText(right, 20_000)
            host.touch(answers.first { it.answer?.text == right })
        }
        // The winners screen: one winner, the $1000 prize and the winner's name.
        host.untilText("1 winner", 30_000).untilText("$1000 prize").untilText("Winner")
        host.untilText("You won!", 20_000).tap(R.id.wonContinue)
        // After continue, the app returns to the standby fragment.
        host.until(20_000, "standby") { host.current.fragmentManager.findFragmentById(R.id.fragmentContainer) is StandbyFragment }
        bob.leave()
    }

    @Test
    fun aLateJoinerIsToldTheGameHasStartedAndSeesTheReconnectingViewWhileTheServerIsDown() {
        // Question 1 is over quickly; what follows lasts long enough to join and reconnect in.
        val timings = Timings(pregame = 1000, question = 2000, hide = 60_000)
        val first = StandInServer(port, timings).start().apply { startAiring(0) }.also { server = it }
        // Waits for the server to hide question 1 before the app opens, so the player is late.
        AppHost().until(first, AiringStates.HIDE_QUESTION)
        val host = openSignedIn(first, "late")
        val game = host.game()
        host.untilText("Too late", 20_000).click("Continue")

        // Stopping the server drops the game's connection.
        first.shutdown()
        val reconnecting = game.findViewById<View>(R.id.viewConnectingServer)
        host.until(what = "the reconnecting view") { reconnecting.isShown }
        // A new server on the same port, which the app reconnects to.
        server = StandInServer(port, timings).start().apply { startAiring(-3500) }
        host.until(20_000, "reconnected") { !reconnecting.isShown }
    }

    @Test
    fun aPlayerWhoLeavesWhileAQuestionsTimerRunsLeavesTheAppWithoutACrash() {
        val server = airingServer(port).also { server = it }
        val host = openInPregame(server, "leaver", coins = 5)
        val game = host.game()
        host.untilText("Synthesizer", 20_000)
        host.until(what = "the timer") { game.findViewById<TextView>(R.id.gameTimerCounter).text.isNotEmpty() }
        // Leaves while the question timer is running; the steps that follow let pending timer work
        // run after the screen goes, which must not crash.
        host.current.onBackPressed()
        host.step()
        host.step(1500)
    }

    @Test
    fun aPlayerWhoLeavesDuringThePregameCountdownLeavesTheAppWithoutACrash() {
        val server = airingServer(port).also { server = it }
        val host = openInPregame(server, "early", coins = 5)
        // The countdown's next tick waits on the main looper while the screen goes.
        Thread.sleep(1100)
        // Closing the screen and then idling the main looper runs the pending tick against a
        // screen that has gone.
        host.close()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
