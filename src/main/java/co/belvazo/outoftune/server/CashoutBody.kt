package co.belvazo.outoftune.server

/**
 * The payout address of a cash-out request; the JSON key is simply email.
 */
data class CashoutBody(val email: String)
