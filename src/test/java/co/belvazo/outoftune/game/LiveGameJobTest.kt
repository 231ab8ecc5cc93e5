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
            val b = answers.first { it.answer?.text == right }
            val at = IntArray(2).also { b.getLocationInWindow(it) }
            println("[dbg] before $right at ${at.toList()} ${b.width}x${b.height} shown=${b.isShown} en=${b.isEnabled} click=${b.isClickable} winfocus=${host.current.hasWindowFocus()} windows=${host.windows().size}")
            fun dump(v: View, d: Int) { val l = IntArray(2).also { v.getLocationInWindow(it) }; if (v.isShown && at[0] + b.width / 2 >= l[0] && at[0] + b.width/2 < l[0] + v.width && at[1] + b.height/2 >= l[1] && at[1] + b.height / 2 < l[1] + v.height) { println("[dbg]  ".padEnd(8 + d) + v.javaClass.simpleName + " " + (if (v.id > 0) v.resources.getResourceEntryName(v.id) else "") + " click=" + v.isClickable + " anim=" + v.animation); if (v is android.view.ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it), d + 1) } } }
            dump(host.current.window.decorView, 0)
            host.touch(b)
            println("[dbg] $right ${answers.map { it.isEnabled }} ${synchronized(server) { server.players.mapValues { (_, p) -> listOf(p.eliminated, p.lastQuestion, p.lastAnswer, p.correct) } }}")
        }
        runCatching { host.untilText("1 winner", 30_000) }.onFailure { println("[dbg] ${host.texts()} ${synchronized(server) { server.players.mapValues { (_, p) -> listOf(p.eliminated, p.lastQuestion, p.lastAnswer, p.correct) } }}") }
        host.untilText("$1000 prize").untilText("Winner")
        host.untilText("You won!", 20_000).click("Continue")
        host.until(20_000, "standby") { host.current.fragmentManager.findFragmentById(R.id.fragmentContainer) is StandbyFragment }
        bob.leave()
    }
}
