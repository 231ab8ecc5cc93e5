/*
 * Runs the live quiz screen for an airing. It renders the show's view states (pregame countdown,
 * questions, vote and answer results, winners, loss and win dialogs), the chat list, lifelines,
 * the player's progress bar and a reconnecting banner. An AiringViewModel must be set through
 * newInstance or setModel before onActivityCreated, which subscribes to the model's observables;
 * every subscription goes into disposeBag, and updates move to the UI thread before they touch
 * views. Question timing runs as a Handler loop in updateTimer that polls animateUntil, while the
 * pregame countdown runs on a java.util.Timer; cleanup, called from onDestroyView, stops both and
 * disposes the subscriptions. Horizontal drags reported through startDrag, updateDrag and stopDrag
 * slide the comment list in and out.
 */
package co.belvazo.outoftune.game

import android.animation.Animator
import android.app.Fragment
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.R
import co.belvazo.outoftune.dialog.CommentDialog
import co.belvazo.outoftune.dialog.MessageDialog
import co.belvazo.outoftune.dialog.ProfileDialog
import co.belvazo.outoftune.server.AiringState
import co.belvazo.outoftune.server.AiringStates
import co.belvazo.outoftune.server.Answer
import co.belvazo.outoftune.server.Comment
import co.belvazo.outoftune.server.LifeLines
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.util.EventReport
import co.belvazo.outoftune.util.LottieAnimationViewEx
import co.belvazo.outoftune.util.TimeUtils
import co.belvazo.outoftune.util.animateRes
import co.belvazo.outoftune.util.animationEndListener
import co.belvazo.outoftune.util.fadeIn
import co.belvazo.outoftune.util.dp
import co.belvazo.outoftune.util.dpf
import co.belvazo.outoftune.util.getVisi
import co.belvazo.outoftune.util.scaleIn
import co.belvazo.outoftune.util.setVisi
import co.belvazo.outoftune.util.slideIn
import co.belvazo.outoftune.util.slideOut
import co.belvazo.outoftune.util.translate

import io.fabric.sdk.android.services.common.CommonUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.text.NumberFormat
import java.util.Date
import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.timerTask
import kotlin.math.roundToInt

import mu.KotlinLogging

/**
 * The host activity is cast to FTWActivity throughout for sounds, error display and Lottie image
 * assets, and it must also implement Listener or onAttach throws. The fragment stays registered as
 * a CurrentProfile listener from onActivityCreated until cleanup.
 */
internal class GameFragment : Fragment(), CurrentProfile.Listener {

    /**
     * Created in each onResume, then stopped and released in onPause and cleanup. It is null while
     * paused, so every use goes through a safe call, and a start posted earlier does nothing once
     * the field is cleared.
     */
    private var countDownSound: MediaPlayer? = null

    /**
     * Source of all game state and null until setModel runs. Many methods dereference it with !!,
     * so they must not run before it is set.
     */
    private var airing: AiringViewModel? = null

    /**
     * The four answer buttons in index order 0 to 3, filled in onCreateView. A button's position
     * is the index that answer sends and the index used to read the answer lists.
     */
    private var gameButtons: Array<GameButton> = emptyArray()
    /**
     * True while the chat list follows the newest comment. A user drag clears it; it is set again
     * by scrolling to the last item or by tapping the unread counter.
     */
    private var commentsSticky: Boolean = true
    /**
     * Set when a user drag starts in the chat list, so that only the idle state ending that drag
     * re-evaluates stickiness.
     */
    private var commentsDragging = false
    /**
     * True between a startDrag that accepted a horizontal swipe and the stopDrag that ends it.
     * updateDrag moves the list only while it is set.
     */
    private var commentsSwiping = false
    /**
     * Number of comments appended while the list was not sticky. It is shown on the unread counter
     * and reset to 0 whenever the list sticks again.
     */
    private var availableComments: Int = 0
    private val logger = KotlinLogging.logger("oot." + GameFragment::class.java.simpleName)
    /**
     * Makes the swipe-left hint appear only the first time the comment panel is swiped away.
     */
    private var commentsArrowShown: Boolean = false
    /**
     * Whether the comment list is slid in (translationX 0) or out (translationX equal to the
     * list's width).
     */
    private var commentsShowing: Boolean = true
    private var winningSum = ""
    private var commentsAdapter: CommentsAdapter? = null
    private var winnersAdapter: WinnersAdapter? = null
    /**
     * Deadline, in TimeUtils.now() milliseconds, that the question timer counts down to. Null
     * makes updateTimer return at its next tick, which ends the loop.
     */
    private var animateUntil: Long? = null
    /**
     * Holds every subscription made in subscribeEvents. It is replaced after disposal, because a
     * disposed CompositeDisposable also disposes anything added to it later.
     */
    private var disposeBag = CompositeDisposable()
    /**
     * Pregame countdown ticker. At most one runs, because each start and each hide cancels the
     * previous ticker.
     */
    private var djTimer: Timer? = null
    /**
     * All of this handler's pending work is dropped in cleanup.
     */
    private var handler: Handler? = null
    private var showReconnectTimer: Timer? = null

