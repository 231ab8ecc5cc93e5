/*
 * Partial profile update: under Gson's default settings, null fields are left out of the JSON.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

data class UpdateProfileBody(
    val image: String? = null,
    val name: String? = null,
    @SerializedName("referred_by") val referredBy: String? = null
)
