/*
 * Drives SignupActivity's pager: the logo page, then email (page 1), password (2) and name (3),
 * against a server with no airing. Before each test, the app is marked onboarded, logged out, its
 * analytics events cleared, and a new AppHost launched until SignupActivity shows; after each test
 * that screen is finished. Where signIn ends depends on the server. An unknown email reaches the
 * name page, a profile with a name goes to GameActivity, and a wrong password stays on page 2 with
 * an error banner. Server profiles are read and written under synchronized(server).
 */
package co.belvazo.outoftune

import android.content.Intent
import android.support.v4.view.ViewPager
import android.text.InputType
import android.text.Spanned
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import co.belvazo.outoftune.game.GameActivity
import co.belvazo.outoftune.onboard.OnboardActivity
import co.belvazo.outoftune.signup.SignupActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.server.Profile

@RunWith(RobolectricTestRunner::class)
class SignupJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        @ClassRule
        @JvmField
        val standIn = StandIn(airingTomorrow = false)

        private val server get() = standIn.server
    }

    private lateinit var host: AppHost

    @Before
    fun onboarded() {
        val app = RuntimeEnvironment.getApplication() as OutOfTuneApplication
        app.getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit().putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
        // Logging out before launch makes sign-up start with no user from an earlier test.
        app.logout()
        FirebaseAnalytics.events.clear()
        host = AppHost().launch()
        host.until(SignupActivity::class.java, 30_000)
    }

    /** Sign-up listens for profiles in a singleton: a screen left open would still take the next test's. */
    @After
    fun closeScreen() {
        // Finishing and then stepping lets the activity be destroyed before the next test
        // launches.
        host.current.finish()
        host.step()
    }

    /**
     * Zero-based: 2 is the password page and 3 the name page.
     */
    private fun page() = host.current.findViewById<ViewPager>(R.id.signupPager).currentItem

    /**
     * Searches every window, so the same helper finds fields on the pager and in the referral
     * dialog; firstNotNullOf throws if no field has this hint.
     */
    private fun field(hint: String) = host.windows().firstNotNullOf { root -> host.find(root) { it is EditText && it.hint == hint } } as EditText

    private fun type(hint: String, text: String): EditText {
        val input = field(hint)
        input.setText(text)
        return input
    }

    /** Through the logo, email and password pages to where the profile takes the user. */
    private fun signIn(email: String, password: String = "secret"): AppHost {
        // Waits for the logo page's button before tapping it.
        host.untilText("Get started").click("Get started")
        type("Email", email)
        host.click("Next")
        type("Password", password)
        // Returns without waiting, so each caller waits for the ending it expects.
        return host.click("Sign in")
    }

    /**
     * Signs an email in with "secret" and out again to learn its uid. Afterwards sign-in knows the
     * email, and a profile can be stored under the uid before the screens use it.
     */
    private fun uid(email: String): String {
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword(email, "secret")
        host.until(what = "sign-in") { auth.currentUser != null }
        return auth.uid!!.also { auth.signOut() }
    }

    /**
     * The latest event of this name, since app_open and app_close can be logged more than once.
     */
    private fun event(name: String) = FirebaseAnalytics.events.lastOrNull { it.name == name }

    @Test
    fun newEmailSignsUpNamesItselfAndOpensTheGame() {
        val links = host.current.findViewById<TextView>(R.id.signupLinks)
        val text = links.text.toString()
        assertEquals("Terms of Use, Privacy Policy, and Contest Rules", text)
        // For each word, the ClickableSpan covering its first character is clicked, and each opens
        // a view intent recorded in host.outside in click order.
        for (word in listOf("Terms", "Privacy", "Rules")) {
            (links.text as Spanned).getSpans(text.indexOf(word), text.indexOf(word) + 1, ClickableSpan::class.java).single().onClick(links)
            host.step()
        }
        assertEquals(listOf("terms", "privacy", "rules").map { "https://docs.example/$it.html" }, host.outside.map { it.dataString })
        assertTrue(host.outside.all { it.action == Intent.ACTION_VIEW })

        signIn("new@example.com").until(30_000, "name page") { page() == 3 }
        val uid = FirebaseAuth.getInstance().uid!!
        // The push token is on the server by the time the name page shows.
        assertTrue(server.profiles.getValue(uid).pushToken != null)

        val start = host.windows().firstNotNullOf { root -> host.find(root) { it is TextView && it.text == "Start playing" } }
        assertFalse(start.isEnabled)
        val name = type("Name", "Zoë O'Neil-99 the 2nd")
        // The field filters as it is typed: spaces, the apostrophe and the hyphen are dropped, and
        // the result stops at 13 characters, "ZoëONeil99the", so "2nd" is lost.
        assertEquals("ZoëONeil99the", name.text.toString())
        assertTrue(start.isEnabled)
        // Emptying the field disables Start playing again.
        type("Name", "")
        assertFalse(start.isEnabled)
        type("Name", "Zoë 99")
        host.click("Start playing").until(GameActivity::class.java, 30_000)
        // "Zoë 99" is saved without its space.
        assertEquals("Zoë99", server.profiles.getValue(uid).name)
        // Waiting for signup_name first means the app_close and app_open events below have already
        // been logged.
        host.until(what = "signup_name") { event("signup_name") != null }
        // Sign-up closes and the game screen opens, both as the signed-in user.
        assertEquals(uid, event("app_close")!!.params!!.getString("uid"))
        assertEquals(uid, event("app_open")!!.params!!.getString("uid"))
    }

    @Test
    fun knownEmailWithWrongPasswordShowsTheErrorBanner() {
        uid("known@example.com")
        // With the wrong password, the banner shows, the pager stays on page 2 and no user is
        // signed in.
        signIn("known@example.com", "wrong").untilText("Something went wrong. Please try again.", 30_000)
        assertEquals(2, page())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The keyboards asked for: an email one, and a hidden password.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field("Email").inputType)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field("Password").inputType)
        assertTrue(field("Password").transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun userWithANameGoesStraightToTheGame() {
        // A stored profile that already has a name sends sign-in straight to GameActivity, past
        // the name page.
        synchronized(server) { server.profiles[uid("named@example.com")] = Profile(5, 0, server.baseUrl + "images/profile1.png", "Named", "NAMED2") }
        signIn("named@example.com").until(GameActivity::class.java, 30_000)
    }

    @Test
    fun referralDialogOnTheNamePageRefusesAnUnknownCodeAndTakesAGoodOne() {
        val friend = Profile(5, 0, server.baseUrl + "images/profile2.png", "Friend", "FRIEND")
        // The friend's profile is stored under the key "friend" with code FRIEND and 5 coins.
        synchronized(server) { server.profiles["friend"] = friend }
        signIn("referred@example.com").until(30_000, "name page") { page() == 3 }

        host.click("I have a referral code").untilText("Referral code")
        type("Code", "NOSUCH")
        // An unknown code shows the banner and leaves the dialog open.
        host.click("Continue").until(30_000, "error banner") { ShadowToast.getLatestToast() != null }
        val banner = ShadowToast.getLatestToast().view.findViewById<TextView>(R.id.text)
        assertEquals("Can't find this referral code", banner.text)
        assertTrue(host.texts().contains("Referral code"))

        type("Code", "FRIEND")
        // A known code closes the dialog.
        host.click("Continue").until(30_000, "dialog closed") { !host.texts().contains("Referral code") }
        // The server adds a coin to the same Profile object the test holds, taking it from 5 to 6.
        assertEquals(6, friend.coins)
        assertTrue(CurrentProfile.profile!!.hasReferred)
        val used = event("used_referral")!!.params!!
        assertEquals("FRIEND", used.getString("code"))
        assertEquals(FirebaseAuth.getInstance().uid, used.getString("uid"))
        // The pager is still on the name page after the dialog closes.
        assertEquals(3, page())
    }
}
