// Stand-in for the game's servers: the endpoints file, the REST API, the load balancer and the game
// and chat JSON-RPC WebSockets, all on one port (OkHttp's MockWebServer). Requests are served by path
// only, whatever host they name. The user is the token in "Authorization: Bearer <token>"; profiles
// live in memory. One airing, read from airing.json, runs through the states the app handles; the
// guide lists it with its art and preview video, and one more a day later that never runs. A
// user's second game socket closes the first with code 4409 (a session conflict).
// Main: StandInServer port=0 start=5000 pregame=10000 question=10000 hide=2500 votes=3000
// answer=4000 winners=6000 video=zixi://127.0.0.1:7088/oot airing=stubs/standin/server/airing.json
// (every argument optional; start<0 schedules no airing). POST /standin/airing?in=MS (re)starts it.
package standin.server

import co.belvazo.outoftune.server.AiringStates.*
import co.belvazo.outoftune.server.LifeLines
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Milliseconds each state lasts; hide is used by HIDE_QUESTION, HIDE_ANSWER and HIDE_WINNERS. */
class Timings(val pregame: Long = 10000, val question: Long = 10000, val hide: Long = 2500,
              val votes: Long = 3000, val answer: Long = 4000, val winners: Long = 6000)

class QuestionData(val answers: List<String>, val correct: Int)
class LifelineRule(val cost: Int, val last: Int)
class AiringData(val gid: String, val title: String, val prize: Int, val guest: String?, val specialGuest: String?, val theme: String?,
                 /** The preview video's file, served as the guide's background video. */
                 val preview: String?,
                 val lifelines: Map<String, LifelineRule>, val questions: List<QuestionData>)

class Profile(var coins: Int, var usd: Int, var image: String, var name: String?, val referralCode: String,
              var hasReferred: Boolean = false, var paypalEmail: String? = null, var pushToken: String? = null)

class Player(var eliminated: Boolean, var lastQuestion: Int = 0, var lastAnswer: Int? = null, var correct: Int = 0,
             var eliminatedAt: Int? = null, var disabled: List<Boolean>? = null,
             val lifelinesUsed: MutableMap<String, Int> = mutableMapOf())

class RpcError(val code: Int, message: String) : Exception(message)

