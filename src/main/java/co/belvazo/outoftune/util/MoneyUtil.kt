/*
 * Formats a cents amount as dollars with grouping, e.g. 123456 gives $1,234.56 and 500 gives $5.
 */
package co.belvazo.outoftune.util

object MoneyUtil {
    fun format(balance: Int) = when (balance % 100) {
        0 -> "$%,d".format(balance / 100)
        else -> "$%,d.%d%d".format(balance / 100, (balance % 100) / 10, balance % 10)
    }

}
