/*
 * A singleton lambda that always returns the fixed camera-permission text.
 */
package co.belvazo.outoftune.game

object CameraNotAllowedMessage : () -> String {
    override fun invoke() = "Camera not allowed"
}
