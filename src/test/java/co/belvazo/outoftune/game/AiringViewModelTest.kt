/*
 * Drives AiringViewModel with no network: each test starts a model, reaches its private gameWs
 * field by reflection, and pushes user-state and airing-state events and the dataLoaded flag
 * straight into that socket. It then checks the AiringViewState values the model emits, along with
 * its eliminated, correctQuestions and availableLifeLines fields. The Player helper records every
 * emitted state so a test can read the latest one or poll for one that comes later. CurrentProfile
 * is set to four coins before each test, and every model started is stopped after it.
 */
package co.belvazo.outoftune.game

import android.os.Looper
import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.server.AiringEvent
import co.belvazo.outoftune.server.AiringInfo
import co.belvazo.outoftune.server.AiringState
import co.belvazo.outoftune.server.AiringStates
import co.belvazo.outoftune.server.Answer
import co.belvazo.outoftune.server.GameWS
import co.belvazo.outoftune.server.LifeLineData
import co.belvazo.outoftune.server.LifeLines
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.server.UserState
import co.belvazo.outoftune.server.Winner
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The airing view model's rules, fed with what its game socket would hand it (no user is signed in
 * when it starts, so the socket never connects).
 */
@RunWith(RobolectricTestRunner::class)
class AiringViewModelTest {

    /**
     * Every model a test starts, whether through join or by hand, so stop() can end each one even
     * when an assertion fails partway through.
     */
    private val models = mutableListOf<AiringViewModel>()

    @Before
    fun coins() {
        // Four coins covers the extra life priced at 4 in airing, so the lost-game test sees it
        // offered; the lifeline test lowers this to 3 to see it refused.
        CurrentProfile.profile = UserProfile(4, 0, "", "Player", null, false, null)
    }

    @After
    fun stop() {
        // Each started model is stopped here so none goes on emitting into a later test.
        models.forEach { it.stop() }
    }

    @Test
    fun `a player who joins after question 1, or after question 1's time is up, has missed the game`() {
        // Question 3 is already past question 1, so the player has missed the game and counts as
        // eliminated.
        val late = join(user(), question(3))
        assertTrue(late.seen.any { it is AiringViewState.MissedGame })
        assertTrue(late.model.eliminated)

        // Question 1 whose end was five seconds ago is too late as well.
        val tooLate = join(user(), question(1, endsIn = -5_000))
        assertTrue(tooLate.seen.any { it is AiringViewState.MissedGame })
        assertTrue(tooLate.model.eliminated)

        // Question 1 with question's default ten seconds left is still playable and shows as
        // unanswered.
        val inTime = join(user(), question(1))
        assertFalse(inTime.seen.any { it is AiringViewState.MissedGame })
        assertFalse(inTime.model.eliminated)
        assertTrue((inTime.last as AiringViewState.ShowQuestion).state is QuestionState.Unanswered)
    }

    @Test
    fun `a first state that comes after the player's data has loaded is shown`() {
        // Built by hand rather than through join, so that dataLoaded turns true before any airing
        // state has been sent; this model's pts source always returns 0.
        val model = AiringViewModel(airing) { 0L }.also { models += it }
        model.start()
        // gameWs is private, so reflection reads it; the test then feeds events into it as if they
        // came from the server.
        val socket = AiringViewModel::class.java.getDeclaredField("gameWs").apply { isAccessible = true }.get(model) as GameWS
        val player = Player(model, socket)
        player.user(user())
        socket.dataLoaded.value = true
        // The first airing state arrives only after the data has loaded, and it must still be
        // shown as a question.
        player.send(question(1))
        assertTrue(player.last is AiringViewState.ShowQuestion)
    }

    @Test
    fun `a question that arrives after its end is not shown`() {
        // The player gave answer 0 to question 1, has one correct question, and joins in question
        // 1's hide-answer state.
        val player = join(user(lastQuestion = 1, lastAnswer = 0, correct = 1), question(1, state = AiringStates.HIDE_ANSWER))
        // Question 2 ended five seconds ago: the model hides everything but does not eliminate the
        // player.
        player.send(question(2, endsIn = -5_000))
        assertTrue(player.last is AiringViewState.HideAll)
        assertFalse(player.model.eliminated)

        // A later question that is still running shows normally again.
        player.send(question(3))
        assertTrue(player.last is AiringViewState.ShowQuestion)
    }

