/*
 * Carries a list of disabled flags, one Boolean per position.
 */
package co.belvazo.outoftune.server

data class FiftyFiftyResponse(val disabled: List<Boolean>)
