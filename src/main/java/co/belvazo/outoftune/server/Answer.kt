/*
 * One answer choice, with its display text and vote count.
 */
package co.belvazo.outoftune.server

data class Answer(
    val text: String,
    val votes: Int
)
