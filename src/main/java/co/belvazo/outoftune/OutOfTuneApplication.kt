package co.belvazo.outoftune

import android.app.Application
import android.content.Context
import android.os.Build

import co.belvazo.outoftune.server.ServerApi
import co.belvazo.outoftune.util.EventReport

import com.github.michaelbull.result.Ok
import com.google.firebase.messaging.FirebaseMessaging

import mu.KotlinLogging
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class OutOfTuneApplication : Application() {

    companion object {
        /**
         * The system property that points all of the app's HTTP and WebSocket traffic (scheme, host
         * and port) at another server, e.g. "http://127.0.0.1:8080". Unset, the code's own hosts stay.
         */
        const val SERVER_PROPERTY = "outoftune.server"

        val USER_AGENT = "OutOfTune/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE})"

        lateinit var appContext: Context
        lateinit var httpClient: OkHttpClient
        lateinit var serverApi: ServerApi

        var gcmToken: String? = null

        private val logger = KotlinLogging.logger("oot.${OutOfTuneApplication::class.java.simpleName}")

        /**
         * Sends the device's push token to the server. The profile it returns goes to
         * CurrentProfile, which moves sign-up on; callback runs once the server has answered.
         */
        fun updateGcmToken(callback: () -> Unit) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = task.result
                if (!task.isSuccessful || token == null) {
                    logger.error(task.exception) { "Cannot get push token" }
                    callback()
                    return@addOnCompleteListener
                }
                serverApi.updateToken(token) { result ->
                    if (result is Ok) {
                        gcmToken = token
                        CurrentProfile.updateProfile(result.value)
                    }
                    callback()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        EventReport.setInstance(this)

        val server = System.getProperty(SERVER_PROPERTY)?.let { HttpUrl.get(it) }
        val builder = OkHttpClient.Builder().addInterceptor { chain ->
            var request = chain.request()
            if (server != null) {
                val url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port())
                request = request.newBuilder().url(url.build()).build()
            }
            ServerApi.fbToken?.let { request = request.newBuilder().header("Authorization", "Bearer $it").build() }
            chain.proceed(request)
        }
        httpClient = builder.build()

        serverApi = ServerApi(httpClient)
    }

    /**
     * Forgets what belongs to the signed-in user; the callers sign out of FirebaseAuth.
     */
    fun logout() {
        CurrentProfile.profile = null
        CurrentProfile.userBitmap = null
        gcmToken = null
        ServerApi.fbToken = null
    }
}
