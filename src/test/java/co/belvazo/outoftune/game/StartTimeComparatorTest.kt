/*
 * Checks that StartTimeComparator puts a guide's AiringInfo entries in ascending startTime order,
 * so the airing that starts soonest comes first.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.server.AiringInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTimeComparatorTest {

    @Test
    fun `the guide's airings sort earliest first, so the game screen takes the next one to start`() {
        // Every airing built here matches the others in all fields but airid and startTime, so the
        // order the test sees can only come from the start time.
        fun airing(airid: String, startTime: Long) = AiringInfo(gid = "g", airid = airid, title = null,
                isRunning = false, startTime = startTime, videoStreams = emptyList(), questions = 5, state = 0,
                prize = 100, performer = null, lifelines = null, theme = null, guest = null, prizeSurprise = false,
                backgroundUrl = null, backgroundStillUrl = null, backgroundType = null, badgeUrl = null,
                specialGuest = null, specialGuestImageUrl = null)

        // The list is deliberately out of order, and "late" starts at 3_000_000_000_000, beyond
        // the Int range, so the comparison has to hold for full Long values.
        val guide = listOf(airing("late", 3_000_000_000_000), airing("early", 1_000), airing("mid", 2_000_000))

        assertEquals(listOf("early", "mid", "late"), guide.sortedWith(StartTimeComparator()).map { it.airid })
    }
}
