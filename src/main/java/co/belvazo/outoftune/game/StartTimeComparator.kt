/*
 * Orders AiringInfo items by start time, casting each argument; null start times sort first.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.server.AiringInfo

internal class StartTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as AiringInfo).startTime, (b as AiringInfo).startTime)
}