    @Test
    fun `a right answer keeps the player in, a wrong one eliminates and offers the extra life, a rejoin stays lost`() {
        val player = join(user(), question(1))
        // The server's user state records answer 2 for question 1, and the ANSWER state then names
        // 2 as correct.
        player.user(user(lastQuestion = 1, lastAnswer = 2))
        player.send(question(1, state = AiringStates.ANSWER, correctAnswer = 2))
        assertFalse((player.last as AiringViewState.ShowAnswer).eliminated)
        assertEquals(1, player.model.correctQuestions)

        player.send(question(2))
        // Answer 0 to question 2 against a correct answer of 3 puts the player out.
        player.user(user(lastQuestion = 2, lastAnswer = 0, correct = 1))
        player.send(question(2, state = AiringStates.ANSWER, correctAnswer = 3))
        assertTrue((player.last as AiringViewState.ShowAnswer).eliminated)
        // Once out, only the extra life stays available; fifty turns unavailable.
        assertEquals(LifeLineState.AVAILABLE, player.model.availableLifeLines.value[LifeLines.EXTRALIFE])
        assertEquals(LifeLineState.UNAVAILABLE, player.model.availableLifeLines.value[LifeLines.FIFTY])
        // LostGame is polled for with await rather than read from last.
        val lost = player.await { it is AiringViewState.LostGame } as AiringViewState.LostGame
        assertEquals(2, lost.question)
        assertTrue(lost.justLost)
        assertTrue(lost.hasExtraLife)
        // The cost is the 4 given for EXTRALIFE in airing's lifelines.
        assertEquals(4, lost.extraLifeCost)

        // A fresh model joining with eliminated set reports the same lost question, but with
        // justLost false.
        val rejoined = join(user(lastQuestion = 2, lastAnswer = 0, eliminated = true, correct = 1), question(3))
        val again = rejoined.seen.first { it is AiringViewState.LostGame } as AiringViewState.LostGame
        assertEquals(2, again.question)
        assertFalse(again.justLost)
    }

    @Test
    fun `a winner gets the won dialog once the winners are hidden, the others don't`() {
        // Both players answered all five questions; they differ only in the winner list each one
        // gets.
        val winner = join(user(lastQuestion = 5, lastAnswer = 0, correct = 5), question(5, state = AiringStates.HIDE_ANSWER))
        val other = join(user(lastQuestion = 5, lastAnswer = 0, correct = 5), question(5, state = AiringStates.HIDE_ANSWER))
        // Signing in as player1 and idling the main looper makes the winner entry with the id
        // player1 the signed-in user.
        FirebaseAuth.getInstance().signInWithCustomToken("player1")
        shadowOf(Looper.getMainLooper()).idle()

        winner.send(question(5, state = AiringStates.WINNERS, winners = listOf(Winner("Player", "", "player1"))))
        other.send(question(5, state = AiringStates.WINNERS, winners = listOf(Winner("Someone", "", "player2"))))
        assertTrue(winner.last is AiringViewState.ShowWinners)
        winner.send(question(5, state = AiringStates.HIDE_WINNERS))
        other.send(question(5, state = AiringStates.HIDE_WINNERS))
        assertTrue(winner.last is AiringViewState.HideAll)

        // The won dialog's prize reads $250.
        assertEquals("$250", (winner.await { it is AiringViewState.WonGame } as AiringViewState.WonGame).prize)
        // Gives the other model time for a WonGame to appear before asserting that none did.
        Thread.sleep(200)
        assertFalse(other.seen.any { it is AiringViewState.WonGame })
    }

    @Test
    fun `lifelines follow coins, the question shown, the one used and the last question they are for`() {
        val player = join(user(), question(1))
        // A lambda, so each call reads the current map.
        val lifelines = { player.model.availableLifeLines.value }
        assertEquals(LifeLineState.AVAILABLE, lifelines()[LifeLines.FIFTY])
        assertEquals(LifeLineState.AVAILABLE, lifelines()[LifeLines.SKIP])
        // Three coins covers fifty (2) and skip (3) but not the extra life (4). While the votes
        // show, the first two turn AVAILABLE_LATER.
        CurrentProfile.profile = UserProfile(3, 0, "", "Player", null, false, null)
        player.send(question(1, state = AiringStates.VOTES))
        assertEquals(LifeLineState.AVAILABLE_LATER, lifelines()[LifeLines.FIFTY])
        assertEquals(LifeLineState.AVAILABLE_LATER, lifelines()[LifeLines.SKIP])
        assertEquals(LifeLineState.NOT_ENOUGH_COINS, lifelines()[LifeLines.EXTRALIFE])

        // Skip used on question 2 is JUST_USED once question 2 shows, blocks fifty for that
        // question, and shows the question as already answered through it.
        player.user(user(lastQuestion = 1, lastAnswer = 2, correct = 1, used = mutableMapOf(LifeLines.SKIP to 2)))
        player.send(question(2))
        assertEquals(LifeLineState.JUST_USED, lifelines()[LifeLines.SKIP])
        assertEquals(LifeLineState.OTHER_LIFELINE_USED, lifelines()[LifeLines.FIFTY])
        val skipped = (player.last as AiringViewState.ShowQuestion).state as QuestionState.Answered
        assertEquals(LifeLines.SKIP, skipped.justUsedLifeline)

        // On question 3, skip stays spent and fifty is available again.
        player.send(question(3))
        assertEquals(LifeLineState.UNAVAILABLE, lifelines()[LifeLines.SKIP])
        assertEquals(LifeLineState.AVAILABLE, lifelines()[LifeLines.FIFTY])
        // Question 6 lies beyond the airing's five questions, and fifty is then UNAVAILABLE.
        player.send(question(6))
        assertEquals(LifeLineState.UNAVAILABLE, lifelines()[LifeLines.FIFTY])

        // Before the game starts, every lifeline is unavailable.
        val pregame = join(user(), question(0, state = AiringStates.PREGAME))
        assertTrue(pregame.last is AiringViewState.PreGame)
        assertEquals(setOf(LifeLineState.UNAVAILABLE), pregame.model.availableLifeLines.value.values.toSet())
    }

