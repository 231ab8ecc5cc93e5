/*
 * Turns a Retrofit callback into one that receives a Result: a successful HTTP response gives Ok
 * with a body that may be null, and any other outcome gives Err with a CallError. A non-2xx error
 * body is parsed as JSON to extract an error code and message, with a status-only error when
 * parsing fails.
 */
package co.belvazo.outoftune.server

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result

import mu.KotlinLogging

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CallHandler<T>(private val callback: (Result<T?, CallError>) -> Unit) : Callback<T> {
    private val logger =
        KotlinLogging.logger("oot.${CallHandler::class.java.simpleName}")

    override fun onResponse(call: Call<T>?, response: Response<T>?) {
        // A null response is reported the same way as a transport failure.
        if (response == null) {
            logger.error { "Action call null response" }
            callback(Err(CallError()))
            return
        }

        if (response.isSuccessful) {
            callback(Ok(response.body()))
        } else {
            val body = response.errorBody()?.string()

            try {
                val jsonObject = if (body != null) JSONObject(body) else null
                var errorCode: String? = null
                var errorMessage: String? = null

                if (jsonObject != null) {
                    // Both snake_case and camelCase keys are checked; if both are present, the
                    // later key in the array wins.
                    arrayOf("error_code", "errorCode").forEach { key ->
                        if (jsonObject.has(key)) errorCode = jsonObject.getString(key)
                    }

                    arrayOf("error_message", "message").forEach { key ->
                        if (jsonObject.has(key)) errorMessage = jsonObject.getString(key)
                    }
                }

                logger.error { "Action server error: http ${response.code()}, internal $errorCode, message: $errorMessage" }
                callback(Err(ServerCallError(response.code(), errorCode ?: "", errorMessage ?: "")))
            } catch (e: JSONException) {
                logger.error { "Action http error: code ${response.code()}, body: $body" }
                callback(Err(HttpCallError(response.code())))
            }
        }
    }

    /**
     * Network and conversion failures arrive here; the throwable is only logged and is not passed
     * to the callback.
     */
    override fun onFailure(call: Call<T>?, t: Throwable?) {
        logger.error { "Action call failure: ${t?.message}" }
        callback(Err(CallError()))
    }
}
