// Replacement for the RotateLoading view: start() shows it turning (an arc drawn under a rotation
// animation), stop() stops and hides it.
package com.victor.loading.rotate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

class RotateLoading(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Colour and width are fixed here, not read from attrs as the library's view does through
     * loading_color and loading_width.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 6 * resources.displayMetrics.density
    }

    fun start() {
        visibility = VISIBLE
        startAnimation(RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 1000
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        })
    }

    fun stop() {
        clearAnimation()
        visibility = GONE
    }

    override fun onDraw(canvas: Canvas) {
        if (animation == null) return
        val inset = paint.strokeWidth
        canvas.drawArc(inset, inset, width - inset, height - inset, 0f, 270f, false, paint)
    }
}
