// Stands in for the kotlin-android-extensions plugin's generated accessors of the game_button
// layout's views, on the View that holds them (the plugin does not work with this compiler): each one
// is findViewById of its id.
package kotlinx.android.synthetic.main.game_button.view

import android.support.constraint.Guideline
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.belvazo.outoftune.R

val View.answerProfile: ImageView get() = findViewById(R.id.answerProfile)
val View.questionText: TextView get() = findViewById(R.id.questionText)
val View.answerText: TextView get() = findViewById(R.id.answerText)
val View.answerCount: TextView get() = findViewById(R.id.answerCount)
val View.barGuide: Guideline get() = findViewById(R.id.barGuide)
val View.answerBar: View get() = findViewById(R.id.answerBar)
