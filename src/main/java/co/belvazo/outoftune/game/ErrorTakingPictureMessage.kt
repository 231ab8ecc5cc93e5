/*
 * A singleton lambda that always returns the fixed picture-taking error text.
 */
package co.belvazo.outoftune.game

object ErrorTakingPictureMessage : () -> String {
    override fun invoke() = "Error taking picture"
}
