/*
 * Both touch hooks return false, so the pager never intercepts a drag from its children and never
 * consumes a touch itself.
 */
package co.belvazo.outoftune.util

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * Pages change only through currentItem; touches never swipe.
 */
class NonSwipeableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    override fun onTouchEvent(ev: MotionEvent?) = false
    override fun onInterceptTouchEvent(ev: MotionEvent?) = false
}
