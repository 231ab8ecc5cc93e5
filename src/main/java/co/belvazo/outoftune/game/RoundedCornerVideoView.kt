/*
 * Video view whose picture is drawn clipped to a rounded rectangle. Each layout pass rebuilds the
 * clip path from the view's new size with a 15dp corner radius. dispatchDraw then applies that
 * path to the canvas before the superclass draws, so the clip always matches the latest layout.
 */
package co.belvazo.outoftune.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.widget.VideoView

class RoundedCornerVideoView : VideoView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int):super(context, attrs, defStyleAttr) {}


    internal var corners = Path()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.resources.displayMetrics).toInt()
        Log.i(TAG, "onLayout: $radius")

        corners = Path()
        // The path uses local coordinates starting at 0,0, because the canvas in dispatchDraw is
        // in view space.
        corners.addRoundRect(0F, 0F, (right - left).toFloat(), (bottom - top).toFloat(), radius.toFloat(), radius.toFloat(), Path.Direction.CW)

        super.onLayout(changed, left, top, right, bottom)
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.clipPath(corners)
        super.dispatchDraw(canvas)
    }

    companion object {

        private val TAG = RoundedCornerVideoView::class.java.name
    }
}
