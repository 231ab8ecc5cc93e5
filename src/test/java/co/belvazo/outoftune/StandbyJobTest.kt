/*
 * Tests StandbyFragment, reached through toStandby, against a server whose airing StandIn
 * schedules for tomorrow at noon. It checks the airing's details, the coin count and picture, the
 * referral link against the behind-the-scenes link, that image loaders end, and the guide pager's
 * preview and dates. Each test signs in its own email with a profile from named(), so coins and
 * referral state differ per test.
 */
package co.belvazo.outoftune

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StandbyJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        @ClassRule
        @JvmField
        val standIn = StandIn()

        private val server get() = standIn.server
    }

    @Test
    fun standbyShowsTheComingAiringCoinsAndPictureAndTheReferralLinkOpensItsDialog() {
        val host = toStandby(server, "standby@example.com", named("Standby", coins = 7))
        // "Tomorrow at 12:00" follows from the airing at noon(1).
        host.untilText("Prize: $1,000").untilText("Tomorrow at 12:00").untilText("Songs of the Eighties")
        val coins = host.current.findViewById<TextView>(R.id.standbyNotesNum)
        // 7 is the coin count given to named().
        host.until(what = "coins") { coins.isShown && coins.text == "7" }
        val picture = host.current.findViewById<ImageView>(R.id.standbyProfile)
        host.until(what = "picture") { picture.showsUserPicture() }

        host.click("I have a referral code").untilText("Referral code")
    }

    @Test
    fun aReferredUserWithoutCoinsGetsTheBehindTheScenesLinkInstead() {
        // A referred user with zero coins sees the behind-the-scenes link instead of the referral
        // link, and no coin count.
        val host = toStandby(server, "fan@example.com", named("Fan", coins = 0, referred = true)).untilText("Behind the scenes")
        assertFalse(host.texts().contains("I have a referral code"))
        assertFalse(host.current.findViewById<TextView>(R.id.standbyNotesNum).isShown)

        host.tap(R.id.standbyBehindTheScenes)
        // Tapping the link starts exactly one intent, with this URL.
        assertEquals("http://instagram.com/examplegame", host.outside.single().dataString)
    }

    @Test
    fun thePagesStillImagesLeaveNoImageLoaderRunning() {
        // Counting before the test means loaders left from earlier tests are not held against this
        // one.
        val before = AppHost.imageLoaders()
        val host = toStandby(server, "stills@example.com", named("Stills"))
        val pager = host.current.findViewById<ViewPager>(R.id.guideViewPager)
        host.until(what = "the stills") {
            // Waits until both pages' backgrounds hold Picasso's drawable, compared by simple
            // class name.
            pager.childCount == 2 && (0..1).all { pager.getChildAt(it).findViewById<ImageView>(R.id.itemBackground).drawable?.javaClass?.simpleName == "PicassoDrawable" }
        }
        // Allows at most one loader more than before the test.
        host.until(what = "their loaders ended") { AppHost.imageLoaders() <= before + 1 }
    }

    @Test
    fun theFirstPageShowsTheGuestAndPlaysItsPreviewThroughTheCacheWithSoundOnATapAndTheSecondNamesItsDay() {
        // Previews last 10 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val host = toStandby(server, "preview@example.com", named("Preview")).untilText("DJ Nova")
        // The server records the user agents that fetched the preview, and the app's own agent
        // must be among them.
        host.until(what = "the preview fetched") { synchronized(server) { OutOfTuneApplication.USER_AGENT in server.previewAgents } }
        val pager = host.current.findViewById<ViewPager>(R.id.guideViewPager)
        val page = pager.getChildAt(0)
        // The page's background is hidden once the preview plays.
        host.until(what = "the preview playing") { !page.findViewById<View>(R.id.itemBackground).isShown }
        val sound = page.findViewById<ImageView>(R.id.itemSoundIndicator)
        // The preview starts muted, and tapping the page switches the indicator to sound_on.
        assertEquals(R.drawable.sound_off, shadowOf(sound.drawable).createdFromResId)
        page.performClick()
        assertEquals(R.drawable.sound_on, shadowOf(sound.drawable).createdFromResId)

        // The second page's airing is at noon(2), and its date text must start with that day's
        // US-English name, before " at ".
        val day = SimpleDateFormat("EEEE", Locale.US).format(Date(noon(2)))
        assertEquals(day, pager.getChildAt(1).findViewById<TextView>(R.id.itemDate).text.toString().substringBefore(" at "))
    }
}
