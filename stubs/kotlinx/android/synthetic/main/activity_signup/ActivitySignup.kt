// Stands in for the kotlin-android-extensions plugin's generated accessors of the activity_signup
// layout's views (the plugin does not work with this compiler): each one is findViewById of its id.
package kotlinx.android.synthetic.main.activity_signup

import android.app.Activity
import android.widget.TextView
import android.widget.VideoView
import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.NonSwipeableViewPager

val Activity.signupPager: NonSwipeableViewPager get() = findViewById(R.id.signupPager)
val Activity.signupVideo: VideoView get() = findViewById(R.id.signupVideo)
val Activity.signupError: TextView get() = findViewById(R.id.signupError)