    /**
     * Set from the context in onAttach and cleared in onDetach, which is why every use is a safe
     * call.
     */
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created in onCreate, so the handler is bound to the main thread's looper. The timer loop
        // and the delayed UI steps rely on running there.
        handler = Handler()
    }

    override fun onResume() {
        super.onResume()

        // Rebuilt on each resume because onPause releases it. Its volume is set to the activity's
        // shared effects level.
        countDownSound = MediaPlayer.create(activity, R.raw.countdown)
        countDownSound?.setVolume(FTWActivity.SFX_VOLUME, FTWActivity.SFX_VOLUME)
    }

    override fun onPause() {
        super.onPause()

        // Stops, then releases. Clearing the field turns any countdown start still posted to the
        // handler into a no-op.
        countDownSound?.stop()
        countDownSound?.release()
        countDownSound = null
    }

    /**
     * Must be called before onActivityCreated, because subscribeEvents reads the model only at
     * that point.
     */
    fun setModel(model: AiringViewModel) {
        airing = model
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_game, container, false) as ConstraintLayout

        // Order matters here: gameQuestion0 to gameQuestion3 become indices 0 to 3, and each click
        // sends its own index to answer.
        gameButtons = arrayOf(
            layout.findViewById(R.id.gameQuestion0),
            layout.findViewById(R.id.gameQuestion1),
            layout.findViewById(R.id.gameQuestion2),
            layout.findViewById(R.id.gameQuestion3)
        )

        gameButtons.forEachIndexed { k, it ->
            it.setOnClickListener { answer(k) }
        }

        // Both lifelines pass the server reply to the activity, which decides whether an error is
        // shown.
        layout.findViewById<Lifeline>(R.id.lifelineFiftyFifty).onClick {
            airing?.fiftyFifty { result ->
                (activity as FTWActivity?)?.showErrorIfNeeded(result)
            }
        }

        layout.findViewById<Lifeline>(R.id.lifelineSkip).onClick {
            airing?.skip { result ->
                (activity as FTWActivity?)?.showErrorIfNeeded(result)
            }
        }

        // Winners scroll horizontally. The adapter is kept in a field so showWinners can hand it
        // the list.
        winnersAdapter = WinnersAdapter(activity)

        layout.findViewById<RecyclerView>(R.id.gameWinnersList).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        layout.findViewById<RecyclerView>(R.id.gameWinnersList).adapter = winnersAdapter

        // Tapping the inline comment field opens the comment dialog, seeded with the field's
        // current text.
        layout.findViewById<TextView>(R.id.gameComment).setOnClickListener {
            openCommentDialog()
        }
        layout.findViewById<TextView>(R.id.gameComment).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        @Suppress("MagicNumber")
        val layoutManager = LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL,
                false
        )
        layout.findViewById<RecyclerView>(R.id.gameComments).layoutManager = layoutManager
        layout.findViewById<RecyclerView>(R.id.gameComments)
                .addItemDecoration(object : RecyclerView.ItemDecoration() {})
        commentsAdapter = CommentsAdapter()
        layout.findViewById<RecyclerView>(R.id.gameComments).adapter = commentsAdapter

        // Tracks user drags to decide when the list stops or resumes following new comments.
        layout.findViewById<RecyclerView>(R.id.gameComments).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any user drag unpins the list, and a settling state in between doesn't end the
                // drag.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    commentsDragging = true
                    commentsSticky = false
                } else {
                    // Only the idle state that ends a user drag is checked. Idle states reached
                    // after programmatic smooth scrolls leave stickiness as it is.
                    if (commentsDragging && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        commentsDragging = false
                        // Stick to the bottom again once the user scrolled to the last comment
                        commentsSticky =
                                layoutManager.findLastCompletelyVisibleItemPosition() == (commentsAdapter?.itemCount
                                        ?: 0) - 1

                        // Example: with 5 items, the list becomes sticky only when the last fully
                        // visible position is 4. When that happens, the unseen count is cleared
                        // and the badge is hidden.
                        if (commentsSticky) {
                            availableComments = 0
                            setVisi(view!!.findViewById(R.id.gameCommentsCounter), false)
                        }
                    }
                }
            }
        })

        // Any layout change of the list re-scrolls it to the end while it is sticky and not empty,
        // so the newest comment stays in view.
        layout.findViewById<RecyclerView>(R.id.gameComments).addOnLayoutChangeListener { _,
                                                                                         left,
                                                                                         top,
                                                                                         right,
                                                                                         bottom,
                                                                                         oldLeft,
                                                                                         oldTop,
                                                                                         oldRight,
                                                                                         oldBottom ->
            if (commentsSticky) {
                val count: Int? = commentsAdapter?.itemCount
                if (commentsSticky && (count ?: 0) > 0) {
                    view!!.findViewById<RecyclerView>(R.id.gameComments).smoothScrollToPosition(count
                            ?: 0)
                }
            }
        }

        // Tapping the counter pins the list again. Passing an empty list to addComments reuses its
        // sticky path to scroll to the end without adding anything.
        layout.findViewById<LinearLayout>(R.id.gameCommentsCounter).setOnClickListener {
            commentsSticky = true
            availableComments = 0
            setVisi(view!!.findViewById(R.id.gameCommentsCounter), false)
            addComments(emptyList())
        }

        // The timer background is a Lottie view whose frame updateTimer sets directly. The
        // activity supplies its image assets.
        val lottie = layout.findViewById<LottieAnimationViewEx>(R.id.gameTimerBackground)
        lottie.setImageAssetDelegate(activity as FTWActivity)

        // Taps on the profile picture, the invite buttons and the lifeline notes go to the profile
        // dialog or to the Listener.
        layout.findViewById<ImageView>(R.id.standbyProfile).setOnClickListener {
            ProfileDialog.show(fragmentManager!!)
        }

        layout.findViewById<Button>(R.id.standbyInvite).setOnClickListener {
            listener?.invite(EventReport.InviteFriendsFrom.GAME)
        }
        layout.findViewById<Button>(R.id.gameInvite).setOnClickListener {
            listener?.invite(EventReport.InviteFriendsFrom.GAME)
        }

        layout.findViewById<LinearLayout>(R.id.standbyNotes).setOnClickListener {
            listener?.openLifelinesHelp()
        }

        // The reconnecting banner starts hidden and 50 px above its place. This is the same point
        // showReconnecting animates from.
        layout.findViewById<FrameLayout>(R.id.viewConnectingServer).translationY = -50f

        setVisi(layout.findViewById<FrameLayout>(R.id.viewConnectingServer), false)
        // The timer starts transparent; showQuestion fades it in and hideCard fades it out.
        layout.findViewById<FrameLayout>(R.id.gameTimerContainer).alpha = 0f

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // From here until cleanup, profile changes arrive through onProfile and onUserImage.
        CurrentProfile.addListener(this, true)
        // Needs the view, so it runs here; it leaves the question card hidden until the first
        // question or result state.
        hideCard()
        // Subscribes only after the view exists, since every handler reads view with !!.
        subscribeEvents()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops subscriptions, timers and posted work together with the view, because their
        // handlers dereference view.
        cleanup()
    }

    /**
     * Removes the profile listener, disposes all subscriptions, stops the pregame countdown and the
     * posted updates and releases the countdown sound. A new view subscribes again.
     */
    fun cleanup() {
        CurrentProfile.removeListener(this)
        // Disposes each bag once, then swaps in a fresh one so a later subscribeEvents has a live
        // bag to add to.
        if (!disposeBag.isDisposed) {
            disposeBag.dispose()
            disposeBag = CompositeDisposable()
        }
        djTimer?.cancel()
        djTimer = null
        // Drops every pending post: timer ticks, delayed result animations, the hideQuestion call,
        // coin awards and countdown starts.
        handler?.removeCallbacksAndMessages(null)
        countDownSound?.stop()
        countDownSound?.release()
        countDownSound = null
    }

    private fun subscribeEvents() {
        // Without a model nothing is subscribed and the screen never updates; the method only logs
        // a warning.
        if (airing == null) {
            logger.warn("subscribeEvents called but no airing?!")
            return
        }

        // The banner shows whenever the model reports an uninitialized state and hides once it is
        // initialized.
        airing!!.stateInitialized.asObservable()
                .subscribe { initialized ->
                    activity?.runOnUiThread {
                        if (initialized) hideReconnecting() else showReconnecting()
                    }
                }.addTo(disposeBag)

        // A full chat snapshot replaces the list, and null snapshots are skipped. setComments
        // moves to the UI thread itself.
        airing!!.chatEventInit.asObservable()
                .subscribe { comments ->
                    comments?.let { setComments(it.comments) }
                }.addTo(disposeBag)

        // Appended comments are batched per 200 ms window, or sooner once 100 events arrive, so
        // the list changes once per batch. Empty windows are skipped, and null events are dropped
        // before their comments are flattened. addComments moves to the UI thread itself.
        @Suppress("MagicNumber")
        airing!!.chatEventAppend.asObservable()
                .buffer(200, TimeUnit.MILLISECONDS, 100)
                .subscribe { comments ->
                    if (comments.isNotEmpty()) {
                        addComments(comments.filterNotNull().flatMap { it.comments })
                    }
                }.addTo(disposeBag)

        airing!!.userCount.asObservable()
                .subscribe { count ->
                    activity?.runOnUiThread { updateUserCount(count) }
                }.addTo(disposeBag)

        // Every view state goes through updateState on the UI thread, in arrival order.
        airing!!.state.asObservable()
                .subscribe { state ->
                    activity?.runOnUiThread { updateState(state) }
                }.addTo(disposeBag)

        // Lifeline availability changes redraw both lifeline buttons.
        airing!!.availableLifeLines.asObservable()
                .subscribe { lifelines ->
                    activity?.runOnUiThread { updateLifelines(lifelines) }
                }.addTo(disposeBag)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Any context that does not implement Listener throws at attach time.
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement Listener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Each call first resets the shared pieces: it picks the pregame or game icon group, hides the
     * pregame info and shows the comment input. The branch for the state then overrides these, and
     * the progress bar is refreshed last, even for states that only open dialogs.
     */
    internal fun updateState(state: AiringViewState) {
        var pregame = false
        if (state is AiringViewState.PreGame) {
            pregame = true
        }

        setVisi(view!!.findViewById<Group>(R.id.pregameIcons), pregame)
        setVisi(view!!.findViewById<Group>(R.id.gameIcons), !pregame)

        // hidePregameInfo also cancels the countdown ticker, so leaving pregame stops it. A
        // further PreGame state restarts it straight after.
        hidePregameInfo()
        setCommentInputVisible(true)

        if (pregame) {
            val preState = state as AiringViewState.PreGame
            showPregameInfo(preState.endTime)
        } else {
            // States without a live question hide the comment input.
            if (state is AiringViewState.Unknown) {
                setCommentInputVisible(false)
            } else if (state is AiringViewState.AiringEnded) {
                setCommentInputVisible(false)
            } else if (state is AiringViewState.Scheduled) {
                setCommentInputVisible(false)
            } else if (state is AiringViewState.SessionConflict) {
                setCommentInputVisible(false)
            } else if (state is AiringViewState.ShowQuestion) {
                showQuestion(state.question, state.state)
            } else if (state is AiringViewState.ShowVotes) {
                showVotes(state)
            } else if (state is AiringViewState.ShowAnswer) {
                showAnswer(state)
            } else if (state is AiringViewState.HideAll) {
                // HideAll clears both the winners panel and the question card.
                hideWinners()
                hideCard()
            } else if (state is AiringViewState.ShowWinners) {
                showWinners(state.winners)
            } else if (state is AiringViewState.MissedGame) {
                MessageDialog.showTooLate(fragmentManager!!)
            } else if (state is AiringViewState.LostGame) {
                showGameLost(state)
            } else if (state is AiringViewState.WonGame) {
                // After a win, the host reloads the profile so the new balance can show.
                MessageDialog.showYouWon(fragmentManager!!, state.prize)
                listener?.reloadProfile()
            } else if (state is AiringViewState.ExtraLifeActivate) {
                extraLifeActivate()
            }
        }

        updateProgressBar()
    }

    /**
     * Plays the extra life animation as a temporary overlay on the root layout, placed against the
     * progress bar's position on screen. The overlay refreshes the progress bar and removes itself
     * when it ends.
     */
    private fun extraLifeActivate() {
        //Animations
        @Suppress("DEPRECATION")
        val anim = LottieAnimationViewEx(this@GameFragment.activity)
        anim.setAnimation("extra_life.json")
        anim.setImageAssetDelegate(activity as FTWActivity)
        anim.playAnimation()

        anim.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                updateProgressBar()
                (view as ConstraintLayout).removeView(anim)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })

        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams
                .WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        val location = intArrayOf(0, 0)
        // location[1] is the top of the progress bar on screen. The overlay goes 78 dp above it
        // and 1 dp from the left.
        view!!.findViewById<FrameLayout>(R.id.gameProgressBar).getLocationOnScreen(location)
        @Suppress("MagicNumber")
        layoutParams.leftMargin = 1.dp
        @Suppress("MagicNumber")
        layoutParams.topMargin = location[1] - 78.dp
        // The activity's static flags are set for the extra life animation before the overlay is
        // added.
        FTWActivity.wrongPlaying = false
        FTWActivity.extraLifePlaying = true
        (view as ConstraintLayout).addView(
                anim,
                layoutParams
        )
    }

    /**
     * Each lifeline gets its state and its cost from the model. A lifeline missing from either map
     * is passed as null.
     */
    internal fun updateLifelines(lifelines: Map<LifeLines, LifeLineState>) {
        view!!.findViewById<Lifeline>(R.id.lifelineFiftyFifty)
                .updateState(lifelines[LifeLines.FIFTY], airing!!.lifeLineCost[LifeLines.FIFTY])
        view!!.findViewById<Lifeline>(R.id.lifelineSkip)
                .updateState(lifelines[LifeLines.SKIP], airing!!.lifeLineCost[LifeLines.SKIP])
    }

    /**
     * Fills every button with the answer at its index, or an empty Answer when there is no list.
     * It then sets the countdown deadline, shows the card and starts the timer loop.
     */
    private fun showQuestion(airingState: AiringState, questionState: QuestionState) {
        var i = 0
        for (button in gameButtons) {
            var disabled = false
            var skipped = false
            var restore = false

            when (questionState) {
                is QuestionState.Unanswered -> {
                    // The disabled list may be shorter than four, and missing entries count as
                    // enabled. Example: [true, false] disables button 0 and leaves buttons 1 to 3
                    // enabled.
                    disabled = questionState.disabled.getOrNull(i) ?: false
                    restore = true
                }
                is QuestionState.Answered -> {
                    disabled = questionState.disabled.getOrNull(i) ?: false
                    // An answered state reached through the SKIP lifeline marks every button as
                    // skipped.
                    skipped = questionState.justUsedLifeline == LifeLines.SKIP
                }
            }

            // The remaining arguments go to GameButton.setAnswer unchanged; only disabled, skipped
            // and restore vary in this method.
            button.setAnswer(
                    airingState.answers?.get(i) ?: Answer("", 0),
                    0,
                    AiringStates.QUESTION, false, false, disabled, skipped, restore, false
            )

            i++
        }

        when (questionState) {
            is QuestionState.Unanswered -> {
                // Example: a duration of 10000 at time T sets the deadline to T + 10000, which
                // updateTimer shows as 10 counting down to 0.
                animateUntil = TimeUtils.now() + questionState.duration
                // While the question is unanswered, the comment input is hidden. Once answered, it
                // returns with the wider start margin.
                setCommentInputVisible(false)
            }
            is QuestionState.Answered -> {
                animateUntil = TimeUtils.now() + questionState.duration

                setCommentInputVisible(true, true)
            }
            else -> {
                animateUntil = null
            }
        }

        showCard()

        // The timer fades in over 500 ms only if it is not fully shown yet. The first tick is
        // posted after the same 500 ms.
        if (view!!.findViewById<FrameLayout>(R.id.gameTimerContainer).alpha < 1f) {
            @Suppress("MagicNumber")
            view!!.findViewById<FrameLayout>(R.id.gameTimerContainer).animate()
                    .setInterpolator(FastOutSlowInInterpolator()).setDuration(500).alpha(1f)
        }
        @Suppress("MagicNumber")
        handler?.postDelayed({ updateTimer() }, 500)
    }

    /**
     * Each button decides for itself through disableButtonIfNotSelected, so the button the player
     * picked stays enabled.
     */
    private fun disableButtons(except: Int = -1) {
        for (button in gameButtons) {
            button.disableButtonIfNotSelected()
        }
    }

    /**
     * Sums the votes over all answers and gives each button its answer together with that total.
     * It then shows the card and plays the counter sound only when at least one vote exists.
     */
    private fun showVotes(state: AiringViewState.ShowVotes) {
        var totalVotes = 0
        for (answer in state.votes.answers ?: emptyList<Answer>()) {
            totalVotes += answer.votes
        }

        var num = 0
        for (button in gameButtons) {
            button.setAnswer(
                    state.votes.answers?.get(num) ?: Answer("", 0),
                    totalVotes,
                    AiringStates.VOTES, false, false, false, false, false, false
            )
            num++
        }

        showCard()

        if (totalVotes > 0) {
            @Suppress("MagicNumber")
            val vph = 1500.0f
            // Example: votes 60, 20 and 20 give a maximum of 60 out of 100, so 1500 × (1 − 0.6) =
            // 600 is passed to playSFX. All votes on one answer would pass 0.
            val max = state.votes.answers?.asSequence()?.map { a -> a.votes }?.max() ?: 0
            // The more evenly the votes are spread, the longer the counter sound plays
            val vps = vph * (1f - max.toFloat() / totalVotes)
            (activity as FTWActivity).playSFX(R.raw.result_counter, vps.toInt())
        }
    }

    /**
     * Uses the same vote total. Each button learns whether the player picked it and whether it is
     * the correct one. The result animation and the progress refresh wait 500 ms after the card is
     * shown.
     */
    private fun showAnswer(state: AiringViewState.ShowAnswer) {
        var totalVotes = 0
        for (answer in state.answer.answers ?: emptyList<Answer>()) {
            totalVotes += answer.votes
        }

        // Logs each answer with its index and a selected tag, plus whether the first pick matched
        // the correct answer. With no pick, the player is logged as wrong.
        logger.info(
                "Showing answer for question ${state.answer.question} [${state.answer.qid}]: ${state.answer.answers?.mapIndexed { i, a -> String.format(
                        "(%d%s) %s",
                        i,
                        if (state.pickedAnswers.indexOf(i) != -1) " «selected»" else "",
                        a.text
                ) }}. Player was ${if (state.pickedAnswers.isNotEmpty()) {
                    if (state.pickedAnswers[0] == state.answer.correctAnswer) "CORRECT" else "WRONG"
                } else "WRONG"}")

        // A null correctAnswer marks no button as correct.
        for (i in gameButtons.indices) {
            gameButtons[i].setAnswer(
                    state.answer.answers?.get(i) ?: Answer("", 0),
                    totalVotes,
                    AiringStates.ANSWER,
                    state.pickedAnswers.indexOf(i) != -1,
                    state.answer.correctAnswer != null && state.answer.correctAnswer == i,
                    false,
                    false,
                    false,
                    false
            )
        }

        showCard()

        @Suppress("MagicNumber")
        handler?.postDelayed({
            animateResult(state)
            updateProgressBar()
        }, 500)
    }

    private fun animateResult(state: AiringViewState.ShowAnswer) {
        // Correct means any pick equals the correct answer, so with several picks one right pick
        // is enough.
        val correct = (state.pickedAnswers.indexOf(state.answer.correctAnswer)) !=  -1
        // The burst below is placed over the first pick, or over button 0 when there is none.
        val answer = state.pickedAnswers.firstOrNull() ?: 0

        // The progress animation plays only for a real pick on a question that was not skipped.
        if (!state.usedSkip && state.pickedAnswers.size > 0) {
            //Animations
            @Suppress("DEPRECATION")
            val anim = LottieAnimationViewEx(this@GameFragment.activity)
            anim.setAnimation(if (correct)
                "correct_progress.json"
            else
                "wrong_progress.json")
            anim.setImageAssetDelegate(activity as FTWActivity)
            anim.playAnimation()
            anim.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    (view as ConstraintLayout).removeView(anim)
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }
            })

            val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams
                    .WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            val location = intArrayOf(0, 0)
            // Placed from the progress bar's position on screen: 53 dp above it for correct, 58 dp
            // above it for wrong.
            view!!.findViewById<FrameLayout>(R.id.gameProgressBar).getLocationOnScreen(location)
            if (correct) {
                @Suppress("MagicNumber")
                layoutParams.leftMargin = 2.dp
                @Suppress("MagicNumber")
                layoutParams.topMargin = location[1] - 53.dp
                // The activity's static flags are set to match the chosen progress animation
                // before it is added.
                FTWActivity.wrongPlaying = false
                FTWActivity.extraLifePlaying = false
            } else {
                @Suppress("MagicNumber")
                layoutParams.leftMargin = 1.dp
                @Suppress("MagicNumber")
                layoutParams.topMargin = location[1] - 58.dp
                FTWActivity.wrongPlaying = true
                FTWActivity.extraLifePlaying = false
            }
            (view as ConstraintLayout).addView(
                    anim,
                    layoutParams)
        }

        // A correct result adds a burst over the picked button and calls wonCoin 2200 ms later,
        // unless cleanup clears the handler first.
        if (correct) {
            @Suppress("DEPRECATION")
            val anim = LottieAnimationViewEx(this@GameFragment.activity)
            anim.setAnimation("result_correct.json")
            anim.setImageAssetDelegate(activity as FTWActivity)
            anim.playAnimation()
            anim.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator?) {
                    (view as ConstraintLayout).removeView(anim)
                }

                override fun onAnimationCancel(animator: Animator?) {
                }

                override fun onAnimationStart(animator: Animator?) {
                }

                override fun onAnimationRepeat(animator: Animator?) {
                }

            })

            val layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            val location = IntArray(2)
            // Window coordinates of the picked button. The burst sits at the button's left edge,
            // 44 dp above its top.
            gameButtons[answer].getLocationInWindow(location)
            layoutParams.leftMargin = location[0]
            @Suppress("MagicNumber")
            layoutParams.topMargin = location[1] - 44.dp
            (view as ConstraintLayout).addView(anim, layoutParams)

            @Suppress("MagicNumber")
            handler?.postDelayed({
                airing?.wonCoin()
            }, 2200)
        }

        // A skipped question plays no result sound.
        if (!state.usedSkip) {
            (activity as FTWActivity).playSFX(if (correct)
                R.raw.result_correct else R.raw.result_wrong)
        }
    }

    /**
     * Slides the buttons in only when they are hidden, so repeated question or result states do
     * not re-animate them. The keyboard is hidden on every call.
     */
    private fun showCard() {
        if (!getVisi(view!!.findViewById(R.id.questionButtons))) {
            setVisi(view!!.findViewById(R.id.questionButtons), true)
            @Suppress("MagicNumber")
            val anim = view!!.findViewById<View>(R.id.questionButtons).slideIn(500)
            // When sticky, every animation callback scrolls the chat to its end, so the newest
            // comment stays visible while the card moves.
            if (commentsSticky) {
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(p0: Animation?) {
                        view!!.findViewById<RecyclerView>(R.id.gameComments)
                                .smoothScrollToPosition(view!!.findViewById<RecyclerView>(R.id.gameComments)?.adapter!!.itemCount)
                    }

                    override fun onAnimationEnd(p0: Animation?) {
                        view!!.findViewById<RecyclerView>(R.id.gameComments)
                                .smoothScrollToPosition(view!!.findViewById<RecyclerView>(R.id.gameComments)?.adapter!!.itemCount)
                    }

                    override fun onAnimationStart(p0: Animation?) {
                        view!!.findViewById<RecyclerView>(R.id.gameComments)
                                .smoothScrollToPosition(view!!.findViewById<RecyclerView>(R.id.gameComments).adapter!!.itemCount)
                    }

                })
            }
        }

        CommonUtils.hideKeyboard(activity, view!!.findViewById<TextView>(R.id.gameComment))
    }

    /**
     * Clearing animateUntil stops any running timer loop. The buttons slide out with the timer's
     * 300 ms fade (slideOut starts at once), and the counter text is cleared at 1000 ms, once both
     * animations are done.
     */
    private fun hideCard() {
        animateUntil = null
        if (view!!.findViewById<FrameLayout>(R.id.gameTimerContainer).alpha > 0.1) {
            @Suppress("MagicNumber")
            view!!.findViewById<FrameLayout>(R.id.gameTimerContainer).animate()
                    .setInterpolator(FastOutSlowInInterpolator()).setDuration(300).alpha(0f)
        }
        @Suppress("MagicNumber")
        view!!.findViewById<View>(R.id.questionButtons).slideOut(300, delayMs = 300)
        @Suppress("MagicNumber")
        handler?.postDelayed({
            view!!.findViewById<TextView>(R.id.gameTimerCounter).text = ""
            view!!.findViewById<TextView>(R.id.gameTimerCounterShadow).text = ""
        }, 1000)
    }

    /**
     * Shows or hides the comment input. skipped sets the start margin to 150 dp, otherwise it is 7
     * dp.
     */
    private fun setCommentInputVisible(visi: Boolean, skipped: Boolean = false) {
        setVisi(view!!.findViewById(R.id.gameCommentContainer), visi)
        val lp =
                view!!.findViewById<ConstraintLayout>(R.id.gameCommentContainer).layoutParams as ConstraintLayout.LayoutParams
        if (skipped) {
            @Suppress("MagicNumber")
            lp.marginStart = 150.dp
        } else {
            @Suppress("MagicNumber")
            lp.marginStart = 7.dp
        }
        // The params are assigned back so the margin change is applied to the layout.
        view!!.findViewById<ConstraintLayout>(R.id.gameCommentContainer).layoutParams = lp
    }

    /**
     * Null or empty winners show the no-winners text and icon; otherwise the count and prize show.
     * In both cases the panel slides in from 225 dp only when it is hidden, so later calls only
     * update the content.
     */
    fun showWinners(airingState: AiringState) {
        if (airingState.winners == null || airingState.winners!!.isEmpty()) {
            setVisi(view!!.findViewById<TextView>(R.id.gameWinnersPrize), false)
            setVisi(view!!.findViewById<TextView>(R.id.gameWinnersCount), false)
            setVisi(view!!.findViewById<TextView>(R.id.gameWinnersNoWinnersText), true)
            setVisi(view!!.findViewById<ImageView>(R.id.gameWinnersNoWinnersIcon), true)

            if (!getVisi(view!!.findViewById(R.id.gameWinnersPanel))) {
                setVisi(view!!.findViewById(R.id.gameWinnersPanel), true)
                @Suppress("MagicNumber")
                val height = 225.dpf
                view!!.findViewById<TextView>(R.id.gameWinnersNoWinnersText).slideIn(
                        500,
                        height
                )
                view!!.findViewById<ImageView>(R.id.gameWinnersBackground).slideIn(500,
                        height, 60)
                view!!.findViewById<ImageView>(R.id.gameWinnersNoWinnersIcon).animateRes(
                        R.anim.no_winners_icon)
            }
        } else {
            if (!getVisi(view!!.findViewById(R.id.gameWinnersPanel))) {
                setVisi(view!!.findViewById(R.id.gameWinnersPanel), true)
                @Suppress("MagicNumber")
                val height = 225.dpf
                view!!.findViewById<TextView>(R.id.gameWinnersCount).slideIn(
                        500,
                        height
                )
                view!!.findViewById<TextView>(R.id.gameWinnersPrize).slideIn(500, height)
                view!!.findViewById<ImageView>(R.id.gameWinnersBackground).slideIn(500,
                        height, 60)
                view!!.findViewById<ImageView>(R.id.gameWinnersNoWinnersIcon).animateRes(
                        R.anim.no_winners_icon)
            }

            // The sum is kept only when the state carries one; a null amount leaves the earlier
            // value.
            airingState.amount?.let { winningSum = it }

            // Example: 3 winners pick the plural form for 3 and format it with 3.
            view!!.findViewById<TextView>(R.id.gameWinnersCount).text =
                    this.resources.getQuantityString(R.plurals.winners_count, airingState.winners!!.size, airingState.winners!!.size)
            // The prize text comes from the model's airing info, not from this state, and may be
            // null.
            val prize = airing?.airingInfo?.prize
            view!!.findViewById<TextView>(R.id.gameWinnersPrize).text =
                    getString(R.string.winners_prize, prize)
            winnersAdapter?.setWinners(airingState.winners!!, airingState.amount)

            setVisi(view!!.findViewById<TextView>(R.id.gameWinnersPrize), true)
            setVisi(view!!.findViewById<TextView>(R.id.gameWinnersCount), true)
            setVisi(view!!.findViewById<TextView>(R.id.gameWinnersNoWinnersText), false)
            setVisi(view!!.findViewById<ImageView>(R.id.gameWinnersNoWinnersIcon), false)
        }
    }

    /**
     * Slides the panel out over 500 ms. showWinners checks visibility before re-animating it.
     */
    fun hideWinners() {
        @Suppress("MagicNumber")
        view!!.findViewById<View>(R.id.gameWinnersPanel).slideOut(500)
    }

    /**
     * A loss leads to one of three dialogs. On a fresh loss with an extra life available, the
     * player is offered to spend coins; on a fresh loss without enough coins, an invite dialog
     * shows; otherwise the plain out dialog shows. Declining the offer falls back to the plain
     * dialog.
     */
    fun showGameLost(state: AiringViewState.LostGame) {
        if (state.justLost && airing!!.availableLifeLines.value[LifeLines.EXTRALIFE] == LifeLineState.AVAILABLE) {
            val dialog = MessageDialog.showOutEnoughNotes(fragmentManager!!, state.extraLifeCost)
            dialog.onUse {
                // The dialog closes right after the request is sent, without waiting for the
                // reply.
                airing?.extraLife { resp ->
                    (activity as FTWActivity?)?.showErrorIfNeeded(resp)
                }
                dialog.dismiss()
            }
            dialog.onClose {
                dialog.dismiss()
                MessageDialog.showOutNotToday(fragmentManager!!)
            }
        } else if (state.justLost &&
                airing!!.availableLifeLines.value[LifeLines.EXTRALIFE] == LifeLineState.NOT_ENOUGH_COINS) {
            // The invite is reported with the lost-no-coins source so it is counted apart from
            // in-game invites.
            val dialog = MessageDialog.showOutNoNotes(fragmentManager!!, state.extraLifeCost)
            dialog.onInvite {
                dialog.dismiss()
                listener?.invite(EventReport.InviteFriendsFrom.LOST_NO_COINS)
            }
        } else {
            MessageDialog.showOutNotToday(fragmentManager!!)
        }
    }

    /**
     * Shows the pregame panel and counts down to endTime.
     */
    fun showPregameInfo(endTime: Date) {
        setVisi(view!!.findViewById(R.id.gameDJInfo), true)
        // Any earlier ticker is cancelled first so only one runs. It fires at once and then every
        // second on a Timer thread, so it moves to the UI thread; a tick that gets there after the
        // view has gone is dropped.
        djTimer?.cancel()
        djTimer = Timer()
        @Suppress("MagicNumber")
        djTimer?.schedule(timerTask {
            activity?.runOnUiThread { if (view != null) updateDJTimer(endTime) }
        }, 0, 1000)
    }

    internal fun updateDJTimer(endTime: Date) {
        // Whole seconds left, truncated toward zero. Example: 125000 ms left gives 125, shown as 2
        // and 5 in time_format; 999 ms gives 0.
        val left = ((endTime.time - TimeUtils.now()) / 1000)

        view!!.findViewById<TextView>(R.id.djInfoTitle).setText(
                if (left <= 0) R.string.game_starting_soon else R.string.game_starts_in
        )

        // At 0 or less, the title switches to starting soon, the time hides and the ticker stops
        // itself.
        setVisi(view!!.findViewById(R.id.djInfoTime), left > 0)

        if (left > 0) {
            @Suppress("MagicNumber")
            view!!.findViewById<TextView>(R.id.djInfoTime).text = String.format(getString(R.string
                    .time_format), left / 60, left % 60)
        } else {
            djTimer?.cancel()
            djTimer = null
        }
    }

    /**
     * Also cancels the ticker, and updateState calls it on every state.
     */
    fun hidePregameInfo() {
        setVisi(view!!.findViewById(R.id.gameDJInfo), false)
        djTimer?.cancel()
        djTimer = null
    }

    /**
     * Locks the other buttons and shows the comment input with the skipped margin right away,
     * before the server replies. The 0 is passed to the model unchanged, and the reply goes to
     * showErrorIfNeeded.
     */
    internal fun answer(i: Int) {
        disableButtons(i)
        setCommentInputVisible(true, true)

        airing?.answer(i, 0) {
            (activity as FTWActivity).showErrorIfNeeded(it)
        }
    }

    @Suppress("MagicNumber")
    fun withSuffix(count: Int): String {
        // Counts below 1000 are shown as plain digits.
        if (count < 1000) return "" + count
        // exp is the power of 1000 under count: 1500 gives 1 and 2345678 gives 2. It picks a
        // suffix through exp − 1, so 1 is K and 2 is M.
        val exp = (Math.log(count.toDouble()) / Math.log(1000.0)).toInt()
        val value = count / Math.pow(1000.0, exp.toDouble())
        val suffix = "KMGTPE"[exp - 1]
        // Uses the locale's number format with at most one fraction digit. Examples: 1500 gives
        // 1.5K, 2000 gives 2K and 2345678 gives 2.3M.
        val numFormatter = NumberFormat.getInstance()
        numFormatter.minimumIntegerDigits = 1
        numFormatter.minimumFractionDigits = 0
        numFormatter.maximumFractionDigits = 1
        return numFormatter.format(value) + suffix
    }

    @Suppress("MagicNumber")
    fun updateUserCount(userCount: Int) {
        // A count of zero shows an empty label rather than 0.
        if (userCount == 0) {
            view?.findViewById<TextView>(R.id.gameActive)?.text = ""
        } else {
            view?.findViewById<TextView>(R.id.gameActive)?.text = withSuffix(userCount)
        }
    }

    /**
     * Passes the inline field's text so the dialog starts from what was typed.
     */
    private fun openCommentDialog() {
        CommentDialog.show(
                fragmentManager!!,
                view!!.findViewById<TextView>(R.id.gameComment).text.toString()
        )
    }

    /**
     * Replaces the adapter content on the UI thread. A sticky list scrolls to the count that
     * setComments returns, or to 0 without an adapter.
     */
    fun setComments(comments: List<Comment>) {
        if (activity != null) {
            activity!!.runOnUiThread {
                val count = commentsAdapter?.setComments(comments)
                if (commentsSticky) {
                    view!!.findViewById<RecyclerView>(R.id.gameComments)
                            .smoothScrollToPosition(count ?: 0)
                }
            }
        }
    }

    /**
     * Appends on the UI thread. A sticky list scrolls to the returned count; otherwise the unread
     * badge grows, so batches of 3 and 2 show 5. The badge copies the list's visibility, so it
     * stays hidden while the list is hidden.
     */
    fun addComments(comments: List<Comment>) {
        if (activity != null) {
            activity!!.runOnUiThread {
                val count = commentsAdapter?.addComments(comments)
                if (commentsSticky) {
                    view?.findViewById<RecyclerView>(R.id.gameComments)?.smoothScrollToPosition(count ?: 0)
                } else {
                    availableComments += comments.size
                    view?.findViewById<TextView>(R.id.gameCommentsNumber)?.text =
                            availableComments.toString()
                    if (view?.findViewById<LinearLayout>(R.id.gameCommentsCounter) != null) {
                        view?.findViewById<LinearLayout>(R.id.gameCommentsCounter)?.visibility =
                                view?.findViewById<RecyclerView>(R.id.gameComments)?.visibility ?: View.GONE
                    }
                }
            }
        }
    }

    /**
     * Shows the coin balance in the game and standby views. The standby count hides at zero or
     * below.
     */
    override fun onProfile(profile: UserProfile) {
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.gameNotes)?.text = profile.coins.toString()
            view?.findViewById<TextView>(R.id.standbyNotesNum)?.text = profile.coins.toString()
            view?.findViewById<TextView>(R.id.standbyNotesNum)
                    ?.let { setVisi(it, profile.coins > 0) }
        }
    }

    /**
     * The same image goes to the standby avatar, the progress knob and every answer button.
     */
    override fun onUserImage(userImage: Bitmap, loading: Boolean) {
        activity?.runOnUiThread {
            view?.findViewById<ImageView>(R.id.standbyProfile)?.setImageBitmap(userImage)
            view?.findViewById<ImageView>(R.id.gameProgressBarKnobProfile)
                    ?.setImageBitmap(userImage)
            for (button in gameButtons) {
                button.setUserImage(userImage)
            }
        }
    }


    /**
     * Replaces the inline field's text; without a view nothing happens.
     */
    fun updateComment(text: String) {
        view?.findViewById<TextView>(R.id.gameComment)?.text = text
    }

    /**
     * Forwards the text to the model; without a model nothing is sent.
     */
    fun sendComment(text: String) {
        airing?.postComment(text)
    }

    @Suppress("MagicNumber")
    private fun updateTimer() {
        // Returns at once when animateUntil is null. This is how hideCard stops a running loop
        // without removing its posted ticks.
        @Suppress("NAME_SHADOWING")
        val animateUntil = animateUntil ?: return

        val msLeft = animateUntil - TimeUtils.now()

        // Start the countdown sound for the last three seconds
        if (msLeft >= 3000) {
            // When at least 3000 ms remain and the sound is not playing, a start is posted for the
            // moment 3000 ms remain. Example: 8000 ms left posts it 5000 ms ahead.
            if (countDownSound?.isPlaying != true) {
                handler?.postDelayed({
                    countDownSound?.start()
                }, msLeft - 3000)
            }
        }

        // Seconds round up: 7400 ms gives 8, 1 ms gives 1, and 0 or less gives 0. The display is
        // capped at 10, so 15000 ms shows 10.
        val sLeft = if (msLeft > 0)
            (msLeft / 1000).toInt() + 1
        else
            0
        val shownSeconds = minOf(sLeft, 10)

        val text = shownSeconds.toString()
        // While the number on screen is unchanged, the loop polls again in 250 ms without
        // restarting the animations.
        if (view!!.findViewById<TextView>(R.id.gameTimerCounter).text == text) {
            handler?.postDelayed({ updateTimer() }, 250)
            return
        }

        // Clears the previous animations and resets the shadow's offset before the new number
        // animates.
        view!!.findViewById<TextView>(R.id.gameTimerCounter).clearAnimation()
        view!!.findViewById<TextView>(R.id.gameTimerCounterShadow).clearAnimation()
        view!!.findViewById<TextView>(R.id.gameTimerCounterShadow).translationX = 0f
        view!!.findViewById<TextView>(R.id.gameTimerCounterShadow).translationY = 0f
        view!!.findViewById<TextView>(R.id.gameTimerCounter).text = text
        view!!.findViewById<TextView>(R.id.gameTimerCounterShadow).text = text

        // Nonzero numbers shrink from 1 to 0.7 over 1000 ms. The final 0 grows from 0.75 to 1 in
        // 100 ms.
        val startScale = if (shownSeconds > 0) 1f else 0.75f
        val endScale = if (shownSeconds > 0) 0.7f else 1f
        val duration = if (shownSeconds > 0) 1000L else 100L
        view!!.findViewById<View>(R.id.gameTimerCounter).scaleIn(duration, startScale, endScale)
        val anim = AnimationSet(false)
        anim.addAnimation(view!!.findViewById<View>(R.id.gameTimerCounterShadow).scaleIn(
                duration, startScale, endScale
        ))
        // The shadow moves from its place to the offset stored for the shown number.
        anim.addAnimation(view!!.findViewById<View>(R.id.gameTimerCounterShadow).translate(
                duration,
                0f, COUNTER_ANIMATION[shownSeconds].first, 0f,
                COUNTER_ANIMATION[shownSeconds].second, 0
        ))
        // Only the final 0 keeps its end offset. Earlier numbers spring back when their animation
        // ends.
        anim.fillAfter = (shownSeconds == 0)
        view!!.findViewById<TextView>(R.id.gameTimerCounterShadow).startAnimation(anim)

        // Frame = milliseconds elapsed in the last 10 s × LOTTIE_FPS / 1000. Example: 7000 ms left
        // gives 3000 × 29.97 / 1000 = 89.91, so frame 90. More than 10000 ms left clamps to frame
        // 0.
        view!!.findViewById<LottieAnimationViewEx>(R.id.gameTimerBackground).setFrame(
                (Math.max(0, (10000 - msLeft)) * LOTTIE_FPS / 1000.0).roundToInt())
        view!!.findViewById<LottieAnimationViewEx>(R.id.gameTimerBackground).resumeAnimation()

        // At zero the buttons lock and hideQuestion runs 2 s later. Nothing is posted again, so
        // the loop ends.
        if (shownSeconds <= 0) {
            disableButtons()
            handler?.postDelayed({
                airing?.hideQuestion()
            }, 2000)
        } else {
            handler?.postDelayed({ updateTimer() }, 250)
        }
    }

    /**
     * The model's counters are read on the UI thread when the post runs, not when this method is
     * called.
     */
    internal fun updateProgressBar() {
        activity?.runOnUiThread {
            val inGame = airing?.isGameRunning() ?: true
            val currentQuestion: Int = airing!!.currentQuestion
            val correctQuestions: Int = airing!!.correctQuestions
            val eliminated: Boolean = airing!!.eliminated
            val totalQuestions: Int = airing!!.totalQuestions

            updateProgressBar(inGame, currentQuestion,
                    correctQuestions, eliminated, totalQuestions)
        }
    }

    private fun updateProgressBar(
            inGame: Boolean,
            currentQuestion: Int,
            correctQuestions: Int,
            eliminated: Boolean,
            totalQuestions: Int
    ) {
        // Outside a game every progress part is hidden; inside a game the invite button is hidden
        // instead.
        if (!inGame) {
            setVisi(view!!.findViewById<FrameLayout>(R.id.gameProgressBar), false)
            setVisi(view!!.findViewById<ImageView>(R.id.gameProgressBarKnobProfile), false)
            setVisi(view!!.findViewById<ImageView>(R.id.gameProgressBarGhost), false)
            setVisi(view!!.findViewById<ProgressBar>(R.id.gameProgressBarCircle), false)
            return
        } else {
            setVisi(view!!.findViewById<Button>(R.id.gameInvite), false)
        }

        setVisi(view!!.findViewById<FrameLayout>(R.id.gameProgressBar), true)
        setVisi(view!!.findViewById<ImageView>(R.id.gameProgressBarKnobProfile), true)
        setVisi(view!!.findViewById<ImageView>(R.id.gameProgressBarGhost), true)
        setVisi(view!!.findViewById<ProgressBar>(R.id.gameProgressBarCircle), true)

        val bars: Array<ProgressBar?> = arrayOf(
                view!!.findViewById<ProgressBar>(R.id.gameProgressBarCircle)
        )

        // The open question counts as correct ahead of its result unless the player is eliminated.
        // Example: current 3, correct 2, total 12 gives progress 25 and secondary 25; when
        // eliminated, secondary is 2/12, which truncates to 16.
        val progressCorrect = if (eliminated || correctQuestions >= currentQuestion)
            correctQuestions
        else
            correctQuestions + 1

        // Both percentages truncate toward zero.
        bars.forEachIndexed { i, it ->
            it?.progress = (currentQuestion / totalQuestions.toFloat()
                    * 100f).toInt()
            it?.secondaryProgress = (progressCorrect / totalQuestions.toFloat()
                    * 100f).toInt()
        }
        // The ghost marker shows only for an eliminated player.
        setVisi(view!!.findViewById<ImageView>(R.id.gameProgressBarGhost), eliminated)
    }

    /**
     * A swipe starts only outside the winners state and only for drags more horizontal than
     * vertical. Its direction must also match the panel: positive x while the list is showing,
     * zero or negative x while it is hidden.
     */
    fun startDrag(dragTotal: PointF) {
        if (airing?.state?.value is AiringViewState.ShowWinners) {
            return
        }

        if (Math.abs(dragTotal.x) < Math.abs(dragTotal.y)) {
            return
        }

        val swipeLeft = dragTotal.x > 0
        if (commentsShowing xor swipeLeft) {
            return
        }

        commentsSwiping = true
    }

    fun updateDrag(dragTotal: PointF) {
        if (commentsSwiping) {
            if (view!!.findViewById<RecyclerView>(R.id.gameComments) != null) {
                // While the list is showing it follows x directly; while hidden it is placed at
                // its width minus x.
                @Suppress("NAME_SHADOWING") val dragTotal = if (commentsShowing) dragTotal.x
                else {
                    view!!.findViewById<RecyclerView>(R.id.gameComments).width
                            .toFloat() - dragTotal.x
                }
                // Clamped to 0 through the list's width. Example: showing, width 400 and x 120
                // give translationX 120; x 500 gives 400.
                val setTo =
                        Math.max(0f, Math.min(view!!.findViewById<RecyclerView>(R.id.gameComments)
                                .width.toFloat(), dragTotal))
                view!!.findViewById<RecyclerView>(R.id.gameComments).translationX = setTo
            }
        }
    }

    fun stopDrag(dragTotal: PointF) {
        if (commentsSwiping && view!!.findViewById<RecyclerView>(R.id.gameComments) != null) {
            val width = view!!.findViewById<RecyclerView>(R.id.gameComments).width.toFloat()
            // Releasing past a third of the width toggles the panel. Example: a width of 300 needs
            // |x| above 100.
            @Suppress("MagicNumber") if (Math.abs(dragTotal.x) > width / 3) {
                commentsShowing = !commentsShowing
            }

            // The list snaps fully in or out, and the comment input follows the panel.
            view!!.findViewById<RecyclerView>(R.id.gameComments).translationX =
                    if (commentsShowing) 0f else width
            view!!.findViewById<ConstraintLayout>(R.id.gameCommentContainer)
                    .let { setVisi(it!!, commentsShowing) }
            commentsSwiping = false

            // The first time the panel is hidden, the hint fades in over 300 ms and hides 3000 ms
            // after the fade ends. Any other release hides the hint.
            if (!commentsShowing && !commentsArrowShown) {
                commentsArrowShown = true
                view!!.findViewById<ConstraintLayout>(R.id.swipeLeftContainer)?.let {
                    setVisi(
                            it,
                            true
                    )
                }
                @Suppress("MagicNumber")
                view!!.findViewById<ConstraintLayout>(R.id.swipeLeftContainer)?.let {
                    it.fadeIn(300)?.let {
                        it.setAnimationListener(
                                animationEndListener {
                                    handler?.postDelayed({
                                        view?.findViewById<ConstraintLayout>(R.id.swipeLeftContainer)
                                                ?.let { container -> setVisi(container, false) }
                                    }, 3000)
                                }
                        )
                    }
                }
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.swipeLeftContainer)?.let {
                    setVisi(
                            it,
                            false
                    )
                }
            }
        } else if (dragTotal.y < -100) {
            // Without a swipe, an upward drag of more than 100 px while the input is hidden
            // reopens it. This happens only in question, vote or answer states and only when
            // currentQuestion equals totalQuestions, and it also opens the dialog.
            if (view!!.findViewById<ConstraintLayout>(R.id.gameCommentContainer)?.let {
                        getVisi(
                                it
                        )
                    } != true) {
                val state = airing?.state?.value
                if (state is AiringViewState.ShowAnswer
                        || state is AiringViewState.ShowVotes
                        || state is AiringViewState.ShowQuestion) {
                    val question = airing?.currentQuestion
                    if (question == airing?.totalQuestions) {
                        setVisi(view!!.findViewById(R.id.gameCommentContainer), true)
                        openCommentDialog()
                    }
                }
            }
        }
    }

    internal fun showReconnecting() {
        // Banner setup: does nothing when the layout has no banner.
        if (view!!.findViewById<FrameLayout>(R.id.viewConnectingServer) == null) return

        // Resets the banner and dots before every show, so an interrupted run starts over. The
        // banner starts 50 px up and transparent, the dots at 0.4; it slides in over 300 ms and
        // then starts the dot cycle.
        view!!.findViewById<FrameLayout>(R.id.viewConnectingServer).translationY = -50f
        setVisi(view!!.findViewById<FrameLayout>(R.id.viewConnectingServer), true)
        view!!.findViewById<FrameLayout>(R.id.viewConnectingServer).alpha = 0f
        view!!.findViewById<FrameLayout>(R.id.viewConnectingServerDot1).alpha = 0.4f
        view!!.findViewById<FrameLayout>(R.id.viewConnectingServerDot2).alpha = 0.4f
        view!!.findViewById<FrameLayout>(R.id.viewConnectingServerDot3).alpha = 0.4f

        @Suppress("MagicNumber")
        view!!.findViewById<FrameLayout>(R.id.viewConnectingServer).animate()
                .setInterpolator(FastOutSlowInInterpolator()).setDuration(300).translationY(0f)
                .alpha(1f).withEndAction {
                    animateReconnecting()
                }
    }

    /**
     * Each step brightens the target over 300 ms, then dims it while the next dot starts (1, then
     * 2, then 3, then 1). The cycle stops once the banner is no longer visible, and a null target
     * also ends it.
     */
    internal fun animateReconnecting(target: View?) {
        target?.let { target ->
            target.animate().setDuration(300).alpha(1f)
                    .withEndAction {
                        // Dim the dot again and light up the next one while the banner is shown
                        target.animate().setDuration(300).alpha(0.4f)
                        val next = when (target.id) {
                            R.id.viewConnectingServerDot1 -> R.id.viewConnectingServerDot2
                            R.id.viewConnectingServerDot2 -> R.id.viewConnectingServerDot3
                            else -> R.id.viewConnectingServerDot1
                        }
                        val banner = view?.findViewById<FrameLayout>(R.id.viewConnectingServer)
                        if (banner != null && getVisi(banner)) {
                            animateReconnecting(view?.findViewById<FrameLayout>(next))
                        }
                    }
        }
    }

    private fun animateReconnecting() {
        animateReconnecting(view?.findViewById<FrameLayout>(R.id.viewConnectingServerDot1))
    }

    /**
     * Slides the banner up 50 px and fades it out over 300 ms before hiding it. The dot cycle sees
     * it hidden at its next step and stops.
     */
    internal fun hideReconnecting() {
        view!!.findViewById<FrameLayout>(R.id.viewConnectingServer).animate()
                .setInterpolator(FastOutSlowInInterpolator()).setDuration(300).translationY(-50f)
                .alpha(0f).withEndAction {
                    setVisi(view!!.findViewById<FrameLayout>(R.id.viewConnectingServer), false)
                }
    }

    companion object {

        private val ARG_AIRING = "airing"

        private const val PROGRESS_BAR_RED_START = 0
        private const val PROGRESS_BAR_GREEN_START = 255
        private const val PROGRESS_BAR_BLUE_START = 132
        private const val PROGRESS_BAR_RED_END = 12
        private const val PROGRESS_BAR_GREEN_END = 219
        private const val PROGRESS_BAR_BLUE_END = 236

        /**
         * Frame rate of the timer background animation, used to turn milliseconds into a frame
         * number.
         */
        private const val LOTTIE_FPS = 29.97

        /**
         * Eleven (x, y) end offsets for the counter's shadow, indexed by the shown number 0 to 10.
         * The cap at 10 in updateTimer keeps the index in range.
         */
        private val COUNTER_ANIMATION = arrayOf(
                Pair(-12f, -10f),
                Pair(-12f, -10f),
                Pair(22f, -12f),
                Pair(20f, 4f),
                Pair(16f, 10f),
                Pair(3f, 15f),
                Pair(-20f, 12f),
                Pair(-21f, 3f),
                Pair(-12f, -12f),
                Pair(0f, -17f),
                Pair(15f, -15f)
        )

        /**
         * Sets the model before the fragment is attached, so subscribeEvents finds it in
         * onActivityCreated.
         */
        fun newInstance(airing: AiringViewModel): GameFragment {
            val fragment = GameFragment()
            fragment.setModel(airing)
            return fragment
        }

    }

    /**
     * Callbacks the host activity provides: invites with their source, lifeline help, and a
     * profile reload after a win.
     */
    interface Listener {

        fun invite(from: EventReport.InviteFriendsFrom)

        fun openLifelinesHelp()

        fun reloadProfile()
    }
}
