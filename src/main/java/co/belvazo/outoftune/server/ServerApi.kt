/*
 * Wraps the game server's per-label REST endpoints and a separate load-balancer service behind
 * callback methods that report a Result of value or CallError. Each public method names a Labels
 * entry or a load-balancer call and hands it to one of the private call overloads. Those overloads
 * optionally wait for a Firebase ID token, store it in the shared fbToken, and then enqueue the
 * request. Per-label Retrofit services are built on first use from the base URL returned by
 * Endpoints and cached per instance. Lambda callbacks are wrapped in CallHandler so Retrofit can
 * invoke them.
 */
package co.belvazo.outoftune.server

import co.belvazo.outoftune.BuildConfig
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getError
import com.google.firebase.auth.FirebaseAuth
import mu.KotlinLogging
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The given OkHttpClient is shared by the load-balancer service and every per-label service this
 * instance builds.
 */
class ServerApi(private val httpClient: OkHttpClient) {
    /**
     * The label string, not the enum name, is the key for Endpoints.get and the endpoint cache, so
     * FIFTY is looked up as "5050".
     */
    private enum class Labels(val label: String) {
        AIRING_STATE("airing_state"),
        ANSWER("answer"),
        AUTHCODE("authcode"),
        CASHOUT("cashout"),
        COMMENT("comment"),
        CONFIG("config"),
        EXTRALIFE("extralife"),
        FIFTY("5050"),
        GUIDE("guide"),
        INVITE("invite"),
        PROFILE_GET("profile_get"),
        PROFILE_PUT("profile_put"),
        TOKEN("token"),
        SKIP("skip"),
        VALIDATE("validate_authcode"),
    }

    private val logger = KotlinLogging.logger("oot.${ServerApi::class.java.simpleName}")

    companion object {
        const val GID = "oot"
        // Starts as null and is overwritten with the newest ID token each time an authenticated
        // call resolves one; it lives in the companion object, so all instances share it.
        var fbToken: String? = null

        // Fixed once from the build type: rehearsal and dev builds get their own hosts, and any
        // other build type uses the production host.
        private val VIDEO_LB_BASE_URL =
            when (BuildConfig.BUILD_TYPE) {
                "rehearsal" -> "https://service-lb-rehearsal.gameshow.example/v2/"
                "dev" -> "https://service-lb-dev.gameshow.example/v2/"
                else -> "https://service-lb.gameshow.example/v2/"
            }
    }

    /**
     * Maps a label string to its built service. A label is stored only after Endpoints returns a
     * URL for it, so a failed lookup is tried again on the next call.
     */
    private var endpoints = HashMap<String, FtwServer>()

