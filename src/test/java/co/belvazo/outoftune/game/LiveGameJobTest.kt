package co.belvazo.outoftune.game

import co.belvazo.outoftune.AppHost
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.onboard.OnboardActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.Profile
import standin.server.StandInServer
import standin.server.Timings

@RunWith(RobolectricTestRunner::class)
class LiveGameJobTest {

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer(timings = Timings(pregame = 3000, question = 4000, hide = 1000, votes = 1500, answer = 2500, winners = 3000)).start()
            System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, server.baseUrl.removeSuffix("/"))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    @Test
    fun explore() {
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        RuntimeEnvironment.getApplication().getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit()
            .putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
        FirebaseAuth.getInstance().signInWithCustomToken("ann")
        server.profiles["ann"] = Profile(5, 0, server.baseUrl + "images/profile1.png", "Ann", "ANN234")
        val host = AppHost().launch()
        host.until(GameActivity::class.java)
        server.startAiring(3000)
        var last = ""
        val end = System.currentTimeMillis() + 50_000
        while (System.currentTimeMillis() < end) {
            host.step()
            val s = host.current.javaClass.simpleName + ": " + host.texts().joinToString(" | ")
            if (s != last) { println("[screen] ${System.currentTimeMillis() % 100000} $s"); last = s }
            if (host.texts().contains("Synthesizer")) runCatching { host.click("Synthesizer") }
        }
    }
}
