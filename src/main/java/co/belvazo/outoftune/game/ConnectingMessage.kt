/*
 * A singleton lambda that always returns the fixed connecting text.
 */
package co.belvazo.outoftune.game

object ConnectingMessage : () -> String {
    override fun invoke() = "onConnecting()"
}
