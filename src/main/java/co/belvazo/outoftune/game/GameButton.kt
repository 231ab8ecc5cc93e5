/*
 * Draws one answer button for a quiz round and restyles it from the airing state and flags that
 * setAnswer receives. In that call it places a vote bar through the barGuide guideline, animating
 * it in the VOTES state and setting it directly in other states. It also sets which child views
 * show, the enabled and selected flags and the background. The used flag links setAnswer,
 * onTouchEvent and disableButtonIfNotSelected. setBg keeps the resource id of the background it
 * last applied so the same drawable is not loaded twice.
 */
package co.belvazo.outoftune.game

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.TransitionDrawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent

import androidx.core.animation.addListener

import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.AiringStates
import co.belvazo.outoftune.server.Answer
import co.belvazo.outoftune.util.Colors
import co.belvazo.outoftune.util.dpf
import co.belvazo.outoftune.util.setVisi

import kotlinx.android.synthetic.main.game_button.view.*

import mu.KotlinLogging

class GameButton(
    context: Context,
    attributeSet: AttributeSet
) : ConstraintLayout(context, attributeSet) {

    private val logger = KotlinLogging.logger("oot.${GameButton::class.java.simpleName}")

    private val inflater: LayoutInflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater

    /**
     * Resource id of the background setBg last applied; -1 matches no resource, so the first setBg
     * call always applies.
     */
    private var bgDrawable = -1

    init {
        inflater.inflate(R.layout.game_button, this)
    }

    /**
     * Turns true on any touch down, even while the button is disabled, and in setAnswer when the
     * answer was skipped or chosen; disableButtonIfNotSelected greys out the button only while
     * this is false.
     */
    private var used = false

    /**
     * Kept so a later setAnswer call can cancel a bar animation that is still running.
     */
    private var valueAnimator: ValueAnimator? = null

    var answer: Answer? = null

    /**
     * Stored so onFinishInflate can apply an image that was set before it ran.
     */
    private var userImage: Bitmap? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        setBg(R.drawable.game_button)

        userImage?.let {
            answerProfile.setImageBitmap(it)
        }
    }

    fun setUserImage(userImage: Bitmap) {
        this.userImage = userImage
        answerProfile.setImageBitmap(userImage)
    }

    /**
     * Several flags can be true at once; the when block resolves them in a fixed order, and only
     * the VOTES and ANSWER states ignore disabled, skipped and unSelected.
     */
    fun setAnswer(
        answer: Answer,
        total: Int,
        state: AiringStates,
        userSelected: Boolean,
        correct: Boolean,
        disabled: Boolean,
        skipped: Boolean,
        enabled: Boolean,
        unSelected: Boolean
    ) {
        this.answer = answer
        questionText.text = answer.text
        answerText.text = answer.text
        val totalVotes = total.toFloat()
        val votes = answer.votes.toFloat()

        // With no votes in total the bar and count keep their earlier values, and votes /
        // totalVotes is never computed here.
        if (total > 0) {
            valueAnimator?.cancel()

            val minPadding = 45.dpf

            // Width is 0 before the first layout, so half the screen width is used as an estimate.
            val guideViewWidth = if (width > 0) {
                width
            } else {
                val displayMetrics = DisplayMetrics()
                val windowManager = (context as Activity).windowManager
                windowManager.defaultDisplay.getMetrics(displayMetrics)

                displayMetrics.widthPixels / 2
            }

            // This is the smallest bar as a fraction of the width. For example, 45dp at density 2
            // is 90px, and on a 540px width that gives about 0.167. An answer with 1 of 100 votes
            // (0.01) is raised to 0.167, while an answer with 0 votes stays at 0.
            val minimum = minPadding / guideViewWidth

            val percentage =
                if (votes > 0) Math.max(votes / totalVotes, minimum) else 0f

            if (state == AiringStates.VOTES) {
                valueAnimator = ValueAnimator.ofFloat(0f, percentage).apply {
                    // The length scales with the bar, so a share of 0.4 animates over 600 ms.
                    duration = Math.round(percentage * 1500.0)
                    interpolator = FastOutSlowInInterpolator()
                    // ValueAnimator also calls end listeners on cancel, so a cancelled animation
                    // snaps to its own final bar and count before the next one starts.
                    addListener(onEnd = {
                        val layoutParams = barGuide.layoutParams as LayoutParams
                        layoutParams.guidePercent = percentage
                        barGuide.layoutParams = layoutParams
                        answerCount.text = "${answer.votes}"
                    })
                    addUpdateListener {
                        val layoutParams = barGuide.layoutParams as LayoutParams
                        layoutParams.guidePercent = (it.animatedValue as Float)
                        barGuide.layoutParams = layoutParams

                        // The count grows with the bar. With 20 votes and a percentage of 0.4, an
                        // animated value of 0.2 shows 10.
                        answerCount.text =
                            "${Math.round(answer.votes.toFloat() * (it.animatedValue as Float) / percentage)}"
                    }
                }
                valueAnimator?.start()
            } else {
                // Outside the VOTES state the bar jumps straight to its final width with no
                // animation.
                val layoutParams = barGuide.layoutParams as LayoutParams
                layoutParams.guidePercent = percentage
                barGuide.layoutParams = layoutParams
                answerCount.text = "${answer.votes}"
            }
        }

        questionText.setVisi(state == AiringStates.QUESTION)
        answerText.setVisi(state == AiringStates.ANSWER || state == AiringStates.VOTES)
        answerCount.setVisi(state == AiringStates.ANSWER || state == AiringStates.VOTES)
        answerBar.setVisi(state == AiringStates.ANSWER || state == AiringStates.VOTES)
        answerProfile.setVisi(
            (state == AiringStates.ANSWER || state == AiringStates.VOTES) && userSelected
        )

        setEnabled(enabled)

        // The selected state is only kept while the question is showing.
        setSelected(state == AiringStates.QUESTION && userSelected)

        alpha = 1f

        when (state) {
            AiringStates.VOTES -> {
                setBg(R.drawable.game_button_votes)
                answerBar.background = ContextCompat.getDrawable(context, R.drawable.answer_fill)
            }
            AiringStates.ANSWER -> {
                // A correct answer always gets the correct styling, whether the user picked it or
                // not. A wrong pick gets the wrong styling only when the user selected it.
                if (correct) {
                    setBg(R.drawable.game_button_correct)
                    // The start and end colours and the range from 0 to this answer's vote share
                    // are passed to Colors.partialGradient, and its result is used as the gradient
                    // colours.
                    val barBg = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        Colors.partialGradient(
                            ContextCompat.getColor(context, R.color.answer_correct_start),
                            ContextCompat.getColor(context, R.color.answer_correct_end),
                            0f,
                            votes / totalVotes
                        )
                    )
                    barBg.shape = GradientDrawable.RECTANGLE
                    barBg.cornerRadius = 100.dpf
                    answerBar.background = barBg
                } else if (userSelected) {
                    setBg(R.drawable.game_button_wrong)
                    answerBar.background = ContextCompat.getDrawable(context, R.drawable.answer_fill_wrong)
                } else {
                    setBg(R.drawable.game_button)
                    answerBar.background = ContextCompat.getDrawable(context, R.drawable.answer_fill)
                }
            }
            else -> {
                // Checked in this order: disabled, skipped, userSelected, unSelected. So a button
                // that is both disabled and selected shows as disabled and leaves used false.
                if (disabled) {
                    setBg(R.drawable.game_button_unselected)
                    questionText.setTextColor(ContextCompat.getColor(context, R.color.gray_e5))
                    used = false
                } else if (skipped) {
                    setBg(R.drawable.lifeline_background)
                    questionText.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                    used = true
                } else if (userSelected) {
                    setBg(R.drawable.game_button)
                    questionText.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                    used = true
                } else if (unSelected) {
                    setBg(R.drawable.game_button_unselected)
                    questionText.setTextColor(ContextCompat.getColor(context, R.color.gray_e5))
                    used = false
                } else {
                    setBg(R.drawable.game_button)
                    questionText.setTextColor(ContextCompat.getColor(context, R.color.game_button_text))
                    used = false
                }
            }
        }
    }

    /**
     * Called after a choice is made, to grey out and disable every button that was not touched or
     * chosen.
     */
    fun disableButtonIfNotSelected() {
        if (!used) {
            setBg(R.drawable.game_button_unselected)
            questionText.setTextColor(ContextCompat.getColor(context, R.color.gray_e5))
            isEnabled = false
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            logger.info {
                "touch down $isEnabled"
            }
            // Set before the enabled check, so even tapping a disabled button stops a later
            // disableButtonIfNotSelected call from changing it.
            used = true
            // The cast means this view only works inside an FTWActivity.
            if (isEnabled) {
                (context as FTWActivity).playSFX(R.raw.button_click)
            } else {
                (context as FTWActivity).playSFX(R.raw.unavailable_click)
            }
            background.let {
                // The press highlight runs only on a TransitionDrawable background while the
                // button is enabled. Releasing inside the button leaves the highlight on.
                if (it is TransitionDrawable && isEnabled) {
                    questionText.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                    it.startTransition(300)
                }
            }
        } else if (event?.action == MotionEvent.ACTION_UP) {
            val x = event.getX(0)
            val y = event.getY(0)
            // A release outside the bounds reverses the highlight quickly and restores the normal
            // text colour.
            if (x < 0 || x >= width || y < 0 || y >= height) {
                // user moved out of button
                background.let {
                    if (it is TransitionDrawable && isEnabled) {
                        questionText.setTextColor(ContextCompat.getColor(context, R.color.game_button_text))
                        it.reverseTransition(50)
                    }
                }
            }
        }
        // The superclass still handles the event, so click listeners and the enabled state keep
        // their default behaviour.
        return super.onTouchEvent(event)
    }

    /**
     * Skipping a repeated id keeps the current drawable instance, so a TransitionDrawable that is
     * already highlighted is not replaced by a new one in its start state.
     */
    private fun setBg(newBg: Int) {
        if (newBg != bgDrawable) {
            background = ContextCompat.getDrawable(context, newBg)
            bgDrawable = newBg
        }
    }
}
