/*
 * Loads a table from endpoint names to URLs out of a JSON file in a storage bucket, then serves
 * lookups from that table. load builds a Retrofit client over the given OkHttpClient and fetches
 * EndpointsMapping asynchronously. It resolves each endpoint's id through the mapping's urls map
 * into the shared endpoints table. isLoaded and get only read that table, so they give useful
 * results only after load has reported Ok.
 */
package co.belvazo.outoftune.server

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import mu.KotlinLogging
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Endpoints {

    private val logger = KotlinLogging.logger("oot.${this::class.java.simpleName}")
    var endpoints = HashMap<String, String>()
    /**
     * The when subject is a fixed string, so the rehearsal bucket is always chosen.
     */
    private val ENDPOINTS_URL = when ("rehearsal") {
        "rehearsal" -> {
            "https://storage.googleapis.com/ftw-rehearsal.appspot.com/"
        }
        "dev" -> {
            "https://storage.googleapis.com/ftw-dev.appspot.com/"
        }
        else -> "https://storage.googleapis.com/ftw-production.appspot.com/"
    }

    fun load(httpClient: OkHttpClient, callback: (Result<Unit, CallError>) -> Unit) {
        val retrofit = Retrofit.Builder()
            .baseUrl(ENDPOINTS_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()
        val api = retrofit.create(EndpointsApi::class.java)
        val list = api.load()
        list.enqueue(object : Callback<EndpointsMapping> {
            override fun onResponse(call: Call<EndpointsMapping>, response: Response<EndpointsMapping>) {
                // Retrofit leaves the body null on a non-2xx status, which is reported as a
                // failure.
                val mapping = response.body()
                if (mapping == null) {
                    logger.error { "Endpoints response empty" }
                    callback(Err(CallError()))
                    return
                }
                mapping.endpoints.entries.forEach {
                    val key = it.key
                    val value = it.value
                    val url = mapping.urls[value]
                    // A single unresolved id clears the whole table and stops the loop, so
                    // isLoaded turns false.
                    if (url == null) {
                        endpoints.clear()
                        logger.error { "Cannot find url with id ${value}" }
                        callback(Err(CallError()))
                        return
                    }
                    logger.info("${key} = ${url}")
                    endpoints[key] = url
                }
                callback(Ok(Unit))
            }

            override fun onFailure(call: Call<EndpointsMapping>, t: Throwable) {
                logger.error("Load endpoints list failed", t)
                callback(Err(CallError()))
            }
        })
    }

    fun isLoaded(): Boolean {
        // Any stored entry counts as loaded; a successful load with an empty mapping reads as not
        // loaded.
        return endpoints.size > 0
    }

    /**
     * Returns null and logs an error when the name is absent, including before load has completed.
     */
    fun get(endpoint: String): String? {
        val url = endpoints[endpoint]
        if (url!= null) {
            return url
        }
        logger.error("Cannot find endpoint: " + endpoint)
        return null
    }
}
