/*
 * Retrofit interface that asks the load balancer where a service for a gid lives. Both calls
 * return a FindResult with an address and a password.
 */
package co.belvazo.outoftune.server

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ServiceLoadBalancer {

    @GET("find/{gid}/{service}")
    fun findService(
        @Path("gid") gid: String,
        @Path("service") service: String,
        @Query("force") force: Boolean
    ): Call<FindResult>

    /**
     * Same as findService with the service path segment fixed to "edge".
     */
    @GET("find/{gid}/edge")
    fun findEdge(@Path("gid") gid: String, @Query("force") force: Boolean): Call<FindResult>
}
