/*
 * Checks NameFilter as an Android InputFilter: anything other than a letter or digit is stripped,
 * non-ASCII letters such as ë included.
 */
package co.belvazo.outoftune.util

import android.text.SpannedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NameFilterTest {

    /**
     * The whole text is the source and the destination is empty, as when typing into an empty
     * field.
     */
    private fun filter(text: String) = NameFilter().filter(text, 0, text.length, SpannedString(""), 0, 0)

    @Test
    fun `only letters and digits are kept`() {
        assertEquals("MaryJaneON3", filter("Mary-Jane O'N 3!").toString())
        // Nothing to drop: the input stays as typed.
        assertNull(filter("Zoë99"))
    }
}
