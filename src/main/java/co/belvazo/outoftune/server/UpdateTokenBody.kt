/*
 * Single-token body, both sent to profile/token and returned by validate_authcode.
 */
package co.belvazo.outoftune.server

data class UpdateTokenBody(val token: String)
