package co.belvazo.outoftune.game

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import co.belvazo.outoftune.AppHost
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.Guide
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.onboard.OnboardActivity
import co.belvazo.outoftune.server.AiringStates
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.RuntimeEnvironment
import standin.server.Profile
import standin.server.StandInServer
import standin.server.Timings
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/** A phone's screen, as the game screen's layout is made for. */
const val PHONE = "w360dp-h640dp"

/** A port on this machine that the app is pointed at; run before the app starts (in a @BeforeClass). */
fun pointAtFreePort(): Int = ServerSocket(0).use { it.localPort }.also { System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, "http://127.0.0.1:$it") }

/**
 * A quick airing, as long as the app's own delays allow (it shows a state 2 s after it comes, the won dialog 2 s after the
 * winners); its pregame leaves a busy machine the time to build the game screen and show the countdown.
 */
private val QUICK = Timings(pregame = 12_000, question = 4000, hide = 2500, votes = 1000, answer = 2000, winners = 3000)

/** The stand-in server on port with its airing scheduled an hour ahead, so the standby screen has it. */
fun airingServer(port: Int): StandInServer = StandInServer(port, QUICK).start().apply { startAiring(3_600_000) }

/** Opens the app (onboarding done) as the signed-in user uid, whose profile on the server has coins. */
fun openSignedIn(server: StandInServer, uid: String, coins: Int = 5): AppHost {
    val app = RuntimeEnvironment.getApplication() as OutOfTuneApplication
    app.getSharedPreferences(FTWActivity.PREFS_NAME, 0).edit().putBoolean(OnboardActivity.ONBOARD_PREF, true).commit()
    // The app's singletons outlive a test: start without the last test's user and guide.
    app.logout()
    Guide.airings.value = listOf()
    synchronized(server) { server.profiles[uid] = Profile(coins, 0, "${server.baseUrl}images/profile1.png", uid, "ABC234") }
    FirebaseAuth.getInstance().signInWithCustomToken(uid)
    return AppHost().until(what = "sign-in") { FirebaseAuth.getInstance().uid == uid }.launch()
}

/**
 * Opens the app signed in as uid (see openSignedIn) and, once it shows the standby screen with its game
 * socket on the stand-in, starts the airing and waits until the game screen shows its pregame.
 */
fun openInPregame(server: StandInServer, uid: String, coins: Int): AppHost {
    val host = openSignedIn(server, uid, coins)
    host.until(60_000, "standby") { host.current.fragmentManager.findFragmentById(R.id.fragmentContainer) is StandbyFragment }
    host.until(what = "the game socket") { synchronized(server) { uid in server.players } }
    server.startAiring(1000)
    host.game()
    return host.untilText("The game starts in")
}

/** Runs the host until the stand-in's airing is in state. */
fun AppHost.until(server: StandInServer, state: AiringStates) = until(30_000, "$state") { synchronized(server) { server.state } == state }

/** The game screen, once the app shows it. */
fun AppHost.game(timeoutMs: Long = 30_000): View {
    until(timeoutMs, "the game") { current.fragmentManager.findFragmentById(R.id.fragmentContainer) is GameFragment }
    return current.findViewById(R.id.fragmentContainer)
}

/** The four answer buttons of the game screen. */
fun View.answers(): List<GameButton> =
    listOf(R.id.gameQuestion0, R.id.gameQuestion1, R.id.gameQuestion2, R.id.gameQuestion3).map { findViewById<GameButton>(it) }

/** Touches view as a finger does, once it is laid out: down and up at its middle, through the activity's window. */
fun AppHost.touch(view: View): AppHost {
    // A view just shown has its place on the screen only after the next frame lays it out.
    until(what = "the view laid out") { !view.isLayoutRequested }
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
    /** The comments the server sent this player. */
    val comments = CopyOnWriteArrayList<String>()
    private val connect = { kind: String, listener: WebSocketListener ->
        OkHttpClient().newWebSocket(Request.Builder().url("${server.baseUrl}$kind/api/v1/connect/x").header("Authorization", "Bearer $uid").build(), listener)
    }
    private val game = connect("game", object : WebSocketListener() {})
    private val chat = connect("chat", object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            if (message["method"]?.asString == "comments") message["params"].asJsonArray.forEach { comments += it.asJsonObject["text"].asString }
        }
    })

    fun comment(text: String) =
        chat.send(Gson().toJson(mapOf("jsonrpc" to "2.0", "id" to 1, "method" to "comment", "params" to mapOf("name" to "Bob", "text" to text))))

    fun leave() {
        game.close(1000, null)
        chat.close(1000, null)
    }
}
