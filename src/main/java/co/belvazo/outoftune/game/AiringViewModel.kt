/*
 * Runs one live quiz airing for the player. It opens a chat socket and a game socket, turns the
 * game socket's airing states into one observable AiringViewState, and tracks the player's
 * answers, lifelines and elimination. A state that carries a video timestamp is held on a timer
 * until the local video reaches it. Until stateInitialized is set, states go through
 * updateInitialState, and through updateState after that. updateState picks a show method by the
 * state's ordinal; each show method reads the shared airingState, userState and currentQuestion,
 * and availableLifeLines is recomputed with it. The answer and lifeline calls send requests over
 * the game socket and patch userState from the replies, so start must run first; stop closes both
 * sockets.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.BuildConfig
import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.server.AiringEvent
import co.belvazo.outoftune.server.AiringInfo
import co.belvazo.outoftune.server.AiringState
import co.belvazo.outoftune.server.AiringStates
import co.belvazo.outoftune.server.ChatEvent
import co.belvazo.outoftune.server.ChatWS
import co.belvazo.outoftune.server.Comment
import co.belvazo.outoftune.server.FtwWS
import co.belvazo.outoftune.server.GameWS
import co.belvazo.outoftune.server.LifeLines
import co.belvazo.outoftune.server.UserState
import co.belvazo.outoftune.util.EventReport
import co.belvazo.outoftune.util.TimeUtils
import co.belvazo.outoftune.util.Variable

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getError
import com.google.firebase.auth.FirebaseAuth

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.timerTask
import kotlin.math.max

import mu.KotlinLogging

/**
 * getPtsCb gives the playing video's current position in 90 kHz ticks, or null when none is known;
 * getAiringStatePts compares it with each state's own timestamp to find how long to hold that
 * state back.
 */
class AiringViewModel(val airingInfo: AiringInfo, private val getPtsCb: () -> Long?) {
    private val logger = KotlinLogging.logger("oot." + AiringViewModel::class.java.simpleName)

    var gid: String = airingInfo.gid
    var airid: String = airingInfo.airid
    /**
     * Question number from the last question-phase state; it keeps its value through winners, end
     * and pregame states, and answers and lifeline use are keyed on it.
     */
    var currentQuestion: Int = 0
    var userCount = Variable.createDefault(0)

    /**
     * Chat socket events are split by kind into these two variables, and a comment posted here is
     * also pushed into chatEventAppend locally.
     */
    var chatEventInit: Variable<ChatEvent.Initialize?> = Variable.createDefault(null)
    var chatEventAppend: Variable<ChatEvent.Append?> = Variable.createDefault(null)

    // state
    var airingEvent = Variable.createDefault<AiringEvent?>(null)
    var state: Variable<AiringViewState> = Variable.createDefault(AiringViewState.Unknown())
    /**
     * Holds an entry only for lifelines this game defines; fiftyFifty, skip and extraLife check
     * only that an entry exists, whatever its state.
     */
    var availableLifeLines = Variable.createDefault<Map<LifeLines, LifeLineState>>(emptyMap())
    /**
     * Filled once in init and read when LostGame offers an extra life.
     */
    var lifeLineCost = mutableMapOf<LifeLines, Int>()

    val eliminated: Boolean
        get() = userState.eliminated
    val correctQuestions: Int
        get() = userState.correctQuestions ?: 0
    /**
     * showAnswer compares this with currentQuestion so that losing on the final question sets no
     * LostGame state.
     */
    val totalQuestions: Int
        get() = airingInfo.questions

    // Private objects
    private var chatWs: ChatWS? = null
    private var gameWs: GameWS? = null
    /**
     * Empty player state until a UserStateEvent arrives; a PREGAME state resets it to this same
     * value.
     */
    private var userState: UserState = UserState(0, null, mutableMapOf(), emptyList(), false, 0)
    private var airingState: AiringState? = null
    /**
     * True until updateInitialState first finishes; only that first pass may emit MissedGame or
     * LostGame on joining.
     */
    private var firstRun = true
    private var questionShownAt: Date? = null
    private var disposeBag = CompositeDisposable()
    private var playerPrize: String = ""
    /**
     * Set by showWinners and read and cleared by hideWinners.
     */
    private var iWon = false
    /**
     * Milliseconds added to a question's end time; every timestamped state resets it to
     * GameActivity.VIDEO_LATENCY, and after initialization it is replaced by the measured delay.
     */
    private var videoLatency = 0L
    private val gameLifeLineInfo = airingInfo.lifelines ?: emptyMap()


