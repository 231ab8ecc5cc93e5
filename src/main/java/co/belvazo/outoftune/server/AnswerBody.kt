/*
 * Carries a nullable qid string and an integer aid.
 */
package co.belvazo.outoftune.server

data class AnswerBody(val qid: String?, val aid: Int)
