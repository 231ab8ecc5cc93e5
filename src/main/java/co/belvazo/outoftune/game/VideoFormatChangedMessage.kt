/*
 * Builds, on each call, a text reporting the video format, width and height.
 */
package co.belvazo.outoftune.game

class VideoFormatChangedMessage(private val format: String,
                                private val width: Int,
                                private val height: Int) : () -> String {
    override fun invoke() = "onVideoFormatChanged($format, $width, $height)"
}
