package co.belvazo.outoftune.util

import java.nio.ByteBuffer

object Colors {
    /**
     * Blends each ARGB byte separately, returning the colours at the start and end fractions;
     * start 0 and end 1 return c1 and c2.
     */
    fun partialGradient(c1: Int, c2: Int, start: Float, end: Float): IntArray {
        val first = ByteBuffer.allocate(4).putInt(c1).array()
        val second = ByteBuffer.allocate(4).putInt(c2).array()
        return first.zip(second).map { (f, s) ->
            Pair((f * (1 - start) + s * start).toByte(), (f * (1 - end) + s * end).toByte())
        }.unzip().toList().map { ByteBuffer.wrap(it.toByteArray()).int }.toIntArray()
    }
}