class StandInServer(
    private val port: Int = 0,
    private val timings: Timings = Timings(),
    private val videoUrl: String = "zixi://127.0.0.1:7088/oot",
    airingFile: File = File("stubs/standin/server/airing.json"),
) {
    private val gson = Gson()
    private val data = airingFile.reader().use { gson.fromJson(it, AiringData::class.java) }
    private val web = MockWebServer()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInAiring").apply { isDaemon = true } }
    private val steps = mutableListOf<ScheduledFuture<*>>()
    private val random = Random()
    private val authCodes = HashMap<String, String>()
    private val images = HashMap<String, ByteArray>()
    private val gameSockets = HashMap<WebSocket, String>()
    private val chatSockets = HashSet<WebSocket>()

    /** Profiles by user (the token the app sends), and the players of the current airing. */
    val profiles = HashMap<String, Profile>()
    val players = HashMap<String, Player>()
    lateinit var baseUrl: String
        private set
    var airid: String? = null
        private set
    /** The User-Agent of each request for the preview video, oldest first. */
    val previewAgents = mutableListOf<String?>()
    var state = SCHEDULED
        private set
    private var airings = 0
    private var startTime = 0L
    private var question = 0
    private var resolved = 0
    private var questionEnd = 0L
    private val votes = IntArray(4)
    private val comments = ArrayList<Map<String, Any?>>()
    private var winners: List<Map<String, String>>? = null
    private var amount: String? = null

    fun start(): StandInServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) { handle(request) }
        }
        web.start(port)
        baseUrl = web.url("/").toString()
        return this
    }

    fun shutdown() {
        scheduler.shutdownNow()
        web.shutdown()
    }

    /** (Re)starts the airing inMs from now under a new airid: SCHEDULED until then, PREGAME, the questions, winners, END. */
    @Synchronized
    fun startAiring(inMs: Long) {
        steps.forEach { it.cancel(false) }
        steps.clear()
        airid = "air${++airings}"
        startTime = System.currentTimeMillis() + inMs
        state = SCHEDULED; question = 0; resolved = 0; votes.fill(0)
        players.clear(); comments.clear(); winners = null; amount = null
        pushAiring()
        var at = inMs
        fun step(lasts: Long, change: () -> Unit) {
            steps += scheduler.schedule(Runnable { synchronized(this) { change(); println("Stand-in airing $airid: $state $question"); pushAiring() } }, at, TimeUnit.MILLISECONDS)
            at += lasts
        }
        step(timings.pregame) { state = PREGAME }
        for (k in 1..data.questions.size) {
            step(timings.question) { question = k; votes.fill(0); questionEnd = System.currentTimeMillis() + timings.question; state = QUESTION }
            step(timings.hide) { state = HIDE_QUESTION }
            step(timings.votes) { state = VOTES }
            step(timings.answer) { resolve(k); state = ANSWER }
            step(timings.hide) { state = HIDE_ANSWER }
        }
        step(timings.winners) { crownWinners(); state = WINNERS }
        step(timings.hide) { state = HIDE_WINNERS }
        step(0) { state = END }
    }

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl
        val path = url.encodedPath()
        val uid = r.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
        val body = r.body.readUtf8().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        val socket = Regex("^/(game|chat)/+api/v1/connect/[^/]+$").find(path)
        val find = Regex("/find/([^/]+)/([^/]+)$").find(path)
        return when {
            socket != null -> if (uid == null) unauthorized() else MockResponse().withWebSocketUpgrade(Socket(socket.groupValues[1], uid))
            path.endsWith("/config/endpoints.json") -> json(mapOf("urls" to mapOf("api" to baseUrl + "api/"), "endpoints" to LABELS.associateWith { "api" }))
            find != null -> if (uid == null) unauthorized() else when (val service = find.groupValues[2]) {
                "edge" -> json(mapOf("ip_address" to URI(videoUrl).authority, "password" to ""))
                "api", "chat" -> json(mapOf("ip_address" to "${web.hostName}:${web.port}/${if (service == "api") "game" else "chat"}", "password" to ""))
                else -> fail(404, "unknown_service", "No service $service")
            }
            path.startsWith("/api/") -> rest(r.method, path.removePrefix("/api/"), url, uid, body)
            images.containsKey(path) -> MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(images.getValue(path)))
            path.matches(Regex("/images/profile\\d\\.png")) -> png(Color.getHSBColor((path[15] - '0') / 9f, 0.5f, 0.9f))
            ART.containsKey(path) -> png(ART.getValue(path))
            path == PREVIEW && data.preview != null -> {
                previewAgents += r.getHeader("User-Agent")
                MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(File(data.preview).readBytes()))
            }
            path == "/standin/airing" -> { startAiring(url.queryParameter("in")?.toLong() ?: 0); json(guide()) }
            else -> fail(404, "not_found", "Nothing at $path")
        }
    }

    private fun rest(method: String, route: String, url: HttpUrl, uid: String?, body: JsonObject): MockResponse {
        when ("$method $route") {
            "GET config" -> return json(mapOf("gid" to data.gid, "server_time" to System.currentTimeMillis()))
            "GET guide" -> return json(mapOf("airings" to if (url.queryParameter("gid") == data.gid && airid != null) listOf(guide(), nextAiring()) else emptyList()))
            "GET authcode" -> {
                val phone = url.queryParameter("phone") ?: ""
                val code = "%06d".format(random.nextInt(1000000))
                authCodes[phone] = code
                // The code is only printed to this process's console, and nothing is sent to the
                // phone as a real sign-in by phone code would do.
                println("Stand-in auth code for $phone: $code")
                return json(emptyMap<String, Any>())
            }
            "POST validate_authcode" -> {
                val phone = body["phone"]?.asString ?: ""
                if (authCodes[phone] == null || authCodes[phone] != body["code"]?.asString) return fail(400, "invalid_code", "Wrong code")
                authCodes.remove(phone)
                // The custom token is the uid, the same one the Firebase stand-in gives this phone number.
                return json(mapOf("token" to MessageDigest.getInstance("SHA-256").digest(phone.toByteArray()).joinToString("") { "%02x".format(it) }.take(28)))
            }
        }
        if (uid == null) return unauthorized()
        val profile = profile(uid)
        when ("$method $route") {
            "PUT profile/token" -> profile.pushToken = body["token"]?.asString
            "GET profile/me" -> {}
            "PUT profile/me" -> {
                body["name"]?.asString?.let { if (it.isBlank()) return fail(400, "invalid_name", "Please enter a name") else profile.name = it.trim() }
                body["image"]?.asString?.let {
                    profile.image = if (it.isEmpty()) defaultImageUrl() else {
                        val bytes = try { Base64.getDecoder().decode(it) } catch (e: IllegalArgumentException) { return fail(400, "invalid_image", "The picture can't be read") }
                        val path = "/images/users/${images.size + 1}.jpg"
                        images[path] = bytes
                        baseUrl + path.substring(1)
                    }
                }
                body["referred_by"]?.asString?.let { code ->
                    val referrer = profiles.values.firstOrNull { it.referralCode.equals(code.trim(), ignoreCase = true) }
                    when {
                        referrer == null -> return fail(404, "unknown_referral", "Can't find this referral code")
                        referrer === profile -> return fail(400, "own_referral", "That's your own referral code")
                        profile.hasReferred -> return fail(409, "already_referred", "You have already entered a referral code")
                    }
                    profile.hasReferred = true
                    referrer!!.coins += 1
                }
            }
            "GET invite" -> return json(mapOf("text" to "Play the live music quiz with me! Use my referral code ${profile.referralCode} when you sign up.",
                "link" to "${baseUrl}invite/${profile.referralCode}"))
            "POST profile/cashout" -> {
                if (profile.usd <= 0) return fail(400, "no_balance", "There is nothing to cash out")
                profile.paypalEmail = body["email"]?.asString
                // Nothing is paid out here: the balance is only logged and set to zero, and the
                // email is stored without any check.
                println("Stand-in cash-out of ${money(profile.usd)} to ${profile.paypalEmail} for $uid")
                profile.usd = 0
            }
            else -> return fail(404, "not_found", "No $method $route")
        }
        return json(mapOf("coins_balance" to profile.coins, "usd_balance" to profile.usd, "image" to profile.image, "name" to profile.name,
            "referral_code" to profile.referralCode, "has_referred" to profile.hasReferred, "paypal_email" to profile.paypalEmail))
    }

    private fun profile(uid: String) = profiles.getOrPut(uid) {
        var code: String
        do code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") while (profiles.values.any { it.referralCode == code })
        Profile(NEW_USER_COINS, 0, defaultImageUrl(), null, code)
    }

    private fun defaultImageUrl() = "${baseUrl}images/profile${profiles.size % 9 + 1}.png"

    private fun png(solid: Color): MockResponse {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = solid; fillRect(0, 0, 96, 96); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
    }

    private fun guide() = mapOf("gid" to data.gid, "airid" to airid, "title" to data.title,
        "is_running" to (state != SCHEDULED && state != END), "start_time" to startTime,
        "video_streams" to listOf(mapOf("url" to videoUrl, "video_codec" to "h264")),
        "questions" to data.questions.size, "state" to state.ordinal, "prize" to data.prize,
        "lifelines" to data.lifelines, "theme" to data.theme, "guest" to data.guest, "prize_surprise" to false,
        "special_guest" to data.specialGuest, "special_guest_url" to "${baseUrl}images/guest.png", "badge_url" to "${baseUrl}images/badge.png",
        "bg_still_url" to "${baseUrl}images/still.png", "bg_type" to if (data.preview == null) "image" else "video",
        "bg_url" to data.preview?.let { baseUrl + PREVIEW.substring(1) })

    /** The airing a day after this one: listed, never run. */
    private fun nextAiring() = guide() + mapOf("airid" to "$airid-next", "start_time" to startTime + 86_400_000L,
        "is_running" to false, "state" to SCHEDULED.ordinal)

    private fun qid() = "$airid-q$question"

    private fun airingState(): Map<String, Any?> {
        val q = data.questions.getOrNull(question - 1)
        return mapOf("state" to state.ordinal, "question" to question, "qid" to q?.let { qid() },
            "end_time" to q?.let { questionEnd }, "answers" to q?.answers?.mapIndexed { i, text -> mapOf("text" to text, "votes" to votes[i]) },
            "correct_answer" to q?.correct?.takeIf { resolved == question }, "amount" to amount, "winners" to winners,
            "end_datetime" to startTime + timings.pregame)
    }

    private fun player(uid: String) = players.getOrPut(uid) { Player(eliminated = resolved > 0) }

    private fun userState(p: Player) = mapOf("last_question" to p.lastQuestion, "last_answer" to p.lastAnswer,
        "lifelines_used" to p.lifelinesUsed, "current_disabled" to p.disabled?.takeIf { p.lifelinesUsed[FIFTY] == question },
        "eliminated" to p.eliminated, "correct_questions" to p.correct)

    /** At a question's answer: a right answer or a skip passes it (a right answer also wins a coin); anything else eliminates. */
    private fun resolve(k: Int) {
        val correct = data.questions[k - 1].correct
        players.filterValues { !it.eliminated }.forEach { (uid, p) ->
            when {
                p.lastQuestion == k && p.lastAnswer == correct -> { p.correct++; profile(uid).coins++ }
                p.lifelinesUsed[SKIP] == k -> p.correct++
                else -> { p.eliminated = true; p.eliminatedAt = k }
            }
        }
        resolved = k
    }

    /** The players still in share the prize; each share goes to their balance. */
    private fun crownWinners() {
        val won = players.filterValues { !it.eliminated }.keys
        val share = if (won.isEmpty()) 0 else data.prize * 100 / won.size
        winners = won.map { uid -> profile(uid).let { it.usd += share; mapOf("name" to (it.name ?: ""), "image" to it.image, "uid" to uid) } }
        amount = money(share)
    }

    private fun questionOpen(qid: String?) = qid == qid() && (state == QUESTION || state == HIDE_QUESTION)

    private fun call(kind: String, uid: String, method: String, params: JsonObject): Map<String, Any?> {
        val p = player(uid)
        when ("$kind $method") {
            "game answer" -> {
                val aid = params["aid"]?.asInt ?: -1
                if (!questionOpen(params["qid"]?.asString)) throw RpcError(-32005, "The question is closed")
                if (p.eliminated) throw RpcError(-32004, "You are out of the game")
                if (aid !in 0..3) throw RpcError(-32602, "No answer $aid")
                if (p.lastQuestion == question) throw RpcError(-32002, "You have already answered")
                p.lastQuestion = question; p.lastAnswer = aid; votes[aid]++
                return emptyMap()
            }
            "game fifty50", "game skip" -> {
                if (!questionOpen(params["qid"]?.asString)) throw RpcError(-32005, "The question is closed")
                if (p.eliminated) throw RpcError(-32004, "You are out of the game")
                if (p.lifelinesUsed[FIFTY] == question || p.lifelinesUsed[SKIP] == question) throw RpcError(-32002, "A lifeline was already used on this question")
                if (method == "skip") return mapOf("coins_balance" to charge(uid, p, SKIP))
                val coins = charge(uid, p, FIFTY)
                val wrong = (0..3).filter { it != data.questions[question - 1].correct }.shuffled(random).take(2)
                p.disabled = (0..3).map { it in wrong }
                return mapOf("disabled" to p.disabled, "coins_balance" to coins)
            }
            "game extralife" -> {
                if (!p.eliminated) throw RpcError(-32006, "You are still in the game")
                if (p.eliminatedAt != resolved || state == WINNERS || state == HIDE_WINNERS || state == END) throw RpcError(-32005, "Too late for an extra life")
                val coins = charge(uid, p, EXTRALIFE)
                p.eliminated = false; p.eliminatedAt = null; p.correct++
                return mapOf("coins_balance" to coins)
            }
            "chat comment" -> {
                val text = params["text"]?.asString?.trim() ?: ""
                if (text.isEmpty()) throw RpcError(-32602, "Empty comment")
                val comment = mapOf("text" to text, "uid" to uid, "name" to params["name"]?.asString, "timestamp" to System.currentTimeMillis())
                comments += comment
                chatSockets.forEach { notify(it, "comments", listOf(comment)) }
                return emptyMap()
            }
            else -> throw RpcError(-32601, "Method not found: $method")
        }
    }

    /** Takes a lifeline's cost for the current question: refused past its last question, a second time, or without the coins. */
    private fun charge(uid: String, p: Player, lifeline: String): Int {
        val rule = data.lifelines[lifeline]
        if (rule == null || question > rule.last) throw RpcError(-32003, "This lifeline can't be used on this question")
        if (p.lifelinesUsed.containsKey(lifeline)) throw RpcError(-32002, "This lifeline was already used")
        val profile = profile(uid)
        if (profile.coins < rule.cost) throw RpcError(-32001, "Not enough coins")
        profile.coins -= rule.cost
        p.lifelinesUsed[lifeline] = question
        return profile.coins
    }

    private fun notify(ws: WebSocket, method: String, params: Any?) =
        ws.send(gson.toJson(mapOf("jsonrpc" to "2.0", "method" to method, "params" to params)))

    private fun pushAiring() = gameSockets.keys.forEach { notify(it, "airingState", airingState()) }

    private fun pushCount() = gameSockets.keys.forEach { notify(it, "usersCount", mapOf("count" to gameSockets.values.toSet().size)) }

    private inner class Socket(val kind: String, val uid: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(this@StandInServer) {
            if (kind == "chat") {
                chatSockets += webSocket
                notify(webSocket, "comments", comments)
            } else {
                // The same user on another device: the older game socket is closed as a session conflict.
                gameSockets.filterValues { it == uid }.keys.forEach { gameSockets.remove(it); it.close(4409, "Session conflict") }
                gameSockets[webSocket] = uid
                notify(webSocket, "connectionInfo", mapOf("uid" to uid, "airid" to airid))
                notify(webSocket, "airingState", airingState())
                notify(webSocket, "userState", userState(player(uid)))
                pushCount()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@StandInServer) {
            val request = JsonParser.parseString(text).asJsonObject
            val reply = try {
                mapOf("result" to call(kind, uid, request["method"].asString, request["params"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()))
            } catch (e: RpcError) {
                mapOf("error" to mapOf("code" to e.code, "message" to e.message))
            }
            webSocket.send(gson.toJson(mapOf("jsonrpc" to "2.0", "id" to request["id"]) + reply))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)

        private fun closed(webSocket: WebSocket): Unit = synchronized(this@StandInServer) {
            chatSockets -= webSocket
            if (gameSockets.remove(webSocket) != null) pushCount()
        }
    }

    private fun json(body: Any?) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun fail(code: Int, errorCode: String, message: String) =
        json(mapOf("error_code" to errorCode, "error_message" to message)).setResponseCode(code)

    private fun unauthorized() = fail(401, "unauthorized", "Sign in first")

    companion object {
        private val LABELS = listOf("airing_state", "answer", "authcode", "cashout", "comment", "config", "extralife", "5050",
            "guide", "invite", "profile_get", "profile_put", "token", "skip", "validate_authcode")
        private val FIFTY = LifeLines.FIFTY.label
        private val SKIP = LifeLines.SKIP.label
        private val EXTRALIFE = LifeLines.EXTRALIFE.label
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val NEW_USER_COINS = 5
        private const val PREVIEW = "/media/preview.mp4"
        /** The guide's art, a solid colour each: the special guest's picture, the badge, and the still shown until the preview plays. */
        private val ART = mapOf("/images/guest.png" to Color.getHSBColor(0.08f, 0.7f, 0.95f),
            "/images/badge.png" to Color.getHSBColor(0.55f, 0.8f, 0.8f), "/images/still.png" to Color.getHSBColor(0.75f, 0.6f, 0.3f))

        fun money(cents: Int) = if (cents % 100 == 0) "\$%,d".format(cents / 100) else "\$%,d.%02d".format(cents / 100, cents % 100)

        @JvmStatic
        fun main(args: Array<String>) {
            val a = args.associate { it.substringBefore('=') to it.substringAfter('=') }
            fun ms(name: String, default: Long) = a[name]?.toLong() ?: default
            val d = Timings()
            val server = StandInServer(a["port"]?.toInt() ?: 0,
                Timings(ms("pregame", d.pregame), ms("question", d.question), ms("hide", d.hide), ms("votes", d.votes), ms("answer", d.answer), ms("winners", d.winners)),
                a["video"] ?: "zixi://127.0.0.1:7088/oot", File(a["airing"] ?: "stubs/standin/server/airing.json")).start()
            println("Stand-in server: ${server.baseUrl}")
            ms("start", 5000).let { if (it >= 0) server.startAiring(it) }
        }
    }
}