    init {
        // A lifeline the game does not define gets cost 0.
        lifeLineCost[LifeLines.FIFTY] = airingInfo.lifelines?.get(LifeLines.FIFTY)?.cost ?: 0
        lifeLineCost[LifeLines.SKIP] = airingInfo.lifelines?.get(LifeLines.SKIP)?.cost ?: 0
        lifeLineCost[LifeLines.EXTRALIFE] = airingInfo.lifelines?.get(LifeLines.EXTRALIFE)?.cost ?: 0
    }

    fun start() {
        logger.info("Starting AiringViewModel for airing $airid")
        chatWs = ChatWS(OutOfTuneApplication.httpClient, gid, airid)
        // Each subscription goes into disposeBag so stop can drop them all at once.
        chatWs!!.chatEvent.asObservable().subscribe {
            when (it) {
                is ChatEvent.Initialize -> chatEventInit.value = it
                is ChatEvent.Append -> chatEventAppend.value = it
                null -> {}
            }
        }.addTo(disposeBag)

        gameWs = GameWS(OutOfTuneApplication.httpClient, gid, airid)
        gameWs!!.airingEvent.asObservable().subscribe {
            // airingEvent is set for every event, before the type-specific handling below.
            airingEvent.value = it
            when (it) {
                is AiringEvent.AiringStateEvent -> {
                    // Apply the state right away unless it must wait for the video to catch up
                    val delay = getAiringStatePts(it.state)
                    // delay is 0 when the video is already at or past the state's timestamp; the
                    // dev flavor always applies the state at once. Example: a state at 900000
                    // ticks with the video at 450000 gives a delay of 5000 ms.
                    if (delay == 0L || BuildConfig.FLAVOR == "dev") {
                        airingState = it.state
                        // Before initialization, the state is applied here only if game data has
                        // loaded; otherwise it is just stored, and the dataLoaded subscriber
                        // applies it.
                        if (stateInitialized.value) {
                            updateState()
                        } else if (gameWs?.dataLoaded?.value == true) {
                            updateInitialState()
                        }
                        return@subscribe
                    }
                    // Each held-back event gets its own non-daemon Timer thread, and on this path
                    // the initial pass does not wait for dataLoaded.
                    Timer("LateEvent", false).schedule(timerTask {
                        airingState = it.state
                        if (stateInitialized.value) {
                            updateState()
                        } else {
                            updateInitialState()
                        }
                    }, delay)
                }
                is AiringEvent.UserCountEvent -> {
                    userCount.value = it.count
                }
                is AiringEvent.UserStateEvent -> {
                    // Replaced whole; it shows on screen only when the next airing state is
                    // rendered.
                    userState = it.state
                }
                null -> {}
            }
        }.addTo(disposeBag)

        // When data finishes loading after a state has arrived, the initial pass runs here. Losing
        // the data clears stateInitialized so the next load redoes that pass, but firstRun is
        // already false by then.
        gameWs!!.dataLoaded.asObservable().subscribe {
            if (it && !stateInitialized.value && airingState != null) {
                updateInitialState()
            } else if (!it && stateInitialized.value) {
                stateInitialized.value = false
            }
        }.addTo(disposeBag)

        gameWs!!.sessionConflict.asObservable().subscribe {
            // Assigned only on the first conflict signal, so repeated signals do not reassign the
            // state.
            if (it && state.value !is AiringViewState.SessionConflict) {
                logger.info("Session conflict airing view state")
                state.value = AiringViewState.SessionConflict()
            }
        }.addTo(disposeBag)
    }

    fun stop() {
        logger.info("Stopping AiringViewModel for airing $airid")
        chatWs?.disconnect()
        chatWs = null
        gameWs?.disconnect()
        gameWs = null
        // A fresh CompositeDisposable lets start be called again, since RxJava disposes at once
        // anything added to a disposed one.
        disposeBag.dispose()
        disposeBag = CompositeDisposable()
    }

    /**
     * Set by updateInitialState; until then, incoming airing states go through the initial pass,
     * which decides whether the player missed the game.
     */
    var stateInitialized = Variable.createDefault(false)

