/*
 * Blends two packed colours byte by byte.
 */
package co.belvazo.outoftune.util

import java.nio.ByteBuffer

object Colors {
    /**
     * Returns two colours, the blends at fractions start and end, where 0 gives c1 and 1 gives c2.
     * Each of the four bytes is mixed separately and truncated, e.g. bytes 0 and 255 at 0.5 give
     * 127.
     */
    fun partialGradient(c1: Int, c2: Int, start: Float, end: Float): IntArray {
        val first = ByteBuffer.allocate(4).putInt(c1).array().map { it.toInt() and 0xFF }
        val second = ByteBuffer.allocate(4).putInt(c2).array().map { it.toInt() and 0xFF }
        return first.zip(second).map { (f, s) ->
            Pair((f * (1 - start) + s * start).toInt().toByte(), (f * (1 - end) + s * end).toInt().toByte())
        }.unzip().toList().map { ByteBuffer.wrap(it.toByteArray()).int }.toIntArray()
    }
}
