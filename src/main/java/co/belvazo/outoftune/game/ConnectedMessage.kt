/*
 * Returns a connected text that embeds the server given at construction.
 */
package co.belvazo.outoftune.game

class ConnectedMessage(private val server: String) : () -> String {
    override fun invoke() = "onConnected($server)"
}