    fun postComment(text: String) {
        val user = FirebaseAuth.getInstance()
        // Needs both a signed-in uid and a loaded profile; otherwise nothing is sent.
        if (user.uid == null || CurrentProfile.profile == null) {
            logger.error("Cannot post comment, somethings not right.")
            return
        }
        val name = CurrentProfile.profile?.name ?: ""
        val comment = Comment(text.trim(), user.uid ?: "", name, TimeUtils.now(), null)
        chatWs?.postComment(name, comment.text, {
            if (it is Ok) {
                EventReport.instance?.comment(airid, gid)
            }
        })
        // The comment is appended locally at once, without waiting for the server; the event
        // report goes out only on success.
        chatEventAppend.value = ChatEvent.Append(listOf(comment))
    }

    fun answer(aid: Int, interval: Long, callback: (result: Result<Unit, FtwWS.JsonRpcError?>) -> Unit) {
        // currentQuestion is captured now, so the reply records the question this answer was for
        // even if a newer state has moved on.
        val currentQuestion = this.currentQuestion
        // With no current question id, the method returns without calling callback.
        val qid = airingState?.qid ?: return
        gameWs?.answer(qid, aid, interval) {
            if (it is Err) {
                callback(it)
                return@answer
            }

            // Recording the answer locally is what makes showQuestion, showVotes and showAnswer
            // treat this question as answered.
            userState.lastQuestion = currentQuestion
            userState.lastAnswer = aid
            callback(Ok(Unit))
        }
    }

    fun fiftyFifty(callback: (result: Result<Unit, FtwWS.JsonRpcError?>) -> Unit) {
        val qid = airingState?.qid
        if (availableLifeLines.value[LifeLines.FIFTY] != null && qid != null) {
            val currentQuestion = this.currentQuestion
            gameWs?.fiftyFifty(qid) {
                val resp = it.get()
                if (resp == null) {
                    callback(Err(it.getError()))
                    return@fiftyFifty
                }

                EventReport.instance?.fiftyFiftyUsed(airid, gid, airingState?.question!!)
                CurrentProfile.setCoins(resp.coinsBalance)
                // Storing the question number against the lifeline is what updateAvailableLifeline
                // and the show methods match on; resp.disabled becomes the per-option disabled
                // flags for this question.
                userState.lifelinesUsed!![LifeLines.FIFTY] = currentQuestion
                userState.currentDisabled = resp.disabled
                // Redrawn at once so the question shows the removed options and the JUST_USED
                // state.
                updateState()
                callback(Ok(Unit))
            }
        } else {
            logger.error {
                "Fifty/fifty not available at this time"
            }
            callback(Err(null))
        }
    }

    fun skip(callback: (result: Result<Unit, FtwWS.JsonRpcError?>) -> Unit) {
        val qid = airingState?.qid
        if (availableLifeLines.value[LifeLines.SKIP] != null && qid != null) {
            val currentQuestion = this.currentQuestion
            gameWs?.skip(qid) {
                val resp = it.get()
                if (resp == null) {
                    callback(Err(it.getError()))
                    return@skip
                }

                EventReport.instance?.skipUsed(airid, gid, airingState?.question!!)
                // Unlike fifty/fifty, the reply itself is the new coin balance.
                CurrentProfile.setCoins(resp)
                userState.lifelinesUsed!![LifeLines.SKIP] = currentQuestion
                updateState()
                callback(Ok(Unit))
            }
        } else {
            logger.error {
                "Skip not available at this time"
            }
            callback(Err(null))
        }
    }

    fun extraLife(callback: (result: Result<Unit, FtwWS.JsonRpcError?>) -> Unit) {
        // Needs no question id, so it works while no question is showing, such as after
        // elimination.
        if (!(availableLifeLines.value[LifeLines.EXTRALIFE] != null)) {
            logger.error {
                "Extra life not available at this time"
            }
            callback(Err(null))
            return
        }
        val currentQuestion = this.currentQuestion
        gameWs?.extraLife {
            val resp = it.get()
            if (resp == null) {
                callback(Err(it.getError()))
                return@extraLife
            }

            EventReport.instance?.extraLifeUsed(airid, gid, airingState?.question!!)
            CurrentProfile.setCoins(resp)
            userState.lifelinesUsed!![LifeLines.EXTRALIFE] = currentQuestion
            // Revives the player and counts the lost question as correct.
            userState.eliminated = false
            userState = userState.copy(correctQuestions = (userState.correctQuestions ?: 0) + 1)

            // ExtraLifeActivate is set before updateState replaces state.value with the view for
            // the current airing phase.
            state.value = AiringViewState.ExtraLifeActivate()
            updateState()
            callback(Ok(Unit))
        }
    }

