package co.belvazo.outoftune.game

import android.view.View
import android.widget.TextView
import co.belvazo.outoftune.R
import co.belvazo.outoftune.named
import co.belvazo.outoftune.toStandby
import co.belvazo.outoftune.util.LottieAnimationViewEx
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class LiveGameJobTest {

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = quickAiringServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    @Test
    fun aPlayerWhoAnswersEveryQuestionRightWinsAndGoesBackToStandby() {
        val host = toStandby(server, "winner@example.com", named("Winner"))
        val bob = OtherPlayer(server, "bob")
        server.startAiring(1000)
        val game = host.game()
        host.untilText("The game starts in")
        host.until(what = "2 players") { game.findViewById<TextView>(R.id.gameActive).text == "2" }

        // Question 1: its answers and timer; the one picked is sent and the others grey out.
        host.untilText("Synthesizer", 20_000)
        val answers = game.answers()
        host.until(what = "the timer") { game.findViewById<TextView>(R.id.gameTimerCounter).text.isNotEmpty() }
        host.touch(answers[0])
        assertEquals(listOf(true, false, false, false), answers.map { it.isEnabled })
        host.until(what = "the votes") { answers[0].findViewById<TextView>(R.id.answerCount).let { it.isShown && it.text == "1" } }
        host.until(what = "the result") { host.find(game) { it is LottieAnimationViewEx && it.id == View.NO_ID } != null }
        host.until(what = "a coin won") { game.findViewById<TextView>(R.id.gameNotes).text == "6" }

        for (right in listOf("Moonwalk", "Vinyl", "Mixtape")) {
            host.untilText(right, 20_000)
            host.touch(answers.first { it.answer?.text == right })
        }
        host.untilText("1 winner", 30_000).untilText("$1000 prize").untilText("Winner")
        host.untilText("You won!", 20_000).click("Continue")
        host.until(20_000, "standby") { host.current.fragmentManager.findFragmentById(R.id.fragmentContainer) is StandbyFragment }
        bob.leave()
    }
}
