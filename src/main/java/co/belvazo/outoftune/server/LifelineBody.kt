/*
 * Request body whose qid may be null.
 */
package co.belvazo.outoftune.server

data class LifelineBody(val qid: String?)
