package co.belvazo.outoftune.game

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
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
        // The offer comes once the answer hides, and the next question follows the tap closely: the screen's clock,
        // which lags on a busy device, stands still from the hide to the tap but for a frame for each change, and the
        // question comes 450 ms after the tap on it.
        host.until(what = "the answer") { model.state.value is AiringViewState.ShowAnswer }
        host.until(what = "the answer hidden") { model.state.value is AiringViewState.HideAll }
        host.still("the offer") { model.state.value is AiringViewState.LostGame }
        host.windows().reversed().firstNotNullOf { host.find(it) { v -> v.id == R.id.dialogButtonUse && v.isShown } }.performClick()
        host.still("the extra life") { !model.eliminated && model.state.value is AiringViewState.HideAll }
        assertEquals("0", coins.text)
        assertFalse(synchronized(server) { server.players.getValue("helped").eliminated })
        host.frames(450).still("question 3") { model.state.value is AiringViewState.ShowQuestion }

        // Question 3 shows with its answers once the player has read it, and the right one keeps them in.
        host.frames(300).untilText("Vinyl", 2000).touch(game.answers().first { it.answer!!.text == "Vinyl" })
        host.until(what = "question 3 passed") { model.correctQuestions == 3 && !model.eliminated }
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

    /** Waits until condition holds, the main looper's clock standing still, then runs a frame and what the change posted. */
    private fun AppHost.still(what: String, condition: () -> Boolean): AppHost {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(AppHost.STEP_MS)
        }
        return frames(1)
    }

    /** Runs ms of the main looper's clock at once, a frame at a time (at least one). */
    private fun AppHost.frames(ms: Long): AppHost {
        val frame = ShadowChoreographer.getFrameDelay()
        repeat(maxOf(1, (ms / frame.toMillis()).toInt())) { shadowOf(Looper.getMainLooper()).idleFor(frame) }
        return this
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
