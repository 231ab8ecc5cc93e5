/*
 * Listener that sets its view to GONE when the animation ends; with a null view it does nothing.
 */
package co.belvazo.outoftune.util

import android.view.View
import android.view.animation.Animation

class HideOnEnd(val view: View?) : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation?) {
        view?.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationStart(animation: Animation?) {
    }

}
