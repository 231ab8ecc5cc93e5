/*
 * Maps true to 1 and false to 0.
 */
package co.belvazo.outoftune.util

val Boolean.int: Int
    get() = if (this) 1 else 0