    fun wonCoin() {
        CurrentProfile.addCoins(1)
    }

    fun hideQuestion() {
        // Clears the fifty/fifty disabled options so they do not carry over to the next question.
        userState.currentDisabled = null
        // A synthetic HIDE_QUESTION state built with currentQuestion clears the view but keeps the
        // question number; its other fields are null.
        airingState = AiringState(AiringStates.HIDE_QUESTION.ordinal, currentQuestion, null, null, null, null, null, null, null, null)
        updateState()
    }

    fun isAiring(): Boolean =
        airingState != null && airingState?.state != AiringStates.END.ordinal && airingState?.state != AiringStates.SCHEDULED.ordinal

    /**
     * Same as isAiring, but the pregame phase does not count as running.
     */
    fun isGameRunning(): Boolean =
        airingState != null && airingState?.state != AiringStates.END.ordinal && airingState?.state != AiringStates.SCHEDULED.ordinal && airingState?.state != AiringStates.PREGAME.ordinal

    private fun updateInitialState() {
        if (airingState == null) {
            return
        }
        updateQuestion()
        // Missed or lost is decided in every state except SCHEDULED and END, PREGAME included.
        if (airingState?.state != AiringStates.SCHEDULED.ordinal && airingState?.state != AiringStates.END.ordinal) {
            if (userState.eliminated) {
                // An eliminated player who answered something lost; one who never answered missed
                // the game.
                if (userState.lastQuestion > 0) {
                    if (firstRun) {
                        state.value = AiringViewState.LostGame(userState.lastQuestion, false, false, 0)
                    }
                } else {
                    if (firstRun) {
                        state.value = AiringViewState.MissedGame()
                    }
                }
            } else {
                var didMiss = false
                // Joining at question 2 or later with no answer counts as missed; for example
                // currentQuestion 3 with lastQuestion 0.
                if (currentQuestion > 1 && userState.lastQuestion == 0) {
                    didMiss = true
                } else if (currentQuestion == 1 && userState.lastQuestion == 0
                    && !(airingState?.state == AiringStates.EMPTY.ordinal
                        || airingState?.state == AiringStates.QUESTION.ordinal
                        || airingState?.state == AiringStates.SCHEDULED.ordinal
                        || airingState?.state == AiringStates.PREGAME.ordinal)
                ) {
                    // At question 1 in VOTES, ANSWER or a hide state, the answering window is
                    // already over.
                    didMiss = true
                } else if (currentQuestion == 1 && userState.lastQuestion == 0) {
                    if (airingState?.state == AiringStates.QUESTION.ordinal) {
                        // During question 1's QUESTION phase, the game counts as missed only if no
                        // time is left once videoLatency is added to the end time.
                        val duration = (airingState?.endTime ?: 0L) - TimeUtils.now() + videoLatency
                        if (max(duration, 0L) == 0L) {
                            if (firstRun) {
                                state.value = AiringViewState.MissedGame()
                            }
                            userState.eliminated = true
                        }
                    }
                }
                if (didMiss) {
                    if (firstRun) {
                        state.value = AiringViewState.MissedGame()
                    }
                    userState.eliminated = true
                }
            }
        }

        // The missed or lost state is given again after the current one, so the game screen, made
        // once the first state arrives, still has it to show.
        val entry = state.value.takeIf { firstRun }
        // Cleared before updateState, so later passes never restore an entry state.
        firstRun = false
        stateInitialized.value = true
        updateState()
        if (entry is AiringViewState.MissedGame || entry is AiringViewState.LostGame) state.value = entry
    }

