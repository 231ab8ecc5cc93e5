/*
 * A compound view for one lifeline button whose look depends on a theme attribute and its current
 * LifeLineState. Attribute value 0 picks the fifty-fifty drawables and any other value picks skip.
 * The owner pushes state and cost through updateState, which redraws through update. A click
 * callback registered with onClick is told whether the lifeline was available. Touch-down plays a
 * sound through the hosting activity.
 */
package co.belvazo.outoftune.game

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.LottieAnimationViewEx
import co.belvazo.outoftune.util.animationEndListener
import co.belvazo.outoftune.util.scaleIn
import co.belvazo.outoftune.util.setVisi

import mu.KotlinLogging

class Lifeline(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet) {
  private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
  /**
   * The typed array is read only for the lifeline field below and is recycled in init, so it must
   * not be read after that.
   */
  private val typedArr = context.theme.obtainStyledAttributes(attributeSet, R.styleable.LifeLine, 0, 0)
  private val lifeline = typedArr.getInt(R.styleable.LifeLine_lifeline, 0) // 0-Fifty/Fifty, 1-Skip
  private var state: LifeLineState = LifeLineState.AVAILABLE
  private val logger = KotlinLogging.logger("oot.${Lifeline::class.java.simpleName}")
  private var cost: Int? = null

  init {
    // Inflates the layout into this view itself, so the findViewById calls in update and onClick
    // find its children.
    inflater.inflate(R.layout.lifeline, this)
    typedArr.recycle()
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    // update needs the inflated children; until updateState is called, it draws the AVAILABLE look
    // and keeps the layout's own cost text.
    update()
  }

  fun updateState(newState: LifeLineState?, cost: Int?) {
    // A null state falls back to AVAILABLE; a null cost is stored as well and leaves the shown
    // cost text unchanged.
    this.state = if (newState == null) LifeLineState.AVAILABLE else newState
    this.cost = cost
    update()
  }

  fun onClick(f: (sufficientCoinsAvailable: Boolean) -> Unit) {
    setOnClickListener(object : OnClickListener {
      override fun onClick(p0: View?) {
        // Only AVAILABLE plays the animation and scales the view from 1 to 1.3, then down to 1.15,
        // in two steps of 150. Every other state, including AVAILABLE_LATER, calls f(false).
        if (state == LifeLineState.AVAILABLE) {
          findViewById<LottieAnimationViewEx>(R.id.lifelineButtonAnimation).setVisi(true)
          findViewById<LottieAnimationViewEx>(R.id.lifelineButtonAnimation).playAnimation()
          scaleIn(150, scaleFrom = 1f, scaleTo = 1.3f).setAnimationListener(animationEndListener { scaleIn(150, scaleFrom = 1.3f, scaleTo = 1.15f) })
          f(true)
          return
        }
        f(false)
      }
    })
  }

  private fun update() {
    // JUST_USED and OTHER_LIFELINE_USED reach the empty branch, which keeps whatever look the
    // previous state set.
    when (state) {
      LifeLineState.NOT_ENOUGH_COINS -> {
        background = ContextCompat.getDrawable(context, R.drawable.lifeline_background_disabled)
        findViewById<ImageView>(R.id.lifelineIcon).setImageResource(if (lifeline == 0) R.drawable.fifty_fifty_disabled else R.drawable.skip_disabled)
        findViewById<TextView>(R.id.lifelineCost).setTextColor(ContextCompat.getColor(context, R.color.lifeline_not_enough))
        findViewById<ImageView>(R.id.lifelineNote).setImageResource(R.drawable.lifenote_mini)
        alpha = 1.0f
      }
      LifeLineState.UNAVAILABLE -> {
        background = ContextCompat.getDrawable(context, R.drawable.lifeline_background_disabled)
        findViewById<ImageView>(R.id.lifelineIcon).setImageResource(if (lifeline == 0) R.drawable.fifty_fifty_disabled else R.drawable.skip_disabled)
        findViewById<TextView>(R.id.lifelineCost).setTextColor(ContextCompat.getColor(context, R.color.lifeline_unavailable))
        findViewById<ImageView>(R.id.lifelineNote).setImageResource(R.drawable.lifenote_mini_disabled)
        alpha = 1.0f
      }
      LifeLineState.AVAILABLE_LATER -> {
        background = ContextCompat.getDrawable(context, R.drawable.lifeline_background)
        findViewById<ImageView>(R.id.lifelineIcon).setImageResource(if (lifeline == 0) R.drawable.fifty_fifty else R.drawable.skip)
        findViewById<TextView>(R.id.lifelineCost).setTextColor(ContextCompat.getColor(context, R.color.lifeline_available))
        findViewById<ImageView>(R.id.lifelineNote).setImageResource(R.drawable.lifenote_mini)
        // Same look as AVAILABLE but at half opacity; clicks still report false.
        alpha = 0.5f
      }
      LifeLineState.AVAILABLE -> {
        background = ContextCompat.getDrawable(context, R.drawable.lifeline_background)
        findViewById<ImageView>(R.id.lifelineIcon).setImageResource(if (lifeline == 0) R.drawable.fifty_fifty else R.drawable.skip)
        findViewById<TextView>(R.id.lifelineCost).setTextColor(ContextCompat.getColor(context, R.color.lifeline_available))
        findViewById<ImageView>(R.id.lifelineNote).setImageResource(R.drawable.lifenote_mini)
        alpha = 1.0f
      }
      else -> {}
    }
    if (cost != null) {
      findViewById<TextView>(R.id.lifelineCost).text = "$cost"
    }
  }

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    // Requires the view's context to be an FTWActivity, or the cast throws. The sound depends on
    // the state, and the touch still goes to the normal handler.
    if (event != null && event.action == MotionEvent.ACTION_DOWN) {
      (context as FTWActivity).playSFX(if (state == LifeLineState.AVAILABLE) R.raw.lifeline else R.raw.unavailable_click)
    }
    return super.onTouchEvent(event)
  }
}
