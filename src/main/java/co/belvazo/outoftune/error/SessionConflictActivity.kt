/*
 * Shows the session-conflict error screen with a logout button. Logging out signs out of fbAuth if
 * it exists, calls the application's logout, and then, after 500 ms, calls gotoActivity with
 * SignupActivity.
 */
package co.belvazo.outoftune.error

import android.os.Bundle
import android.widget.Button
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.signup.SignupActivity
import mu.NamedKLogging

class SessionConflictActivity: FTWActivity(){

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_error_sessionconflict)

		findViewById<Button>(R.id.logoutButton).setOnClickListener { logout() }
	}

	private fun logout() {
		// The ?. call skips sign-out when fbAuth is null, and the rest of logout still runs.
		fbAuth?.signOut()
		(application as OutOfTuneApplication).logout()
		handler.postDelayed({gotoActivity(SignupActivity::class.java)}, 500)
	}

	companion object: NamedKLogging(SessionConflictActivity::class.java.simpleName)
}