    /**
     * Built eagerly at construction with a fixed base URL, unlike the per-label services, which
     * are built lazily.
     */
    private val serviceLoadBalancer: ServiceLoadBalancer = Retrofit.Builder()
        .baseUrl(VIDEO_LB_BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(httpClient)
        .build()
        .create(ServiceLoadBalancer::class.java)

    fun getEndpoint(label: String): FtwServer? {
        var origEndpoint = endpoints[label]
        if (origEndpoint != null) return origEndpoint
        var endpoint = Endpoints.get(label)
        if (endpoint == null) return null
        if (!endpoint.endsWith("/")) {
            endpoint += "/"
        }
        origEndpoint = Retrofit.Builder()
            .baseUrl(endpoint)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()
            .create(FtwServer::class.java)
        endpoints[label] = origEndpoint
        return origEndpoint
    }

    /**
     * Without requireToken, the endpoint is resolved and the call sent at once. With it, both
     * steps wait until the token task completes. In either path, a missing endpoint returns
     * without invoking the callback.
     */
    private fun <T> call(
        label: Labels,
        f: (FtwServer) -> Call<T>,
        callback: Callback<T>,
        requireToken: Boolean = true,
    ) {
        if (!requireToken) {
            val endpoint = getEndpoint(label.label) ?: return
            f(endpoint).enqueue(callback)
        } else {
            val currentUser = FirebaseAuth.getInstance().currentUser
            if (currentUser == null) {
                logger.error("requesting authenticated call without user")
                return
            }
            // Requests run only after the ID token resolves; getIdToken(false) may return the
            // cached token rather than forcing a refresh. If there is no user, the request is
            // never sent and the callback is never invoked; if the token task fails or no token
            // comes back, the callback gets the failure.
            currentUser.getIdToken(false).addOnCompleteListener {
                if (!it.isSuccessful) {
                    logger.error("failed to refresh token")
                    // The Call argument is null because no Retrofit call has been made yet, so
                    // callback implementations must accept a null call.
                    callback.onFailure(null, it.exception)
                    return@addOnCompleteListener
                }
                val token = it.result?.token
                if (token == null) {
                    logger.error("Got empty token")
                    // The task succeeded here, so it.exception is null and onFailure receives a
                    // null throwable.
                    callback.onFailure(null, it.exception)
                    return@addOnCompleteListener
                }
                // The token is stored before the endpoint lookup, so it is updated even when the
                // request is then dropped for lack of an endpoint.
                fbToken = token
                val endpoint = getEndpoint(label.label) ?: return@addOnCompleteListener
                f(endpoint).enqueue(callback)
            }
        }
    }

    /**
     * Uses the same token handling as the label overload, but for calls that bypass the endpoint
     * cache, such as the load-balancer service. f is invoked only after the token resolves.
     */
    private fun <T> call(
        f: () -> Call<T>,
        callback: Callback<T>,
        requireToken: Boolean = true,
    ) {
        if (!requireToken) {
            f().enqueue(callback)
        } else {
            val currentUser = FirebaseAuth.getInstance().currentUser
            if (currentUser == null) {
                logger.error("requesting authenticated call without user")
                return
            }
            currentUser.getIdToken(false).addOnCompleteListener {
                if (!it.isSuccessful) {
                    logger.error("failed to refresh token")
                    callback.onFailure(null, it.exception)
                    return@addOnCompleteListener
                }
                val token = it.result?.token
                if (token == null) {
                    logger.error("Got empty token")
                    callback.onFailure(null, it.exception)
                    return@addOnCompleteListener
                }
                fbToken = token
                f().enqueue(callback)
            }
        }
    }

    /**
     * Wraps the Result lambda in a CallHandler for the label overload above; the cast only changes
     * the value type to the T? that CallHandler's constructor takes.
     */
    private fun <T> call(
        label: Labels,
        f: (FtwServer) -> Call<T>,
        callback: (Result<T, CallError>) -> Unit,
        requireToken: Boolean = true,
    ) {
        call(label, f, CallHandler<T>(callback as (Result<T?, CallError>) -> Unit), requireToken)
    }

    /**
     * Does the same wrapping as above, for the overload without a label.
     */
    private fun <T> call(
        f: () -> Call<T>,
        callback: (Result<T, CallError>) -> Unit,
        requireToken: Boolean = true,
    ) {
        call(f, CallHandler<T>(callback as (Result<T?, CallError>) -> Unit), requireToken)
    }

    fun getProfile(callback: (Result<UserProfile, CallError>) -> Unit) {
        // Uses the default requireToken, so with no signed-in user nothing is sent and the
        // callback never fires.
        call(Labels.PROFILE_GET, FtwServer::getProfile, callback)
    }

    fun getInviteText(callback: (Result<Invite, CallError>) -> Unit) {
        call(Labels.INVITE, FtwServer::getInviteText, callback)
    }

    /**
     * Each profile update sends an UpdateProfileBody with only one field set; the other fields
     * keep their defaults.
     */
    fun updateProfileImage(
        image: String,
        callback: (Result<UserProfile, CallError>) -> Unit,
    ) {
        call(
            Labels.PROFILE_PUT,
            { it.updateProfile(UpdateProfileBody(image = image)) },
            callback,
        )
    }

    fun updateProfileName(
        name: String,
        callback: (Result<UserProfile, CallError>) -> Unit,
    ) {
        call(
            Labels.PROFILE_PUT,
            { it.updateProfile(UpdateProfileBody(name = name)) },
            callback,
        )
    }

    fun updateReferrer(
        code: String,
        callback: (Result<UserProfile, CallError>) -> Unit,
    ) {
        call(
            Labels.PROFILE_PUT,
            { it.updateProfile(UpdateProfileBody(referredBy = code)) },
            callback,
        )
    }

    fun updateToken(
        token: String,
        callback: (Result<UserProfile, CallError>) -> Unit,
    ) {
        call(
            Labels.TOKEN,
            { it.updateToken(UpdateTokenBody(token)) },
            callback,
        )
    }

    fun getGuide(callback: (Result<Airings, CallError>) -> Unit) {
        // Guide, config, auth-code and auth-code validation requests pass false, so they run
        // without a signed-in user.
        call(Labels.GUIDE, { it.getGuide(GID) }, callback, false)
    }

    fun getConfig(callback: (Result<Map<String, Any>, CallError>) -> Unit) {
        call(Labels.CONFIG, FtwServer::getConfig, callback, false)
    }

    fun cashout(
        email: String,
        callback: (Result<Any, CallError>) -> Unit,
    ) {
        call(Labels.CASHOUT, { it.cashout(CashoutBody(email)) }, callback)
    }

    fun getAuthCode(
        phone: String,
        callback: (Result<Any, CallError>) -> Unit,
    ) {
        call(Labels.AUTHCODE, { it.getAuthCode(phone) }, callback, false)
    }

    fun validateAuthCode(
        phone: String,
        code: String,
        callback: (Result<String?, CallError>) -> Unit,
    ) {
        call(
            Labels.VALIDATE,
            { it.validateAuthCode(ValidateAuthCodeBody(phone, code)) },
            {
                // Reduces the response body to its token field; a null body or a null token gives
                // Ok(null).
                if (it is Ok) {
                    callback(Ok(it.get()?.token))
                } else {
                    // The !! holds because an Err always carries its error.
                    callback(Err(it.getError()!!))
                }
            },
            false,
        )
    }

    fun findVideo(
        force: Boolean,
        callback: (Result<String?, CallError>) -> Unit,
    ) {
        // Goes through the overload without a label and with the default requireToken, so a
        // signed-in user is needed; force is passed to the load balancer unchanged.
        call(
            { serviceLoadBalancer.findEdge(GID, force) },
            {
                if (it is Ok) {
                    // Success yields the edge's ipAddress, which may be null.
                    callback(Ok(it.get()?.ipAddress))
                } else if ((it.getError() as? HttpCallError)?.statusCode == 503) {
                    // a 503 from the load balancer is reported as a full service, not as an error
                    callback(Ok("MaxCapacity"))
                } else {
                    // Any other failure is passed on unchanged, whether it is an HTTP error such
                    // as a 500 or an error that is not an HttpCallError.
                    callback(Err(it.getError()!!))
                }
            },
        )
    }

    /**
     * Works like findVideo but for a named service and without the 503 mapping, so a 503 arrives
     * as an Err.
     */
    fun findService(
        service: String,
        force: Boolean,
        callback: (Result<String?, CallError>) -> Unit,
    ) {
        call(
            { serviceLoadBalancer.findService(GID, service, force) },
            {
                if (it is Ok) {
                    callback(Ok(it.get()?.ipAddress))
                } else {
                    callback(Err(it.getError()!!))
                }
            },
        )
    }
}
