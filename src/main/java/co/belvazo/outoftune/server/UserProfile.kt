/*
 * Profile as returned by the profile endpoints. SerializedName maps the snake_case JSON keys to
 * these property names.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

data class UserProfile(
    @SerializedName("coins_balance") val coins: Int,
    @SerializedName("usd_balance") val balance: Int,
    val image: String,
    val name: String?,
    @SerializedName("referral_code") val referralCode: String?,
    @SerializedName("has_referred") val hasReferred: Boolean,
    @SerializedName("paypal_email") val paypalEmail: String?
)
