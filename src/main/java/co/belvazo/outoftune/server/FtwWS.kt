/*
 * A JSON-RPC 2.0 client that runs over an OkHttp WebSocket. connect fetches a Firebase ID token,
 * stores it in ServerApi.fbToken, asks serverApi.findService for the service address and then
 * opens a wss socket with this object as listener. call sends a numbered request and keeps its
 * callback and a timeout task in pendingRequests until onMessage resolves it by id. Messages that
 * carry a method go to the callbacks given to registerNotify instead. Close and failure events
 * fail the pending requests or schedule a reconnect unless disconnect has set IDLE. Every access
 * to pendingRequests holds the lock on this.
 */
package co.belvazo.outoftune.server

import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.util.Variable
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.get
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import mu.KotlinLogging
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * retryConnect is the delay in milliseconds before reconnect calls connect again, 4000 by default.
 */
open class FtwWS internal constructor(private var client: OkHttpClient, private var urlSuffix: String, private var service: String, private val retryConnect: Long = 4000L) : WebSocketListener() {
    var ws: WebSocket? = null
    private val logger = KotlinLogging.logger("oot.${FtwWS::class.java.simpleName}")
    enum class ConnectionState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, SESSION_CONFLICT }
    private var urlString: String = ""
    /**
     * Keyed by request id and read or changed only inside synchronized(this), from call,
     * onMessage, the timeout tasks, onClosing and disconnect.
     */
    private var pendingRequests = HashMap<Int, PendingRequest>()
    /**
     * One callback per method name; a second registerNotify for the same method replaces the
     * first.
     */
    private val notifications = HashMap<String, ((JsonElement?) -> Unit)>()
    private var connectedOnce = false
    /**
     * Incremented before each send, so the first request goes out with id 2.
     */
    private var id = 1
    private val gson = Gson()
    private val jsonParser = JsonParser()
    /**
     * Holds the scheduled retry so that disconnect can cancel it.
     */
    private var reconnectTask: TimerTask? = null

    var connectionState = Variable.createDefault(ConnectionState.IDLE)

    fun connect() {
        // connect may itself be running from the reconnect task, so the handle is dropped here.
        reconnectTask = null
        connectionState.value = ConnectionState.CONNECTING

        // we get a connection token from FireBase, and then start the connect
        // process from there once that resolves.
        val auth = FirebaseAuth.getInstance()
        // With no signed-in user this returns with the state left at CONNECTING and no retry
        // scheduled.
        val user = auth.currentUser ?: return
        // Passing false lets Firebase hand back its cached token unless that token has expired.
        user.getIdToken(false)?. addOnCompleteListener (object : OnCompleteListener<GetTokenResult> {
            override fun onComplete(task: Task<GetTokenResult>) {
                if (task.isSuccessful == false) {
                    logger.error("failed to refresh token")
                    reconnect()
                }
                else {
                    val token = task.result?.token
                    if (token == null) {
                        logger.error("Got empty token")
                        reconnect()
                        return
                    }
                    ServerApi.fbToken = token
                    OutOfTuneApplication.serverApi. findService(service, connectedOnce) { ip ->
                        // disconnect() came while the address was looked up: no socket is opened.
                        if (connectionState.value == ConnectionState.IDLE) return@findService
                        // get() yields null when findService reported an Err, which leads to the
                        // retry below.
                        val address = ip.get()
                        if (address == null) {
                            logger.error("Cannot get ip address for service ${service} from load balancer. Retry soon.")
                            reconnect()
                        }
                        else {
                            urlString = "wss://${address}/$urlSuffix"
                            val request = Request.Builder().url(urlString).build()
                            ws = client.newWebSocket(request, this@FtwWS)
                        }
                    }
                }
            }
        })
    }

    /**
     * The state is set before the socket is cancelled so that, with IDLE, onClosing and onFailure
     * return without scheduling a reconnect.
     */
    fun disconnect(forConflict: Boolean = false) {
        if (forConflict) {
            connectionState.value = ConnectionState.SESSION_CONFLICT
        } else {
            connectionState.value = ConnectionState.IDLE
        }
        reconnectTask?. cancel()
        reconnectTask = null

        ws?. cancel()
        ws = null
        synchronized(this) {
            for ((id, pending) in pendingRequests) {
                pending.timer.cancel()
                // Requests that are cut off locally fail with code -2 and "Closed".
                pending.callback.invoke(Err(JsonRpcError(-2, "Closed", null)))
            }
            pendingRequests.clear()
        }
    }

    /**
     * Each retry starts a new Timer, which calls connect after retryConnect milliseconds.
     */
    private fun reconnect() {
        logger.error("FTW WS Reconnecting soon")
        val task = object : TimerTask() {
            override fun run() {
                connect()
            }
        }
        reconnectTask = task
        Timer().schedule(task, retryConnect)
    }

    fun registerNotify(method: String, callback: (JsonElement?) -> Unit) {
        this.notifications[method] = callback
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        logger.info {"FTW WS ${service} Connected to $urlString, waiting for data" }
        connectionState.value = ConnectionState.CONNECTED
    }

    /**
     * Any exception, such as a missing jsonrpc or id field, non-JSON text or an exception thrown
     * by a callback, is caught and logged, and the message is dropped.
     */
    override fun onMessage(webSocket: WebSocket?, text: String?) {
        try {
            val element = jsonParser.parse(text)
            val jsonObject = element.asJsonObject

            val version = jsonObject.get("jsonrpc")
            if (version.asString != "2.0") {
                logger.error {"JSON is not JSON-RPC"}
                return
            }

            // A "method" field marks a notification; without one the message is taken as the
            // response to a call.
            if (jsonObject.has("method")) {
                // Notification
                val method = jsonObject.get("method").asString
                val callback = this.notifications[method]
                if (callback == null) {
                    logger.error { "JSONRPC Notification not processed" }
                }
                else {
                    if (jsonObject.has("params")) {
                        callback.invoke(jsonObject.get("params"))
                    } else {
                        callback.invoke(null)
                    }
                }
            }
            else {
                // Response
                synchronized(this) {
                    val id = jsonObject.get("id").asInt
                    var request = pendingRequests.get(id)
                    if (request == null) {
                        logger.error {"Response with id $id not found"}
                        return
                    }

                    // This is the timeout minus the time still left before the timer's scheduled
                    // run. For a 5000 ms timeout due at T+5000 and a response at T+1200, the
                    // result is 5000 - 3800 = 1200 ms.
                    val completionTime = request.timeout - (request.timer.scheduledExecutionTime() - Date().time)
                    logger.info { "JSONRPC Response with id $id took ${completionTime}ms: $jsonObject"}
                    // The timer task also takes this lock. If it fires late, it finds the entry
                    // already removed below and does nothing.
                    request.timer.cancel()

                    if (!jsonObject.has("error")) {
                        // The result may be any JSON value: an object, an array, a primitive or null.
                        request.callback.invoke(Ok(jsonObject.get("result")))
                    } else {
                        val gson = Gson()
                        // Gson maps the error object onto JsonRpcError by the field names code,
                        // message and data.
                        val error = gson.fromJson(jsonObject.get("error").asJsonObject, JsonRpcError::class.java)
                        request.callback.invoke(Err(error))
                    }
                    request = pendingRequests.remove(id)
                }

            }

        } catch (e: Exception) {
            logger.error(e) { "onMessage" }
        }
    }

    /**
     * The callback runs once with the result, with an error, with timeout code -1 or with close
     * code -2. It runs on OkHttp's reader thread or on a Timer thread while the lock on this is
     * held.
     */
    fun call(method: String, params: JsonElement? = null, timeout: Long = 5000, callback: (Result<JsonElement, JsonRpcError>) -> Unit) {
        this.id ++
        logger.info {"JSONRPC Call ${this.id} ${method}: ${params}"}
        val id = this.id
        val request = JsonRpcRequest("2.0", this.id, method, params)
        val json = gson.toJson(request)
        // The request is registered only if the socket accepted the frame. When ws is null or send
        // returns false, the callback is never invoked. The lock is held from the send, so a fast
        // response waits for the registration.
        synchronized(this) {
            if (this.ws?. send(json) == true) {
                val timeoutTimer = object : TimerTask() {
                    override fun run() {
                        logger.error { "JSONRPC Call timeout for ${id} ${method}" }
                        synchronized(this@FtwWS) {
                            val pending = pendingRequests.get(id)
                            if (pending != null) {
                                pending.callback.invoke(Err(JsonRpcError(-1, "Timeout", null)))
                                pendingRequests.remove(id)
                            }
                        }
                    }
                }
                this.pendingRequests[this.id] = PendingRequest(callback, timeoutTimer, timeout)
                // Every accepted call starts its own Timer for its timeout.
                Timer() . schedule(timeoutTimer, timeout)
            }
        }
    }

    /**
     * Pending requests are failed before the state check, so they end with "Closed" even after a
     * requested disconnect.
     */
    override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
        logger.info ("FTW WS " + service + " Closing: " + code + " " + reason)
        synchronized(this) {
            for ((id, pending) in pendingRequests) {
                pending.timer.cancel()
                pending.callback.invoke(Err(JsonRpcError(-2, "Closed", null)))
            }
            pendingRequests.clear()
        }

        // IDLE means disconnect was asked for, so no retry follows.
        if (connectionState.value == ConnectionState.IDLE) return

        // 4409 signals a session conflict: the user has connected on another device.
        if (code == 4409) {
            logger.warn("Got a $code: session conflict. Disconnecting.")
            disconnect(true)
        } else {
            // Any other close code marks the link as dropped and retries after retryConnect.
            connectionState.value = ConnectionState.DISCONNECTED
            reconnect()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        logger.info ("FTW WS " + service + " Closed: " + code + " " + reason)
    }

    /**
     * Pending requests are not failed here; each ends through its own timeout task.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        logger.error ("FTW WS " + service + " Failure: " + t.message)
        if (connectionState.value == ConnectionState.IDLE) return
        reconnect()
    }



    /**
     * timeout is kept so that onMessage can work out how long the response took.
     */
    internal data class PendingRequest(val callback: (Result<JsonElement, JsonRpcError>) -> Unit, val timer:TimerTask, val timeout: Long)
    /**
     * Gson turns this into {"jsonrpc":"2.0","id":n,"method":...,"params":...}. By default Gson
     * leaves out a null params.
     */
    data class JsonRpcRequest(
        val jsonrpc: String = "2.0",
        val id: Int,
        val method: String,
        val params: JsonElement?
    )

    /**
     * Besides errors sent by the server, this class makes its own errors with code -1 (Timeout)
     * and -2 (Closed).
     */
    data class JsonRpcError(
        val code: Int,
        val message: String?,
        val data: JsonElement?
    )}
