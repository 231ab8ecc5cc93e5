/*
 * A singleton lambda that always returns the fixed image-cropping error text.
 */
package co.belvazo.outoftune.game

object ErrorCroppingImageMessage : () -> String {
    override fun invoke() = "Error cropping image"
}
