/*
 * Returns a text that embeds the aspect ratio given at construction.
 */
package co.belvazo.outoftune.game

class StreamAspectRatioChangedMessage(private val aspectRatio: Float) : () -> String {
    override fun invoke() = "onStreamAspectRatioChanged($aspectRatio)"
}
