package co.belvazo.outoftune.util

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ColorsTest {

    @Test
    fun `each ARGB byte is blended as an unsigned value between the two colours`() {
        val start = 0xFFA5D6A7.toInt()
        val end = 0xFF2E7D32.toInt()

        assertArrayEquals(intArrayOf(start, end), Colors.partialGradient(start, end, 0f, 1f))
        // Red 0xA5 and 0x2E half way give 0x69 (not a wrap through negative bytes).
        assertArrayEquals(intArrayOf(start, 0xFF69A96C.toInt()), Colors.partialGradient(start, end, 0f, 0.5f))
        assertArrayEquals(intArrayOf(0x80FFFFFF.toInt(), 0x407F7F7F), Colors.partialGradient(0x80FFFFFF.toInt(), 0x00000000, 0f, 0.5f))
    }
}
