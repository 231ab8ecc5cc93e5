/*
 * Plays one airing end to end under Robolectric against a StandInServer that starts once for the
 * class. Its base URL is put in a system property before the test reaches the app's clients. The
 * main test signs in, loads endpoints and starts an airing. It then follows the airing states from
 * GameWS: a right answer to question 1, 50/50 and a wrong answer on question 2, and a refused
 * answer on question 3. A new connection then reports the eliminated user state, and REST reports
 * the final coins. Callbacks arrive on the main looper, so await and call idle it in a loop.
 */
package co.belvazo.outoftune.server

import android.os.Looper
import co.belvazo.outoftune.OutOfTuneApplication
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import standin.server.Timings
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One airing against the stand-in server, through the app's own ServerApi, GameWS and ChatWS.
 */
@RunWith(RobolectricTestRunner::class)
class ServerJobTest {

    @Test
    fun `a right answer keeps a player in, 50-50 disables two wrong answers for coins, a wrong answer eliminates`() {
        val api = OutOfTuneApplication.serverApi
        FirebaseAuth.getInstance().signInWithCustomToken("player1")
        // Sign-in finishes asynchronously, so the test polls until the uid is set before making
        // any server call.
        await { FirebaseAuth.getInstance().uid == "player1" }
        val loaded = call<Unit> { Endpoints.load(OutOfTuneApplication.httpClient, it) }
        assertTrue(loaded is Ok)
        server.startAiring(1500)
        val airing = (call<Airings> { api.getGuide(it) } as Ok).value.airings.first()
        // The FIFTY lifeline costs 2 and the profile starts with 5 coins; the coin checks further
        // down work from these two numbers.
        assertEquals(2, airing.lifelines!![LifeLines.FIFTY]!!.cost)
        assertEquals(5, (call<UserProfile> { api.getProfile(it) } as Ok).value.coins)

        // Every AiringStateEvent is appended in order; each wait below looks only at the latest
        // entry and waits until it is the QUESTION state for the wanted question number.
        val states = CopyOnWriteArrayList<AiringState>()
        val game = GameWS(OutOfTuneApplication.httpClient, airing.gid, airing.airid)
        game.airingEvent.asObservable().subscribe { if (it is AiringEvent.AiringStateEvent) states += it.state }
        val chat = ChatWS(OutOfTuneApplication.httpClient, airing.gid, airing.airid)
        // Waits for the chat socket's Initialize event before posting, so the comment goes over an
        // established chat connection.
        await { chat.chatEvent.value is ChatEvent.Initialize }
        assertTrue(call<Unit> { chat.postComment("Player", "Hello", it) } is Ok)

        // Question 1 (right answer 0): answered right.
        val q1 = await { states.lastOrNull()?.takeIf { it.state == AiringStates.QUESTION.ordinal && it.question == 1 } }
        assertTrue(call<Unit> { game.answer(q1.qid!!, 0, 1000, it) } is Ok)

        // Question 2 (right answer 2): still in, 50/50 costs 2 of 6 coins (5 + 1 won), then a wrong answer.
        val q2 = await { states.lastOrNull()?.takeIf { it.state == AiringStates.QUESTION.ordinal && it.question == 2 } }
        val fifty = (call<GameWS.FiftyFiftyResponse> { game.fiftyFifty(q2.qid!!, it) } as Ok).value
        // Exactly two answers are disabled, and the right answer, index 2, is not one of them.
        assertEquals(2, fifty.disabled.count { it })
        assertTrue(!fifty.disabled[2])
        assertEquals(4, fifty.coinsBalance)
        // Of indexes 0 to 3, two are disabled and one is right, so exactly one index is left;
        // first picks it as the wrong answer.
        val wrong = (0..3).first { it != 2 && !fifty.disabled[it] }
        assertTrue(call<Unit> { game.answer(q2.qid!!, wrong, 1000, it) } is Ok)

        // Question 3: eliminated, so the answer is refused; the user state on a new connect says so.
        val q3 = await { states.lastOrNull()?.takeIf { it.state == AiringStates.QUESTION.ordinal && it.question == 3 } }
        val refused = call<Unit> { game.answer(q3.qid!!, 1, 1000, it) }
        // The refusal arrives as an Err holding the socket's JsonRpcError, carrying the server's
        // message text.
        assertEquals("You are out of the game", ((refused as Err).error as FtwWS.JsonRpcError).message)
        game.disconnect()
        val again = GameWS(OutOfTuneApplication.httpClient, airing.gid, airing.airid)
        var userState: UserState? = null
        again.airingEvent.asObservable().subscribe { if (it is AiringEvent.UserStateEvent) userState = it.state }
        val user = await { userState }
        assertEquals(true, user.eliminated)
        // Only question 1 counted as correct, and the used lifelines record FIFTY once at its cost
        // of 2.
        assertEquals(1, user.correctQuestions)
        assertEquals(mapOf(LifeLines.FIFTY to 2), user.lifelinesUsed)
        again.disconnect()
        chat.disconnect()
        // After every socket is closed, the REST profile still shows 4 coins, so the 50/50 charge
        // was kept on the server.
        assertEquals(4, (call<UserProfile> { api.getProfile(it) } as Ok).value.coins)
    }

    @Test
    fun `a call's result that is not an object reaches its caller`() {
        val socket = object : FtwWS(OutOfTuneApplication.httpClient, "", "api") {}
        // The socket is replaced by a dynamic Proxy whose every method returns true, so send
        // reports success without any network connection.
        socket.ws = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebSocket::class.java)) { _, _, _ -> true } as WebSocket
        var result: Result<JsonElement, FtwWS.JsonRpcError>? = null
        socket.call("ping") { result = it }
        // The reply is fed straight into onMessage with a bare JSON true as result, and the
        // callback must still receive it as Ok(JsonPrimitive(true)).
        socket.onMessage(socket.ws, """{"jsonrpc":"2.0","id":2,"result":true}""")
        assertEquals(Ok(JsonPrimitive(true)), result)
    }

    @Test
    fun `a load balancer that cannot be reached gives an error`() {
        FirebaseAuth.getInstance().signInWithCustomToken("player1")
        await { FirebaseAuth.getInstance().uid == "player1" }
        // This client's interceptor throws IOException on every request, so findVideo must report
        // an Err through its callback.
        val offline = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()
        assertTrue(call<String?> { ServerApi(offline).findVideo(false, it) } is Err)
    }

    /** Runs the main looper until value gives non-null (or true). */
    private fun <T : Any> await(timeoutMs: Long = 10_000, value: () -> T?): T {
        // Each pass idles the main looper so posted callbacks run, then tests value. A Boolean
        // false counts as not ready, so the same helper also waits on conditions. check throws
        // IllegalStateException once the timeout has passed, and the 20 ms sleep lets background
        // threads make progress between passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { if (it != false) return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Hands start a callback that stores the Result, then waits until it is set; any Result, Ok or
     * Err, ends the wait.
     */
    private fun <T> call(start: ((Result<T, *>) -> Unit) -> Unit): Result<T, *> {
        var result: Result<T, *>? = null
        start { result = it }
        return await { result }
    }

    companion object {
        /**
         * Shared by every test in the class; it is set in startServer and shut down in stopServer.
         */
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer(timings = Timings(pregame = 300, question = 2000, hide = 300, votes = 200, answer = 500, winners = 300)).start()
            // The app's clients read this property to find the server, so it is set right after
            // the server has started and knows its baseUrl.
            System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // The property is cleared before shutdown so it does not outlast this class's tests.
            System.clearProperty(OutOfTuneApplication.SERVER_PROPERTY)
            server.shutdown()
        }
    }
}
