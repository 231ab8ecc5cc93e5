/*
 * Holds a winner's name, image and uid, whose JSON keys match these field names.
 */
package co.belvazo.outoftune.server

data class Winner(
    val name: String,
    val image: String,
    val uid: String
)
