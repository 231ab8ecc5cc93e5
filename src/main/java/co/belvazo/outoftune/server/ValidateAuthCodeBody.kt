/*
 * Pairs a phone number with a code, sent together as one request body.
 */
package co.belvazo.outoftune.server

data class ValidateAuthCodeBody(
    val phone: String,
    val code: String
)
