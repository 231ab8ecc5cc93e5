/*
 * Builds, on each call, a bitrate-change text from the stored bitrate, levels array and count.
 */
package co.belvazo.outoftune.game

class StreamBitrateChangedMessage(private val bitrate: Int,
                                  private val levels : IntArray,
                                  private val count: Int
) : () -> String {
    override fun invoke() : String = "onStreamBitrateChanged($bitrate, $levels, $count)"
}
