/*
 * A singleton lambda that always returns the fixed source-connected text.
 */
package co.belvazo.outoftune.game

object SourceConnectedMessage : () -> String {
    override fun invoke() = "onSourceConnected()"
}
