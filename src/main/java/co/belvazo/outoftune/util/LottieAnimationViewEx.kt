/*
 * Subclasses LottieAnimationView with only the code and XML-inflation constructors, adding nothing
 * else.
 */
package co.belvazo.outoftune.util

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView

class LottieAnimationViewEx : LottieAnimationView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
