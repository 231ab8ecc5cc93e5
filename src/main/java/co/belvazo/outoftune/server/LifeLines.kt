/*
 * Lifeline kinds: SerializedName maps JSON strings such as "5050" to constants; label repeats that
 * string for code outside Gson.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

enum class LifeLines(val label: String) {
    @SerializedName("5050")
    FIFTY("5050"),
    @SerializedName("extralife")
    EXTRALIFE("extralife"),
    @SerializedName("skip")
    SKIP("skip")
}
