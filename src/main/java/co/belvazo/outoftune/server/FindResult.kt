/*
 * Load balancer lookup result: JSON ip_address mapped to ipAddress, plus a password.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

data class FindResult(
    @SerializedName("ip_address") val ipAddress: String,
    val password: String
)
