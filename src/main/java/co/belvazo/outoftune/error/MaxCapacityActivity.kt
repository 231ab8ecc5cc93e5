/*
 * Shows the max-capacity error screen, whose close button ends the app.
 */
package co.belvazo.outoftune.error

import android.os.Bundle
import android.widget.Button
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.R
import mu.NamedKLogging
import kotlin.system.exitProcess

class MaxCapacityActivity: FTWActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_error_maxcapacity)

		findViewById<Button>(R.id.closeButton).setOnClickListener { close() }
	}

	private fun close() {
		// The task is moved to the background first, then exitProcess(-1) stops the whole process
		// with a nonzero status.
		moveTaskToBack(true)
		exitProcess(-1)
	}

	companion object: NamedKLogging(MaxCapacityActivity::class.java.simpleName)
}
