package co.belvazo.outoftune

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.belvazo.outoftune.game.GuidePagerAdapter
import co.belvazo.outoftune.server.AiringInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import standin.server.StandInServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StandbyJobTest {

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = standInServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    @Test
    fun standbyShowsTheComingAiringCoinsAndPictureAndTheReferralLinkOpensItsDialog() {
        val host = toStandby(server, "standby@example.com", named("Standby", coins = 7))
        host.untilText("Prize: $1,000").untilText("Tomorrow at 12:00").untilText("Songs of the Eighties")
        val coins = host.current.findViewById<TextView>(R.id.standbyNotesNum)
        host.until(what = "coins") { coins.isShown && coins.text == "7" }
        val picture = host.current.findViewById<ImageView>(R.id.standbyProfile)
        host.until(what = "picture") { picture.showsUserPicture() }

        host.click("I have a referral code").untilText("Referral code")
    }

    @Test
    fun aReferredUserWithoutCoinsGetsTheBehindTheScenesLinkInstead() {
        val host = toStandby(server, "fan@example.com", named("Fan", coins = 0, referred = true)).untilText("Behind the scenes")
        assertFalse(host.texts().contains("I have a referral code"))
        assertFalse(host.current.findViewById<TextView>(R.id.standbyNotesNum).isShown)

        host.tap(R.id.standbyBehindTheScenes)
        assertEquals("http://instagram.com/examplegame", host.outside.single().dataString)
    }

    @Test
    fun guidePagesNameTheirDayAndTheFirstPlaysItsPreviewThroughTheCacheWithSoundOnATap() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val video = MockWebServer().apply { enqueue(MockResponse().setBody("preview")) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        fun airing(start: Long, preview: String? = null) = AiringInfo("oot", "air$start", null, false, start, listOf(), 4, 0, 1000,
            null, null, null, null, false, preview, null, null, null, null, null)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = ViewPager(activity).apply { id = View.generateViewId(); offscreenPageLimit = 3 }
        activity.setContentView(pager)
        val starts = listOf(System.currentTimeMillis(), noon(1), noon(3), noon(8))
        pager.adapter = GuidePagerAdapter(activity.fragmentManager, starts.mapIndexed { i, start -> airing(start, video.url("/preview.mp4").toString().takeIf { i == 0 }) }, activity)
        shadowOf(Looper.getMainLooper()).idle()

        val dates = (0 until 4).map { pager.getChildAt(it).findViewById<TextView>(R.id.itemDate).text.toString() }
        assertEquals(listOf("Today", "Tomorrow", SimpleDateFormat("EEEE", Locale.US).format(Date(starts[2])), ""), dates.map { it.substringBefore(" at ") })

        val page = pager.getChildAt(0)
        assertEquals(OutOfTuneApplication.USER_AGENT, video.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("User-Agent"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(page.findViewById<View>(R.id.itemBackground).isShown)
        val sound = page.findViewById<ImageView>(R.id.itemSoundIndicator)
        assertEquals(R.drawable.sound_off, shadowOf(sound.drawable).createdFromResId)
        page.performClick()
        assertEquals(R.drawable.sound_on, shadowOf(sound.drawable).createdFromResId)
        video.shutdown()
    }
}
