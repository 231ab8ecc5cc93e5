/*
 * Extension helpers that start a view animation at once and return it, so callers can add
 * listeners or cancel it. Every duration and delay passed in is multiplied by SPEED_MULTI, and all
 * of them share one fast-out-slow-in interpolator. slideOut hides its view through HideOnEnd when
 * it finishes. The dp, dpf and px properties convert between dp and pixels using the system
 * display density.
 */
package co.belvazo.outoftune.util

import android.content.res.Resources
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

/**
 * Truncates toward zero, e.g. 3.dp at density 2.625 is 7.875, giving 7.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Int.dpf: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * Converts pixels back to dp, truncated, e.g. 10f.px at density 2 gives 5.
 */
val Float.px: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * One instance is reused by every helper below.
 */
private val DEFAULT_INTERPOLATOR = FastOutSlowInInterpolator()
/**
 * Multiplies every duration and delay below; it can only be set inside this file, and at 1 times
 * pass through unchanged.
 */
var SPEED_MULTI = 1
    private set

/**
 * Distance defaults to the view's height; positive values move the view down. startAnimation sets the
 * start time again, so the slide starts with the next frame whatever delayMs says: a delayed slide-out
 * would still hide a view that is shown again while it waits, as the question card is.
 */
fun View.slideOut(timeMs: Long, dist: Float? = null, delayMs: Long = 0): Animation {
    TranslateAnimation(0f, 0f,
            0f, dist ?: height.toFloat()).apply {
        duration = timeMs * SPEED_MULTI
        delayMs.takeIf { it > 0 }?.let {
            startTime = it * SPEED_MULTI
        }
        interpolator = DEFAULT_INTERPOLATOR
        // Without fillAfter the view would snap back when the animation ends, so HideOnEnd sets it
        // to GONE.
        setAnimationListener(HideOnEnd(this@slideOut))
        startAnimation(this)
        return this
    }
}

/**
 * Moves from dist below its place (the view's height by default) up to rest. The delay goes into
 * startOffset, so this slide does wait. Visibility is not changed, so the caller must make the
 * view visible.
 */
fun View.slideIn(timeMs: Long, dist: Float? = null, delayMs: Long = 0): Animation {
    TranslateAnimation(0f, 0f,
            dist ?: height.toFloat(), 0f).apply {
        duration = timeMs * SPEED_MULTI
        // A delay of zero or less leaves the start offset untouched.
        delayMs.takeIf { it > 0 }?.let {
            startOffset = it * SPEED_MULTI
        }
        interpolator = DEFAULT_INTERPOLATOR
        startAnimation(this)
        return this
    }
}

/**
 * Only alpha is animated; the view's visibility is left as it is.
 */
fun View.fadeIn(timeMs: Long): Animation {
    AlphaAnimation(0f, 1f).run {
        duration = timeMs * SPEED_MULTI
        interpolator = DEFAULT_INTERPOLATOR
        startAnimation(this)
        return this
    }
}

fun View.fadeOut(timeMs: Long): Animation {
    AlphaAnimation(1f, 0f).run {
        duration = timeMs * SPEED_MULTI
        interpolator = DEFAULT_INTERPOLATOR
        startAnimation(this)
        return this
    }
}

/**
 * Pivots on the view's centre (half its own width and height); with fillAfter the final scale
 * stays after the end.
 */
fun View.scaleIn(timeMs: Long, scaleFrom: Float = 0f, scaleTo: Float = 1f, delayMs: Long = 0, fillAfter: Boolean = false): Animation {
    ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).run {
        duration = timeMs * SPEED_MULTI
        delayMs.takeIf { it > 0 }?.let {
            startOffset = it * SPEED_MULTI
        }
        interpolator = DEFAULT_INTERPOLATOR
        setFillAfter(fillAfter)
        startAnimation(this)
        return this
    }
}

/**
 * These four offsets are absolute pixels, not fractions of the view's size.
 */
fun View.translate(timeMs: Long, xFrom: Float = 0f, xTo: Float = 0f, yFrom: Float = 0f, yTo: Float = 0f, delayMs: Long = 0, fillAfter: Boolean = false): Animation {
    TranslateAnimation(xFrom, xTo,
            yFrom, yTo).run {
        duration = timeMs * SPEED_MULTI
        delayMs.takeIf { it > 0 }?.let {
            startOffset = it * SPEED_MULTI
        }
        interpolator = DEFAULT_INTERPOLATOR
        setFillAfter(fillAfter)
        startAnimation(this)
        return this
    }
}

/**
 * The duration comes from the resource and is not scaled; only the delay is multiplied, and the
 * resource's interpolator is replaced.
 */
fun View.animateRes(res: Int, delayMs: Long = 0) {
    AnimationUtils.loadAnimation(context, res).apply {
        delayMs.takeIf { it > 0 }?.let {
            startOffset = it * SPEED_MULTI
        }
        interpolator = DEFAULT_INTERPOLATOR
        startAnimation(this)
    }
}

/**
 * Wraps a lambda that runs only when the animation ends; start and repeat are ignored.
 */
fun animationEndListener(f: () -> Unit): Animation.AnimationListener {
    return object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) = f()
        override fun onAnimationRepeat(animation: Animation?) {}
        override fun onAnimationStart(animation: Animation?) {}
    }
}
