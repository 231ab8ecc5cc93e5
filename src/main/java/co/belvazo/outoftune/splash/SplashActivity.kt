/*
 * Picks the first screen from a saved preference flag and the Firebase sign-in state, but only
 * after Endpoints.load has answered. A failed load shows ErrorDialog, and this activity, as the
 * dialog's listener, loads again from tryAgain, so each retry goes back through the same load and
 * routing.
 */
package co.belvazo.outoftune.splash

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.dialog.ErrorDialog
import co.belvazo.outoftune.game.GameActivity
import co.belvazo.outoftune.onboard.OnboardActivity
import co.belvazo.outoftune.server.Endpoints
import co.belvazo.outoftune.signup.SignupActivity
import co.belvazo.outoftune.util.EventReport

import com.github.michaelbull.result.Ok

/**
 * The launcher: onboarding on the first run, then the endpoints, then sign-up or the game screen.
 */
class SplashActivity : FTWActivity(), ErrorDialog.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The flag defaults to false, so a fresh install with no saved preferences counts as a
        // first run: an install event is reported and the endpoints are not loaded here at all.
        if (!getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(OnboardActivity.ONBOARD_PREF, false)) {
            EventReport.instance?.appInstall()
            gotoActivity(OnboardActivity::class.java)
            return
        }
        loadEndpoints()
    }

    private fun loadEndpoints() {
        // Routing waits for this callback, and only an Ok result routes.
        Endpoints.load(OutOfTuneApplication.httpClient) { result ->
            if (result is Ok) {
                route()
                return@load
            }
            // On failure the dialog depends on the network: an active, connected network means the
            // backend failed; no active network, or one not connected, means no internet.
            val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val online = connectivity.activeNetworkInfo?.isConnected == true
            ErrorDialog.show(fragmentManager, if (online) ErrorDialog.ERROR_BACKEND else ErrorDialog.ERROR_NOINTERNET)
        }
    }

    private fun route() {
        // A null fbAuth counts as signed out, the same as having no current user.
        if (fbAuth?.currentUser == null) {
            gotoActivity(SignupActivity::class.java)
            return
        }
        // The profile reload is only started here; the game screen opens without waiting for it.
        CurrentProfile.reloadProfile()
        gotoActivity(GameActivity::class.java)
    }

    /**
     * Repeats only the endpoint load, not the onboarding check.
     */
    override fun tryAgain() {
        loadEndpoints()
    }
}
