/*
 * Checks MoneyUtil.format turning cents into dollars, with comma grouping and two cent digits
 * shown only when the amount has cents.
 */
package co.belvazo.outoftune.util

import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyUtilTest {

    @Test
    fun `cents show as dollars with grouping, whole dollars without cents`() {
        assertEquals("$12,345.67", MoneyUtil.format(1234567))
        assertEquals("$5", MoneyUtil.format(500))
        assertEquals("$5.05", MoneyUtil.format(505))
        // 90 cents keeps a zero dollar part and both cent digits.
        assertEquals("$0.90", MoneyUtil.format(90))
        assertEquals("$0", MoneyUtil.format(0))
    }
}