    @Test
    fun `a state stamped ahead of the video waits until the video gets there`() {
        // The test counts PTS at 90 per millisecond: 90 * 100 is 100 ms and 90 * 600 is 600 ms,
        // given as hex strings.
        val videoPts = 1_000_000L
        val player = join(user(lastQuestion = 1, lastAnswer = 0), question(1), pts = { videoPts })

        // Stamped 100 ms behind the video's position, the votes state shows at once.
        player.send(question(1, state = AiringStates.VOTES, pts = "0x" + (videoPts - 90 * 100).toString(16)))
        assertTrue(player.last is AiringViewState.ShowVotes)

        val sent = System.currentTimeMillis()
        // Stamped 600 ms ahead, the answer is held back: right after the send the votes still
        // show, and ShowAnswer comes no sooner than 600 ms later.
        player.send(question(1, state = AiringStates.ANSWER, correctAnswer = 0, pts = "0x" + (videoPts + 90 * 600).toString(16)))
        assertTrue(player.last is AiringViewState.ShowVotes)
        player.await { it is AiringViewState.ShowAnswer }
        assertTrue(System.currentTimeMillis() - sent >= 600)
    }

    /**
     * Five questions, a prize of 250, and lifelines that cost 2, 3 and 4 coins, the first field of
     * each LifeLineData.
     */
    private val airing = AiringInfo(gid = "g1", airid = "a1", title = null, isRunning = true, startTime = 0,
            videoStreams = emptyList(), questions = 5, state = AiringStates.QUESTION.ordinal, prize = 250,
            performer = null, theme = null, guest = null, prizeSurprise = false, backgroundUrl = null,
            backgroundStillUrl = null, backgroundType = null, badgeUrl = null, specialGuest = null,
            specialGuestImageUrl = null, lifelines = mapOf(
                LifeLines.FIFTY to LifeLineData(2, 5),
                LifeLines.SKIP to LifeLineData(3, 5),
                LifeLines.EXTRALIFE to LifeLineData(4, 5)))

    /**
     * The defaults describe a player who has answered nothing, is not eliminated and has used no
     * lifeline.
     */
    private fun user(lastQuestion: Int = 0, lastAnswer: Int? = null, eliminated: Boolean = false, correct: Int = 0,
                     used: MutableMap<LifeLines, Int> = mutableMapOf()) =
            UserState(lastQuestion, lastAnswer, used, null, eliminated, correct)

    /**
     * Each question ends endsIn milliseconds from now: ten seconds by default, negative for one
     * already over. It has four answers with 10 votes each.
     */
    private fun question(number: Int, state: AiringStates = AiringStates.QUESTION, endsIn: Long = 10_000,
                         correctAnswer: Int? = null, winners: List<Winner>? = null, pts: String? = null) =
            AiringState(state.ordinal, number, "q$number", System.currentTimeMillis() + endsIn,
                    (0..3).map { Answer("answer $it", 10) }, correctAnswer, "$250", winners,
                    System.currentTimeMillis() + 60_000, pts)

    /** A model that has loaded the player's state and the airing's first state. */
    private fun join(user: UserState, first: AiringState, pts: () -> Long? = { 0L }): Player {
        // pts supplies the video's current position to the model.
        val model = AiringViewModel(airing, pts)
        models += model
        model.start()
        val socket = AiringViewModel::class.java.getDeclaredField("gameWs").apply { isAccessible = true }.get(model) as GameWS
        return Player(model, socket).apply {
            user(user)
            send(first)
            // The user state and the first airing state are given before dataLoaded turns true, so
            // the model judges the first state against the user state it already has.
            socket.dataLoaded.value = true
        }
    }

    private class Player(val model: AiringViewModel, val socket: GameWS) {
        /**
         * Copy-on-write, because await reads the list while states may be added on another thread.
         */
        val seen = CopyOnWriteArrayList<AiringViewState>()
        /**
         * seen.last() throws on an empty list, so read last only after some state has been
         * emitted.
         */
        val last get() = seen.last()

        init {
            // Every state the model emits from now on is recorded.
            model.state.asObservable().subscribe { seen += it }
        }

        fun user(state: UserState) {
            // Setting the socket's airingEvent value is how the model receives each event.
            socket.airingEvent.value = AiringEvent.UserStateEvent(state)
        }

        fun send(state: AiringState) {
            socket.airingEvent.value = AiringEvent.AiringStateEvent(state)
        }

        /**
         * Polls every 20 ms, for up to five seconds, for the first recorded state that match
         * accepts; a timeout fails and lists every state seen.
         */
        fun await(match: (AiringViewState) -> Boolean): AiringViewState {
            val end = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < end) {
                seen.firstOrNull(match)?.let { return it }
                Thread.sleep(20)
            }
            throw AssertionError("no such state in $seen")
        }
    }
}
