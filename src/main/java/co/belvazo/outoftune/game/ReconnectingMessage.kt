/*
 * A singleton lambda that always returns the fixed reconnecting text.
 */
package co.belvazo.outoftune.game

object ReconnectingMessage : () -> String {
    override fun invoke() = "onReconnecting()"

}
