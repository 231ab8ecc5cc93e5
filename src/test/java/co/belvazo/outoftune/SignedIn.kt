package co.belvazo.outoftune

import co.belvazo.outoftune.game.GameActivity
import co.belvazo.outoftune.game.StandbyFragment
import co.belvazo.outoftune.onboard.OnboardActivity
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.server.Profile
import standin.server.StandInServer

/**
 * Runs the app from its launcher to the standby screen as the signed-in user email, whose profile on
 * server is made by profile (from the user's server address) and who has been through onboarding.
 */
fun toStandby(server: StandInServer, email: String, profile: (String) -> Profile): AppHost {
    val app = RuntimeEnvironment.getApplication() as OutOfTuneApplication
    // Picasso's provider, which a device gets from Picasso's own manifest.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    app.getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit().putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
    // The app's singletons outlive a test: start without the last test's user and guide.
    app.logout()
    Guide.airings.value = listOf()
    val auth = FirebaseAuth.getInstance()
    auth.signInWithEmailAndPassword(email, "secret")
    val host = AppHost().until(what = "sign-in") { auth.currentUser != null }
    synchronized(server) { server.profiles[auth.uid!!] = profile(server.baseUrl) }
    host.launch().until(GameActivity::class.java)
    return host.until(20_000, "standby") { host.current.fragmentManager.findFragmentById(R.id.fragmentContainer) is StandbyFragment }
}

/** A named user's profile with coins and a balance in cents. */
fun named(name: String, coins: Int = 5, cents: Int = 0, referred: Boolean = false, code: String = "ABC234") = { base: String ->
    Profile(coins, cents, "${base}images/profile1.png", name, code, referred)
}
