/*
 * Retrofit interface for the main game server's REST calls. Each method only builds a Call, which
 * the caller must execute or enqueue. The login flow chains: getAuthCode, then validateAuthCode,
 * whose UpdateTokenBody result fits updateToken's body.
 */
package co.belvazo.outoftune.server

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface FtwServer {

    @GET("config")
    fun getConfig(): Call<Map<String, Any>>

    @GET("authcode")
    fun getAuthCode(
        @Query(
            value = "phone",
            encoded = true
        ) phone: String
    ): Call<Any>

    @POST("validate_authcode")
    fun validateAuthCode(@Body validateAuthCodeBody: ValidateAuthCodeBody): Call<UpdateTokenBody>

    @PUT("profile/token")
    fun updateToken(@Body updateToken: UpdateTokenBody): Call<UserProfile>

    @GET("profile/me")
    fun getProfile(): Call<UserProfile>

    @PUT("profile/me")
    fun updateProfile(@Body update: UpdateProfileBody): Call<UserProfile>

    @GET("invite")
    fun getInviteText(): Call<Invite>

    @POST("profile/cashout")
    fun cashout(@Body cashout: CashoutBody): Call<Any>

    @GET("guide")
    fun getGuide(@Query("gid") gid: String): Call<Airings>
}
