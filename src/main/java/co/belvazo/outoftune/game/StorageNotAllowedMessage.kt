/*
 * A singleton lambda that always returns the fixed storage-permission text.
 */
package co.belvazo.outoftune.game

object StorageNotAllowedMessage : () -> String {
    override fun invoke() = "Storage not allowed"
}
