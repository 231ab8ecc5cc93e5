/*
 * Checks Variable: each new subscriber first gets the current value and then every later one. Null
 * counts as a real value, a disposed subscription receives nothing more, and nulls pass through
 * RxJava operators.
 */
package co.belvazo.outoftune.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.TimeUnit

class VariableTest {

    @Test
    fun `a new subscriber gets the current value, then each new one, null included`() {
        val variable = Variable.createDefault<String?>(null)
        val first = mutableListOf<String?>()
        variable.asObservable().subscribe { first += it }
        variable.value = "a"
        val second = mutableListOf<String?>()
        variable.asObservable().subscribe { second += it }
        variable.value = null

        // first subscribed while the value was null, so it saw null, "a", null; second joined
        // after "a", so it saw "a", null.
        assertEquals(listOf(null, "a", null), first)
        assertEquals(listOf("a", null), second)
        assertEquals(null, variable.value)
    }

    @Test
    fun `a disposed subscriber gets nothing more, and nulls pass through operators that allow them`() {
        val variable = Variable.createDefault(1)
        val seen = mutableListOf<Int>()
        val subscription = variable.asObservable().subscribe { seen += it }
        // Disposing right after subscribing leaves only the initial value 1, delivered during
        // subscribe.
        subscription.dispose()
        variable.value = 2
        assertEquals(listOf(1), seen)

        val nullable = Variable.createDefault<Int?>(null)
        val batches = mutableListOf<List<Int?>>()
        // The buffer emits once it holds 2 items: the initial null and 3 form one batch, long
        // before the one-day timespan could close it.
        nullable.asObservable().buffer(1, TimeUnit.DAYS, 2).subscribe { batches += it }
        nullable.value = 3
        assertEquals(listOf(listOf(null, 3)), batches)
    }
}
