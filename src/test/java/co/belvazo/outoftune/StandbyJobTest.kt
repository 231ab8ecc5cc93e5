package co.belvazo.outoftune

import android.widget.ImageView
import android.graphics.drawable.BitmapDrawable
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StandbyJobTest {

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer().start()
            System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, server.baseUrl)
            // Tomorrow at noon.
            val noon = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
            server.startAiring(noon.timeInMillis - System.currentTimeMillis())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    @Test
    fun standbyShowsTheComingAiringCoinsAndPictureAndTheReferralLinkOpensItsDialog() {
        val host = toStandby(server, "standby@example.com", named("Standby", coins = 7))
        host.untilText("Prize: $1,000").untilText("Tomorrow at 12:00").untilText("Songs of the Eighties")
        val coins = host.current.findViewById<android.widget.TextView>(R.id.standbyNotesNum)
        host.until(what = "coins") { coins.isShown && coins.text == "7" }
        val picture = host.current.findViewById<ImageView>(R.id.standbyProfile)
        host.until(what = "picture") { picture.drawable is BitmapDrawable }

        host.click("I have a referral code").untilText("Referral code")
    }
}
