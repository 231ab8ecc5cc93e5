package co.belvazo.outoftune.game

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import co.belvazo.outoftune.AppHost
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import standin.server.StandInServer
import standin.server.Timings
import java.util.concurrent.CopyOnWriteArrayList

/** The stand-in server with a quick airing, scheduled an hour ahead so the standby screen has it. */
fun quickAiringServer(): StandInServer {
    val server = StandInServer(timings = Timings(pregame = 8000, question = 4000, hide = 500, votes = 1500, answer = 2000, winners = 3000)).start()
    System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, server.baseUrl)
    server.startAiring(3_600_000)
    return server
}

/** The game screen, once the app shows it. */
fun AppHost.game(timeoutMs: Long = 30_000): View {
    until(timeoutMs, "the game") { current.fragmentManager.findFragmentById(R.id.fragmentContainer) is GameFragment }
    return current.findViewById(R.id.fragmentContainer)
}

/** The four answer buttons of the game screen. */
fun View.answers(): List<GameButton> =
    listOf(R.id.gameQuestion0, R.id.gameQuestion1, R.id.gameQuestion2, R.id.gameQuestion3).map { findViewById<GameButton>(it) }

/** Touches view as a finger does: down and up at its middle, through the activity's window. */
fun AppHost.touch(view: View): AppHost {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        current.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
    }
    step()
    return this
}

/** Another player on the server's game and chat sockets, as the app uses them (JSON-RPC over WebSocket). */
class OtherPlayer(server: StandInServer, uid: String) {
    /** The game states and the comments the server sent this player. */
    val states = CopyOnWriteArrayList<JsonObject>()
    val comments = CopyOnWriteArrayList<String>()
    private val client = OkHttpClient()
    private val request = { kind: String -> Request.Builder().url("${server.baseUrl}$kind/api/v1/connect/x").header("Authorization", "Bearer $uid").build() }
    private val game = client.newWebSocket(request("game"), listener { if (it["method"]?.asString == "airingState") states += it["params"].asJsonObject })
    private val chat = client.newWebSocket(request("chat"), listener { if (it["method"]?.asString == "comments") it["params"].asJsonArray.forEach { c -> comments += c.asJsonObject["text"].asString } })

    fun answer(qid: String, aid: Int) = call(game, "answer", mapOf("qid" to qid, "aid" to aid))

    fun comment(text: String) = call(chat, "comment", mapOf("name" to "Bob", "text" to text))

    fun leave() {
        game.close(1000, null)
        chat.close(1000, null)
    }

    private fun call(socket: WebSocket, method: String, params: Map<String, Any>) =
        socket.send(Gson().toJson(mapOf("jsonrpc" to "2.0", "id" to 1, "method" to method, "params" to params)))

    private fun listener(message: (JsonObject) -> Unit) = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = message(JsonParser.parseString(text).asJsonObject)
    }
}
