/*
 * Turns pushed comment batches from the chat socket into ChatEvent values and sends the user's own
 * comments through the comment RPC call. Each batch is wrapped into a Comments object. The first
 * batch after a reset becomes an Initialize event. Later batches become Append events, with
 * comments lacking a uid or carrying the current user's uid removed. The commentsLoaded flag is
 * the shared state: the connectionState subscription clears it on SESSION_CONFLICT, CONNECTING,
 * IDLE or DISCONNECTED, so the next batch initializes the chat again.
 */
package co.belvazo.outoftune.server

import co.belvazo.outoftune.util.Variable
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.getError
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import mu.KotlinLogging
import okhttp3.OkHttpClient

class ChatWS(client: OkHttpClient, gid: String, airid: String) :
    FtwWS(client, "/api/v1/connect/${airid}", "chat") {
    /**
     * Stays false until a batch has been published as Initialize since the last reset.
     */
    private var commentsLoaded = false

    private val logger = KotlinLogging.logger("oot.${this::class.java.simpleName}")
    var chatEvent = Variable.createDefault<ChatEvent?>(null)

    private var gid = ""
    private var airid = ""
    private val disposeBag = CompositeDisposable()
    val gson = Gson()
    val uid: String?

    init {
        this.gid = gid
        this.airid = airid
        // Null when no user is signed in; the Append filter then keeps every comment with a
        // non-null uid.
        uid = FirebaseAuth.getInstance().uid
        registerNotify("comments") { data ->
            newComments(data)
        }
        connectionState.asObservable().subscribe {
            if (it == ConnectionState.SESSION_CONFLICT || it == ConnectionState.CONNECTING || it == ConnectionState.IDLE || it == ConnectionState.DISCONNECTED)
                commentsLoaded = false
        }.addTo(disposeBag)
        connect()
    }

    fun postComment(name: String, text: String, callback: (Result<Unit, JsonRpcError>) -> Unit) {
        val params = JsonObject()
        params.addProperty("name", name)
        params.addProperty("text", text)
        call("comment", params) { res ->
            if (res is Ok) {
                callback(Ok(Unit))
                return@call
            }
            // Any result that is not Ok is an Err, so its error is passed on unchanged.
            callback(Err(res.getError()!!))
        }
    }

    private fun newComments(data: JsonElement?) {
        if (data == null) {
            logger.error { "Comment data is null" }
            return
        }
        try {
            val json = JsonObject()
            // The payload must be a JSON array; anything else makes asJsonArray throw, and the
            // batch is only logged.
            json.add("comments", data.asJsonArray)
            val comments = gson.fromJson(json, Comments::class.java)
            var list = comments.comments
            if (!commentsLoaded) {
                chatEvent.value = ChatEvent.Initialize(list)
                logger.info { "Chat WS initialized with ${list.size} comments" }
                commentsLoaded = true
            } else {
                // Keep only comments that carry a uid other than the current user's
                list = list.filter { it.uid != uid && it.uid != null }
                // No Append is emitted for an empty list, for example a batch holding only the
                // user's own comment.
                if (list.size > 0)
                    chatEvent.value = ChatEvent.Append(list)
            }
        } catch (e: Exception) {
            logger.error(e) { "newComments" }
        }
    }
}
