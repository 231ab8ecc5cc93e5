/*
 * Keeps a live game connection for one airing. Server notifications for user state, airing state
 * and user count are parsed with Gson and written into the single airingEvent variable. Answer,
 * fifty-fifty, skip and extra-life requests are sent as calls, and their JSON replies are turned
 * into Result values for a callback. dataLoaded becomes true only after both a user state and an
 * airing state have been parsed since the connection was last connecting, idle, disconnected or in
 * session conflict. Handlers and the state subscription are set up before connect() runs, so they
 * are in place once connecting starts.
 */
package co.belvazo.outoftune.server

import co.belvazo.outoftune.util.Variable
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getError
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import mu.KotlinLogging
import okhttp3.OkHttpClient

/**
 * The airid is put straight into the connect path, so airid "a1" gives "/api/v1/connect/a1".
 */
class GameWS(client: OkHttpClient, gid: String, airid: String) :
    FtwWS(client, "/api/v1/connect/$airid", "api") {

    /**
     * Set by the two state handlers and cleared by the connection-state subscription; both must be
     * true before dataLoaded turns on.
     */
    private var airingStateLoaded = false
    private var userStateLoaded = false
    private val logger = KotlinLogging.logger("oot." + GameWS::class.java.simpleName)

    /**
     * Holds only the latest event of the three kinds, since each notification handler overwrites
     * it.
     */
    var airingEvent = Variable.createDefault<AiringEvent?>(null)
    private var gid: String = ""
    private var airid: String = ""
    /**
     * Set to true on SESSION_CONFLICT and never reset anywhere in this class.
     */
    var sessionConflict = Variable.createDefault(false)

    val gson = Gson()

    var dataLoaded = Variable.createDefault(false)

    private var disposeBag = CompositeDisposable()

    init {
        this.gid = gid
        this.airid = airid

        registerNotify("userState", this::updatedUserState)
        registerNotify("airingState", this::updatedAiringState)
        registerNotify("usersCount", this::userCountUpdate)
        registerNotify("connectionInfo") {
            logger.info { "Server connection info: $it" }
        }


        // Each drop out of a usable connection starts a new load cycle, so dataLoaded waits for
        // fresh user and airing states.
        connectionState.asObservable().subscribe { state ->
            logger.info { "Connection state set to $state" }
            when (state) {
                ConnectionState.SESSION_CONFLICT -> {
                    sessionConflict.value = true
                    userStateLoaded = false
                    airingStateLoaded = false
                    // The check means dataLoaded is written only when its value really changes.
                    if(dataLoaded.value == true)
                        dataLoaded.value = false

                }
                ConnectionState.CONNECTING, ConnectionState.IDLE, ConnectionState.DISCONNECTED -> {
                    // Mark loading state as bad and set loaded to false so anyone can monitor
                    userStateLoaded = false
                    airingStateLoaded = false
                    if (dataLoaded.value == true)
                        dataLoaded.value = false
                }
                else -> {}
            }
        }.addTo(disposeBag)

        // Connect the game
        connect()
    }

    /**
     * On success the reply body is ignored and the callback gets Ok(Unit); on failure it gets the
     * RPC error.
     */
    fun answer(qid: String, aid: Int, interval: Long, callback: (Result<Unit, JsonRpcError?>) -> Unit) {
        val params = JsonObject()
        params.addProperty("qid", qid)
        params.addProperty("aid", aid)
        params.addProperty("interval", interval)
        call("answer", params) {
            if (it is Ok) {
                logger.info { "Sent answer [$aid] for $qid successfully." }
                callback(Ok(Unit))
            } else {
                logger.error { "Send answer [$aid] for $qid failed." }
                callback(Err(it.getError()))
            }
        }
    }

    data class FiftyFiftyResponse(
        val disabled: List<Boolean>,
        val coinsBalance: Int
    )

    /**
     * Whenever a reply carries coins_balance, the result is Ok; "disabled" fills the list only if
     * it has exactly four entries, otherwise the list stays empty. A null result or a missing
     * balance gives Err(null), and so does any IllegalStateException from a JSON type mismatch.
     */
    fun fiftyFifty(qid: String, callback: (Result<FiftyFiftyResponse,JsonRpcError?>) -> Unit) {
        val params = JsonObject()
        params.addProperty("qid", qid)
        call("fifty50", params) {
            if (it is Err) {
                callback(Err(it.getError()))
                return@call
            }
            try {
                val disabledAids = mutableListOf<Boolean>()
                it.get()?.asJsonObject?.get("disabled")?.asJsonArray?.let { json ->
                    if (json.size() == 4) {
                        disabledAids.add(json[0].asBoolean)
                        disabledAids.add(json[1].asBoolean)
                        disabledAids.add(json[2].asBoolean)
                        disabledAids.add(json[3].asBoolean)
                    }
                }

                // The elvis branch calls the callback with Err(null) and leaves the lambda, so Ok
                // is never sent as well.
                val coinsBalance = it.get()?.asJsonObject?.get("coins_balance")?.asInt ?: return@call callback(
                    Err(null)
                )
                callback(Ok(FiftyFiftyResponse(disabledAids,coinsBalance)))

            } catch (ex: IllegalStateException) {
                logger.error(ex) { "fiftyFifty" }
                callback(Err(null))
            }
        }
    }

    /**
     * Returns the new coins_balance from the reply, or Err(null) when it is missing or has the
     * wrong shape.
     */
    fun skip(qid: String, callback: (Result<Int,JsonRpcError?>) -> Unit) {
        val params = JsonObject()
        params.addProperty("qid", qid)
        call("skip", params) {
            if (it is Err) {
                callback(Err(it.getError()))
                return@call
            }
            try {
                val coinsBalance = it.get()?.asJsonObject?.get("coins_balance")?.asInt ?: return@call callback(
                    Err(null)
                )
                callback(Ok(coinsBalance))
            } catch (ex: IllegalStateException) {
                logger.error(ex) { "skip" }
                callback(Err(null))
            }
        }
    }

    /**
     * Sends the call with no parameters and reports the coins_balance from the reply, like skip.
     */
    fun extraLife(callback: (Result<Int,JsonRpcError?>) -> Unit) {
        call("extralife") {
            if (it is Err) {
                callback(Err(it.getError()))
                return@call
            }
            try {
                val coinsBalance = it.get()?.asJsonObject?.get("coins_balance")?.asInt ?: return@call callback(
                    Err(null)
                )
                callback(Ok(coinsBalance))
            } catch (ex: IllegalStateException) {
                logger.error(ex) { "extraLife" }
                callback(Err(null))
            }
        }
    }

    /**
     * Only flips false to true, so it fires once per load cycle however many state updates arrive.
     */
    private fun updateDataLoaded() {
        if(userStateLoaded && airingStateLoaded && !dataLoaded.value) {
            dataLoaded.value = true
        }
    }

    private fun updatedUserState(json: JsonElement?) {
        logger.debug { "Game WS got user state: $json" }
        // A null payload is ignored and leaves userStateLoaded as it was.
        if (json == null) return
        try {
            // The !! makes a null parse throw; the catch then disconnects.
            val userState = gson.fromJson(json, UserState::class.java)!!
            airingEvent.value = AiringEvent.UserStateEvent(state = userState)
            userStateLoaded = true
            updateDataLoaded()
        } catch (ex: Exception) {
            logger.error { "Game WS error parsing user state" }
            this.disconnect()
        }
    }

    private fun updatedAiringState(json: JsonElement?) {
        logger.debug { "Game WS got airing state: $json" }
        // As for user state, a null payload leaves the loaded flag unchanged.
        if (json == null) return
        try {
            val airingState = gson.fromJson(json, AiringState::class.java)!!
            airingEvent.value = AiringEvent.AiringStateEvent(airingState)
            airingStateLoaded = true
            updateDataLoaded()
        } catch (ex: Exception) {
            logger.error { "Game WS error parsing airing state" }
            this.disconnect()
        }
    }

    private fun userCountUpdate(json: JsonElement?) {
        if (json == null) return
        try {
            // Expects a payload shaped like {"count": 12}; any other shape throws and causes a
            // disconnect.
            val count = json.asJsonObject["count"].asInt
            airingEvent.value = AiringEvent.UserCountEvent(count = count)

        } catch (ex: Exception) {
            logger.error { "Game WS error parsing user count" }
            this.disconnect()
        }
    }


}
