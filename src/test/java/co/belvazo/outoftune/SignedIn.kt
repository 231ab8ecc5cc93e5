package co.belvazo.outoftune

import android.app.DialogFragment
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.belvazo.outoftune.game.GameActivity
import co.belvazo.outoftune.game.StandbyFragment
import co.belvazo.outoftune.onboard.OnboardActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.server.Profile
import standin.server.StandInServer
import java.io.OutputStream
import java.util.Calendar

/** Noon, days from today. */
fun noon(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }.timeInMillis

/**
 * A test class's rule: the stand-in server, started before the class's tests with the app pointed at
 * it and its airing scheduled for tomorrow at noon (unless airingTomorrow is false), shut down after them.
 */
class StandIn(private val airingTomorrow: Boolean = true) : ExternalResource() {
    lateinit var server: StandInServer
        private set

    override fun before() {
        server = StandInServer().start()
        System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, server.baseUrl)
        if (airingTomorrow) server.startAiring(noon(1) - System.currentTimeMillis())
    }

    override fun after() = server.shutdown()
}

/**
 * Runs the app from its launcher to the standby screen as the signed-in user email, whose profile on
 * server is made by profile (from the user's server address) and who has been through onboarding.
 */
fun toStandby(server: StandInServer, email: String, profile: (String) -> Profile): AppHost {
    val app = RuntimeEnvironment.getApplication() as OutOfTuneApplication
    app.getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit().putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
    // The app's singletons outlive a test: start without the last test's user and guide.
    app.logout()
    Guide.airings.value = listOf()
    val auth = FirebaseAuth.getInstance()
    auth.signInWithEmailAndPassword(email, "secret")
    val host = AppHost().until(what = "sign-in") { auth.currentUser != null }
    synchronized(server) { server.profiles[auth.uid!!] = profile(server.baseUrl) }
    host.launch().until(GameActivity::class.java, 30_000)
    return host.until(30_000, "standby") { host.current.fragmentManager.findFragmentById(R.id.fragmentContainer) is StandbyFragment }
}

/** A named user's profile with coins and a balance in cents. */
fun named(name: String, coins: Int = 5, cents: Int = 0, referred: Boolean = false, code: String = "ABC234") = { base: String ->
    Profile(coins, cents, "${base}images/profile1.png", name, code, referred)
}

/** Taps the shown view with this id in the front-most window that has one. */
fun AppHost.tap(id: Int): AppHost {
    val view = windows().reversed().firstNotNullOfOrNull { find(it) { v -> v.id == id && v.isShown } }
    checkNotNull(view) { "no view ${app.resources.getResourceEntryName(id)} on screen: ${texts()}" }.performClick()
    step()
    return this
}

/** The view of the dialog shown under this tag. */
fun AppHost.dialog(tag: String): View = (current.fragmentManager.findFragmentByTag(tag) as DialogFragment).view!!

/** Whether this shows the user's picture as loaded last. */
fun ImageView.showsUserPicture() = CurrentProfile.userBitmap.let { it != null && (drawable as? BitmapDrawable)?.bitmap === it }

/** The text of the error banner shown last. */
fun banner(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()

/** Writes a small photo, as a camera or a gallery has it. */
fun photo(out: OutputStream) = out.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