    /**
     * Re-derives the whole view from airingState and userState, so it can be called again after
     * any local change to either.
     */
    private fun updateState() {
        if (airingState == null) {
            return
        }
        updateQuestion()
        when (airingState?.state) {
            AiringStates.QUESTION.ordinal -> {
                // For QUESTION the lifelines are computed first, because showQuestion copies
                // availableLifeLines into its QuestionState; the other states render first and
                // refresh the lifelines after.
                updateAvailableLifeline(showingQuestion = true)
                showQuestion()
            }
            AiringStates.VOTES.ordinal -> {
                showVotes()
                updateAvailableLifeline()
            }
            AiringStates.ANSWER.ordinal -> {
                showAnswer()
                updateAvailableLifeline()
            }

            AiringStates.HIDE_QUESTION.ordinal,
            AiringStates.HIDE_ANSWER.ordinal -> {
                state.value = AiringViewState.HideAll()
                updateAvailableLifeline()
            }

            AiringStates.HIDE_WINNERS.ordinal -> {
                hideWinners()
                updateAvailableLifeline()
            }

            AiringStates.EMPTY.ordinal -> {
                state.value = AiringViewState.HideAll()
                updateAvailableLifeline()
            }

            AiringStates.END.ordinal -> {
                state.value = AiringViewState.AiringEnded()
                updateAvailableLifeline()
            }

            AiringStates.WINNERS.ordinal -> {
                showWinners()
                updateAvailableLifeline()
            }

            AiringStates.SCHEDULED.ordinal -> {
                state.value = AiringViewState.Scheduled()
                updateAvailableLifeline()
            }

            AiringStates.PREGAME.ordinal -> {
                // A missing pregame end time gives Date(0).
                val time = airingState?.pregameEndtime ?: 0
                val pregameEndtime = Date(time)
                state.value = AiringViewState.PreGame(pregameEndtime)
                // The player state is reset for the new game; since state is already PreGame,
                // every defined lifeline comes out UNAVAILABLE.
                userState = UserState(0, null, mutableMapOf(), emptyList(), false, 0)
                updateAvailableLifeline()
            }
        }
    }

    private fun showWinners() {
        if (airingState == null) {
            return
        }

        val user = FirebaseAuth.getInstance()

        val amount = airingState?.amount ?: ""
        // Kept for the WonGame state that hideWinners shows later.
        playerPrize = amount
        val winners = airingState?.winners ?: emptyList()

        iWon = false
        // The player won if any winner's uid matches the signed-in user's uid.
        for (winner in winners) {
            if (winner.uid == user.uid) {
                iWon = true
                break
            }
        }

        state.value = AiringViewState.ShowWinners(airingState!!)
    }

    private fun hideWinners() {
        if (iWon) {
            // WonGame follows HideAll after 2 seconds on a separate timer thread; iWon is cleared
            // so a repeated HIDE_WINNERS does not fire it again.
            Timer("IWon", false).schedule(object : TimerTask() {
                override fun run() {
                    EventReport.instance?.win(airid, gid, playerPrize)
                    state.value = AiringViewState.WonGame(playerPrize)
                }
            }, 2000)
            iWon = false
        }
        state.value = AiringViewState.HideAll()
    }

    private fun updateQuestion() {
        (airingState?.let {
            val question = it.question
            when (it.state) {
                AiringStates.QUESTION.ordinal,
                AiringStates.VOTES.ordinal,
                AiringStates.ANSWER.ordinal,
                AiringStates.HIDE_QUESTION.ordinal,
                AiringStates.HIDE_ANSWER.ordinal,
                AiringStates.EMPTY.ordinal -> question
                else -> null
            }
        })?.let {
            currentQuestion = it
        }
    }

    private fun getAiringStatePts(airingState: AiringState): Long {
        var pts = 0L
        airingState.pts?.let {
            // Only a string with a 0x prefix is read, as hex. Any other or missing value leaves
            // pts at 0, which is at or below any non-negative current position and so gives no
            // delay.
            if (it.startsWith("0x", true)) {
                // The parsed value is reduced modulo (1 shl 33) - 1 before it is compared with the
                // current position.
                pts = (it.substring(2).toLong(16) % ((1L shl 33) - 1L))
            }
        }
        val currentPts = getPtsCb()
        logger.info { "PTS: Requested: $pts Current: $currentPts" }

        // Reset on every call; the measured delay replaces it below only after initialization.
        videoLatency = GameActivity.VIDEO_LATENCY

        // With no video position known yet, the fixed latency is used as the delay.
        if (currentPts == null) {
            return GameActivity.VIDEO_LATENCY
        }
        if (pts <= currentPts) {
            return 0
        }
        if (pts == 0L || currentPts <= 0) {
            return GameActivity.VIDEO_LATENCY
        }
        // 90 kHz clock ticks to milliseconds
        val delay = (pts - currentPts) / 90

        logger.info("PTS: Delay: $delay")

        // A delay over 10000 ms falls back to the fixed latency; for example, pts 1000000 with
        // current 80000 gives 10222 ms, so VIDEO_LATENCY is returned.
        if (delay > 10000) {
            logger.error { "PTS: Delay too long" }
            return GameActivity.VIDEO_LATENCY
        }

        // Only after initialization does the measured delay become videoLatency, which
        // showQuestion and updateInitialState add to question end times.
        if (stateInitialized.value) {
            videoLatency = delay
        }
        return delay
    }

