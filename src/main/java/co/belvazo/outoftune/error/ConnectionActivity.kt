/*
 * Shows the connection error screen; its try-again button waits 500 ms and then calls gotoActivity
 * with SplashActivity, so the user starts again from the splash screen.
 */
package co.belvazo.outoftune.error

import android.os.Bundle
import android.widget.Button
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.R
import co.belvazo.outoftune.splash.SplashActivity
import mu.NamedKLogging

class ConnectionActivity: FTWActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_error_connection)
		findViewById<Button>(R.id.tryAgainButton).setOnClickListener { tryAgain() }
	}

	private fun tryAgain() {
		// The delay is posted on the inherited handler, so the click listener returns at once.
		handler.postDelayed({gotoActivity(SplashActivity::class.java)}, 500)
	}

	companion object: NamedKLogging(ConnectionActivity::class.java.simpleName)
}
