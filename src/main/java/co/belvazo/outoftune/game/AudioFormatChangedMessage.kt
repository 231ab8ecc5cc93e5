/*
 * Builds a text line on each call that reports the audio format, channel count and sample rate.
 */
package co.belvazo.outoftune.game

class AudioFormatChangedMessage(private val format: String,
                                private val channels: Int,
                                private val sampleRate: Int) : () -> String {
    override fun invoke() = "onAudioFormatChanged($format, $channels, $sampleRate)"
}