    private fun updateAvailableLifeline(showingQuestion: Boolean = false) {
        val coins = CurrentProfile.profile?.coins ?: 0
        val ll = mutableMapOf<LifeLines, LifeLineState>()
        // The map is rebuilt from scratch on each call, and a lifeline the game does not define
        // gets no entry at all.
        LifeLines.values().forEach { name ->

            // Hide life lines while showing pre-game (the first question is worked out while it still shows)
            if (state.value is AiringViewState.PreGame && !showingQuestion) {
                ll[name] = LifeLineState.UNAVAILABLE
                return@forEach
            }

            gameLifeLineInfo[name]?.let {
                // Checks run in order. A lifeline used on this question while it shows is
                // JUST_USED. Because SKIP and FIFTY exclude each other on one question, the other
                // of the two is OTHER_LIFELINE_USED. A lifeline used on an earlier question is
                // UNAVAILABLE.
                if (userState.lifelinesUsed?.get(name) == currentQuestion && showingQuestion) {
                    ll[name] = LifeLineState.JUST_USED
                } else if (
                    userState.lifelinesUsed?.get(LifeLines.SKIP) == currentQuestion &&
                    name == LifeLines.FIFTY &&
                    showingQuestion
                ) {
                    ll[name] = LifeLineState.OTHER_LIFELINE_USED
                } else if (
                    userState.lifelinesUsed?.get(LifeLines.FIFTY) == currentQuestion &&
                    name == LifeLines.SKIP &&
                    showingQuestion
                ) {
                    ll[name] = LifeLineState.OTHER_LIFELINE_USED
                } else if (userState.lifelinesUsed?.get(name) != null) {
                    ll[name] = LifeLineState.UNAVAILABLE
                } else if (currentQuestion <= it.last && (!eliminated || name == LifeLines.EXTRALIFE)) {
                    // Coins come from the profile, and count as 0 when no profile is loaded.
                    if (coins < it.cost) {
                        ll[name] = LifeLineState.NOT_ENOUGH_COINS
                    } else {
                        // Outside a question, an affordable lifeline is AVAILABLE_LATER, except
                        // extra life for an eliminated player, which can be used now.
                        if (!showingQuestion) {
                            if (eliminated && name == LifeLines.EXTRALIFE) {
                                ll[name] = LifeLineState.AVAILABLE
                            } else {
                                ll[name] = LifeLineState.AVAILABLE_LATER
                            }
                        } else {
                            ll[name] = LifeLineState.AVAILABLE
                        }
                    }
                } else {
                    ll[name] = LifeLineState.UNAVAILABLE
                }
            }
        }
        availableLifeLines.value = ll
    }

    private fun showQuestion() {

        val endTime = airingState?.endTime
        if (endTime == null) {
            logger.error("Ask to show question with no end time. Ugh.")
            return
        }

        // Time left in ms, pushed back by videoLatency and clamped at 0; for example, an end time
        // 8000 ms away with 2000 ms of latency gives 10000.
        val duration = max(endTime - TimeUtils.now() + videoLatency, 0L)

        logger.info("Will hide Question in duration=$duration videoLatency=$videoLatency")

        // A question whose time ran out before it arrived is hidden, and lifelines are computed as
        // if no question were showing.
        if (duration == 0L) {
            logger.error("Question arrived too late!")
            state.value = AiringViewState.HideAll()
            updateAvailableLifeline(showingQuestion = false)
            return
        }

        // Get the Life Line used
        var lifeLine: LifeLines? = null

        // Only one lifeline is matched; if several were recorded for this question, the first key
        // in the map's iteration order wins.
        userState.lifelinesUsed?.let {
            val filteredList = it.filterValues { it == currentQuestion }
            lifeLine = filteredList.keys.firstOrNull()
        }

        // A question counts as answered when the last answer was for it, or when SKIP was used on
        // it; a skipped question reports answer 0 if no answer was recorded.
        val questionState = if ((userState.lastAnswer != null && userState.lastQuestion == currentQuestion) || lifeLine == LifeLines.SKIP) {
            val answer = userState.lastAnswer ?: 0

            // With no disabled flags from fifty/fifty, all four options start enabled.
            QuestionState.Answered(answer, lifeLine, userState.currentDisabled ?: listOf(false, false, false, false), duration, availableLifeLines.value)
        } else {
            // questionShownAt is set only when the question is shown unanswered.
            questionShownAt = Date()
            QuestionState.Unanswered(userState.currentDisabled ?: listOf(false, false, false, false), duration, availableLifeLines.value, lifeLine != null)
        }

        state.value = AiringViewState.ShowQuestion(airingState!!, questionState)
    }

