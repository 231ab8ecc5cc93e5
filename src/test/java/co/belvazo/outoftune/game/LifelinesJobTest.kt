package co.belvazo.outoftune.game

import android.view.View
import android.widget.TextView
import co.belvazo.outoftune.AppHost
import co.belvazo.outoftune.R
import co.belvazo.outoftune.banner
import co.belvazo.outoftune.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class LifelinesJobTest {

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
    fun skipFiftyFiftyAndExtraLifeEachHelpForTheirCoinsAndAUsedOneIsRefused() {
        val server = airingServer(port).also { server = it }
        val host = openInPregame(server, "helped", coins = 9)
        val game = host.game()
        val model = (host.current as GameActivity).airingViewModel!!
        val coins = game.findViewById<TextView>(R.id.gameNotes)
        val fifty = game.findViewById<View>(R.id.lifelineFiftyFifty)
        val skip = game.findViewById<View>(R.id.lifelineSkip)

        // Question 1: skip costs 3 and counts the question as passed.
        host.untilText("Synthesizer", 30_000)
        assertEquals(listOf("available", "available"), listOf(host.look(skip), host.look(fifty)))
        host.touch(skip).until(what = "skip paid") { coins.text == "6" }
        host.until(what = "50/50 later, between questions") { host.look(fifty) == "later" }
        host.until(what = "question 1 passed") { model.correctQuestions == 1 && !model.eliminated }

        // Question 2: skip is used, and the server refuses it again; 50/50 costs 2 and greys out two
        // wrong answers; the other wrong one puts the player out, and the extra life (4) brings them back.
        host.untilText("Moonwalk", 30_000)
        assertEquals("unavailable", host.look(skip))
        host.touch(skip).until(what = "the refusal") { banner() == "This lifeline was already used" }
        host.touch(fifty).until(what = "two answers greyed out") { game.answers().count { it.greyed() } == 2 }
        host.until(what = "50/50 paid") { coins.text == "4" }
        val left = game.answers().filter { !it.greyed() }.map { it.answer!!.text }
        assertEquals(true, "Moonwalk" in left)
        host.touch(game.answers().first { it.answer!!.text == left.first { text -> text != "Moonwalk" } })
        host.untilText("Use an extra life to get back in the game?", 20_000).tap(R.id.dialogButtonUse)
        host.until(what = "extra life paid") { coins.text == "0" }
        assertFalse(model.eliminated)
        assertFalse(synchronized(server) { server.players.getValue("helped").eliminated })
    }

    @Test
    fun withTooFewCoinsSkipIsRefusedAndALostPlayerIsOfferedInvitesInsteadOfAnExtraLife() {
        val server = airingServer(port).also { server = it }
        val host = openInPregame(server, "poor", coins = 2)
        val game = host.game()
        val skip = game.findViewById<View>(R.id.lifelineSkip)

        host.untilText("Synthesizer", 30_000)
        assertEquals("not enough coins", host.look(skip))
        host.touch(skip).until(what = "the refusal") { banner() == "Not enough coins" }
        host.touch(game.answers().first { it.answer?.text == "Banjo" })
        host.untilText("You don't have enough notes for an extra life. Invite friends to earn more.", 20_000)
    }

    /** Whether an answer shows greyed out. */
    private fun GameButton.greyed() = findViewById<TextView>(R.id.questionText).currentTextColor == context.getColor(R.color.gray_e5)

    /** What a lifeline button shows, by its cost's colour and its opacity. */
    private fun AppHost.look(lifeline: View): String {
        val color = lifeline.findViewById<TextView>(R.id.lifelineCost).currentTextColor
        return when {
            lifeline.alpha < 1f -> "later"
            color == app.getColor(R.color.lifeline_available) -> "available"
            color == app.getColor(R.color.lifeline_not_enough) -> "not enough coins"
            else -> "unavailable"
        }
    }
}
