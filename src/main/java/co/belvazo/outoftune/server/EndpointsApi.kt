/*
 * Retrofit interface that fetches config/endpoints.json relative to the base URL set in
 * Endpoints.load.
 */
package co.belvazo.outoftune.server

import retrofit2.Call
import retrofit2.http.GET

interface EndpointsApi {
    @GET("config/endpoints.json")
    fun load(): Call<EndpointsMapping>
}