    private fun showVotes() {
        if (airingState == null) {
            return
        }

        val disabledItems = mutableListOf<Int>()

        var lifeLine: LifeLines? = null
        userState.lifelinesUsed?.let {
            val filteredList = it.filterValues { it == currentQuestion }
            lifeLine = filteredList.keys.firstOrNull()
        }

        // SKIP disables all four options; otherwise only the player's own answer to this question
        // is listed.
        if (lifeLine == LifeLines.SKIP) {
            disabledItems.add(0)
            disabledItems.add(1)
            disabledItems.add(2)
            disabledItems.add(3)
        } else {
            if (userState.lastQuestion == currentQuestion) {
                if (userState.lastAnswer != null) {
                    userState.lastAnswer?.let { disabledItems.add(it) }
                }
            }
        }

        state.value = AiringViewState.ShowVotes(airingState!!, disabledItems, eliminated)
    }

    private fun showAnswer() {
        if (airingState == null) {
            return
        }

        val disabledItems = mutableListOf<Int>()

        var lifeLine: LifeLines? = null
        userState.lifelinesUsed?.let {
            val filteredList = it.filterValues { it == currentQuestion }
            lifeLine = filteredList.keys.firstOrNull()
        }

        // A skipped question lists all four options, and the player's own answer is added after
        // them when it is for this question.
        val skipLifeline = lifeLine == LifeLines.SKIP
        if (skipLifeline) {
            disabledItems.add(0)
            disabledItems.add(1)
            disabledItems.add(2)
            disabledItems.add(3)
        }

        if (currentQuestion == userState.lastQuestion) {
            if (userState.lastAnswer != null) {
                userState.lastAnswer?.let { disabledItems.add(it) }
            }
        }

        var isCorrect: Boolean? = null
        // Any listed index equal to correctAnswer counts as correct. With SKIP all four indices
        // are listed, so a correctAnswer from 0 to 3 counts as correct; a null correctAnswer
        // counts as wrong.
        for (item in disabledItems) {
            if (airingState?.correctAnswer != null && item == airingState?.correctAnswer) {
                isCorrect = (item == airingState?.correctAnswer)
                break
            }
        }

        var lostGame = false

        // isCorrect becomes true exactly when a match was found above.
        isCorrect = isCorrect != null


        // Reported for every answer phase, including for players who were already eliminated.
        EventReport.instance?.answer(airid, gid, airingState!!.question, isCorrect, lifeLine?.label ?: "none", userState.eliminated)

        // Only a player still in the game gains a correct count or is eliminated here; lostGame
        // marks the answer that eliminated them.
        if (!eliminated) {
            if (isCorrect) {
                userState = userState.copy(correctQuestions = (userState.correctQuestions ?: 0) + 1)
            } else {
                lostGame = true
                userState.eliminated = true
            }
        }

        state.value = AiringViewState.ShowAnswer(airingState!!, disabledItems, eliminated, skipLifeline)


        if (lostGame) {
            val lostQuestion = currentQuestion
            // Losing on the final question sets no LostGame state.
            if (currentQuestion == totalQuestions) {
                return
            }
            // LostGame follows ShowAnswer after 3 seconds. The extra-life offer depends only on an
            // EXTRALIFE entry existing at that moment, and its cost comes from lifeLineCost.
            Timer("ILost", false).schedule(object : TimerTask() {
                override fun run() {
                    state.value = AiringViewState.LostGame(lostQuestion, true, availableLifeLines.value[LifeLines.EXTRALIFE] != null, lifeLineCost[LifeLines.EXTRALIFE]
                            ?: 0)
                }
            }, 3000)
        }

    }
}
