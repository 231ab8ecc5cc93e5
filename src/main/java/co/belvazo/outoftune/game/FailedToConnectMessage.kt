/*
 * Returns a failed-to-connect text that embeds the stored reason and code.
 */
package co.belvazo.outoftune.game

class FailedToConnectMessage(private val reason: String,
                             private val code: Int) : () -> String {
    override fun invoke() = "onFailedToConnect($reason, $code)"

}
