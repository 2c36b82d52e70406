/**
 * Stand-in for the game portal's website API and the game server, used only by the tests and the
 * start launcher. It listens on 127.0.0.1 (a free port), keeps everything in memory for the life of
 * the process and computes every answer from what it was sent and what it stored.
 */
package online.velrelin.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PortalStandIn {
    private class Session(val user: String, val xsrf: String)
    private class Chat(var unread: Int = 0, var title: String = "", var preview: String = "")
    private class Player {
        var totalXp = 0; var bestScore = 0; var bestCombo = 0; var gamesPlayed = 0; var streak = 0
        var lastDay: LocalDate? = null; var dailyDay: LocalDate? = null; var dailyProgress = 0
    }
    private class Row(val username: String, val score: Int, val mode: String, val season: String, val playedAt: String)
    private class Offer(val code: Int, val name: String, val changelog: String, val sha256: String?)
    private class Answer(val code: Int, val body: String = "", val type: String = JSON, val bytes: ByteArray? = null) {
        val cookies = ArrayList<String>()
    }
    private class HttpError(val code: Int, message: String) : RuntimeException(message)

    private val lock = Any()
    private val random = SecureRandom()
    private val sessions = HashMap<String, Session>()
    private val access = HashMap<String, Pair<Boolean, Boolean>>()
    private val nicknames = HashMap<String, Pair<String, String>>()
    private val pushTokens = HashMap<String, String>()
    private val chats = HashMap<String, MutableMap<Int, Chat>>()
    private val voice = HashMap<String, MutableList<JSONObject>>()
    private var voiceIds = 0
    private val players = HashMap<String, Player>()
    private val rows = ArrayList<Row>()
    private val scoreBodies = ArrayList<String>()
    private val achieved = HashMap<String, MutableSet<String>>()
    private var offer = Offer(61, "1.3.0", "1.3.0: current release", null)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val origin: String
        get() = "http://127.0.0.1:" + (server ?: error("stand-in not started")).address.port

    fun start(): PortalStandIn {
        synchronized(lock) {
            if (server != null) return this
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "portal-stand-in").apply { isDaemon = true } }
            val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            s.createContext("/") { ex -> serve(ex) }
            s.executor = pool
            s.start()
            server = s; executor = pool
        }
        return this
    }

    fun stop() {
        synchronized(lock) {
            server?.stop(0); executor?.shutdownNow()
            server = null; executor = null
        }
    }

    fun setAccess(user: String, play: Boolean, cloud: Boolean) = synchronized(lock) { access[user] = play to cloud }

    fun setNickname(user: String, displayName: String, source: String) =
        synchronized(lock) { nicknames[user] = displayName to source }

    fun pushToken(user: String): String? = synchronized(lock) { pushTokens[user] }

    fun voiceMessages(user: String, channelId: Int): List<JSONObject> = synchronized(lock) {
        voice[user].orEmpty().filter { it.getInt("channel_id") == channelId }.map { JSONObject(it.toString()) }
    }

    fun achievements(username: String): Set<String> = synchronized(lock) { achieved[username].orEmpty().toSet() }

    fun scores(): List<JSONObject> = synchronized(lock) { scoreBodies.map { JSONObject(it) } }

    fun unread(user: String, channelId: Int): Int = synchronized(lock) { chats[user]?.get(channelId)?.unread ?: 0 }

    // ---- dispatch ----

    private fun serve(ex: HttpExchange) {
        val answer = try {
            route(ex, ex.requestMethod.uppercase(), ex.requestURI.path)
        } catch (e: HttpError) {
            json(e.code, JSONObject().put("ok", false).put("message", e.message))
        } catch (e: Exception) {
            json(400, JSONObject().put("ok", false).put("message", e.toString()))
        }
        try {
            answer.cookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
            val bytes = answer.bytes ?: answer.body.toByteArray()
            ex.responseHeaders.set("Content-Type", answer.type)
            ex.sendResponseHeaders(answer.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, method: String, path: String): Answer {
        val channel = Regex("^/api/chat/channels/(\\d+)/(read|voice)$").find(path)
        if (channel != null) {
            need(method, "POST")
            val id = channel.groupValues[1].toIntOrNull()?.takeIf { it >= 1 } ?: throw HttpError(404, "No such chat channel")
            return if (channel.groupValues[2] == "read") markRead(ex, id) else uploadVoice(ex, id)
        }
        return when (path) {
            "/app/login" -> { need(method, "POST"); login(ex) }
            "/api/chat/nickname-settings" -> { need(method, "GET"); nickname(ex) }
            "/api/chat/mobile/push-token" -> when (method) {
                "POST" -> registerToken(ex)
                "DELETE" -> { val user = session(ex).user; synchronized(lock) { pushTokens.remove(user) }; ok() }
                else -> throw HttpError(405, "method not allowed")
            }
            "/api/chat/mobile/unread" -> { need(method, "GET"); unreadList(ex) }
            "/play/accounts" -> { need(method, "GET"); accounts(ex, cloud = false) }
            "/api/launcher-cloud/accounts" -> { need(method, "GET"); accounts(ex, cloud = true) }
            "/app/android/update.json" -> { need(method, "GET"); updateManifest() }
            "/app/android/velrelin.apk" -> {
                need(method, "GET")
                val current = synchronized(lock) { offer }
                Answer(200, type = "application/vnd.android.package-archive", bytes = apkBytes(current))
            }
            "/api/game/score" -> { need(method, "POST"); postScore(readJson(ex)) }
            "/api/game/progress" -> {
                need(method, "GET")
                val name = query(ex)["username"].orEmpty()
                synchronized(lock) { json(200, progress(name, JSONObject().put("ok", true))) }
            }
            "/api/game/leaderboard" -> { need(method, "GET"); leaderboard(query(ex)) }
            "/api/game/pilot/achievement" -> { need(method, "POST"); achievement(readJson(ex)) }
            "/stub/chat/message" -> { need(method, "POST"); addMessage(readJson(ex)) }
            "/stub/update" -> { need(method, "POST"); setOffer(readJson(ex)) }
            else -> throw HttpError(404, "no route for $path")
        }
    }

    // ---- portal ----

    private fun login(ex: HttpExchange): Answer {
        val form = parseForm(String(ex.requestBody.readBytes()))
        val user = form["login"].orEmpty().trim()
        if (user.isEmpty()) throw HttpError(422, "login is required")
        val sessionId = token(); val xsrf = token()
        synchronized(lock) { sessions[sessionId] = Session(user, xsrf) }
        return json(200, JSONObject().put("ok", true).put("user", user)).apply {
            // Both cookies carry the raw random token, whereas Laravel by default encrypts its
            // cookies, including the XSRF-TOKEN value it hands to the client, so a client of this
            // stub never receives the encrypted values a stock Laravel site would send.
            cookies += "laravel_session=$sessionId; Path=/; HttpOnly"
            cookies += "XSRF-TOKEN=$xsrf; Path=/"
        }
    }

    private fun nickname(ex: HttpExchange): Answer {
        val user = session(ex).user
        val (name, source) = synchronized(lock) { nicknames[user] } ?: (user to "nasledie")
        return json(200, JSONObject().put("settings", JSONObject().put("display_name", name).put("source", source)))
    }

    private fun registerToken(ex: HttpExchange): Answer {
        val user = session(ex).user
        val body = readJson(ex)
        val token = body.optString("token").trim()
        if (token.isEmpty()) throw HttpError(422, "token is required")
        synchronized(lock) { pushTokens[user] = token }
        return json(200, JSONObject().put("ok", true).put("platform", body.optString("platform")))
    }

    private fun unreadList(ex: HttpExchange): Answer {
        val user = session(ex).user
        val list = JSONArray()
        var total = 0
        synchronized(lock) {
            chats[user].orEmpty().toSortedMap().forEach { (id, chat) ->
                total += chat.unread
                list.put(
                    JSONObject().put("channel_id", id).put("unread", chat.unread).put("title", chat.title)
                        .put("open_url", "https://game-portal.example/cabinet/chat?open_channel_id=$id")
                        .put("last_message_preview", chat.preview)
                )
            }
        }
        return json(200, JSONObject().put("ok", true).put("unread_notify_total", total).put("unread_total", total).put("chats", list))
    }

    private fun markRead(ex: HttpExchange, channelId: Int): Answer {
        val s = session(ex)
        checkToken(ex, "X-XSRF-TOKEN", s)
        synchronized(lock) { chats[s.user]?.get(channelId)?.unread = 0 }
        return ok()
    }

    private fun uploadVoice(ex: HttpExchange, channelId: Int): Answer {
        val s = session(ex)
        checkToken(ex, "X-CSRF-TOKEN", s)
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
            ?: throw HttpError(422, "multipart/form-data with a boundary is required")
        val parts = parseMultipart(ex.requestBody.readBytes(), boundary)
        val file = parts["voice"]?.takeIf { it.isNotEmpty() } ?: throw HttpError(422, "voice file is required")
        val durationText = parts["duration"]?.let { String(it).trim() }.orEmpty()
        val duration = durationText.toDoubleOrNull()?.takeIf { it >= 0 } ?: throw HttpError(422, "duration is required")
        val message = synchronized(lock) {
            JSONObject().put("id", ++voiceIds).put("channel_id", channelId).put("type", "voice")
                .put("duration", if (duration % 1.0 == 0.0) duration.toLong() else duration)
                .put("size", file.size).put("sha256", sha256(file)).put("user", s.user)
                .put("created_at", Instant.now().toString())
                .also { voice.getOrPut(s.user) { ArrayList() }.add(it) }
        }
        return json(200, JSONObject().put("ok", true).put("message", JSONObject(message.toString())))
    }

    private fun accounts(ex: HttpExchange, cloud: Boolean): Answer {
        val user = session(ex).user
        val (play, cloudOk) = synchronized(lock) { access[user] } ?: (true to true)
        if (!(if (cloud) cloudOk else play)) throw HttpError(403, "no access")
        val display = synchronized(lock) { nicknames[user]?.first } ?: user
        val account = JSONObject().put("login", user).put("display_name", display).put("kind", if (cloud) "cloud" else "play")
        return json(200, JSONObject().put("ok", true).put("accounts", JSONArray().put(account)))
    }

    private fun updateManifest(): Answer {
        val current = synchronized(lock) { offer }
        return json(
            200,
            JSONObject().put("version_code", current.code).put("version_name", current.name)
                .put("apk_url", "$origin/app/android/velrelin.apk")
                .put("sha256", current.sha256 ?: sha256(apkBytes(current))).put("changelog", current.changelog)
        )
    }

    private fun apkBytes(o: Offer): ByteArray {
        val text = "velrelin ${o.name} (${o.code})\n".repeat(64)
        return byteArrayOf(0x50, 0x4B, 0x03, 0x04) + text.toByteArray()
    }

    private fun addMessage(body: JSONObject): Answer {
        val user = body.optString("user").trim()
        val id = body.optInt("channel_id", -1)
        if (user.isEmpty() || id < 0) throw HttpError(422, "user and channel_id are required")
        val n = synchronized(lock) {
            val chat = chats.getOrPut(user) { HashMap() }.getOrPut(id) { Chat() }
            chat.unread += 1
            body.optString("title").takeIf { it.isNotBlank() }?.let { chat.title = it }
            chat.preview = body.optString("text")
            chat.unread
        }
        return json(200, JSONObject().put("ok", true).put("unread", n))
    }

    private fun setOffer(body: JSONObject): Answer {
        val code = body.optInt("version_code", -1)
        val name = body.optString("version_name").trim()
        if (code <= 0 || name.isEmpty()) throw HttpError(422, "version_code and version_name are required")
        val sha = body.optString("sha256").trim().lowercase().takeIf { it.isNotEmpty() }
        synchronized(lock) { offer = Offer(code, name, body.optString("changelog"), sha) }
        return ok()
    }

    // ---- game server ----

    private fun season() = YearMonth.now().format(DateTimeFormatter.ofPattern("yyyy-MM"))

    /** "2026-12" reads "December 2026", as the app puts it after "Season: ". */
    private fun seasonLabel(season: String) =
        runCatching { YearMonth.parse(season).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)) }.getOrDefault(season)

    private fun postScore(body: JSONObject): Answer {
        val username = body.optString("username").trim()
        if (username.isEmpty() || !body.has("score")) throw HttpError(422, "username and score are required")
        val score = body.getInt("score")
        val combo = body.optInt("combo_max", 0)
        val mode = body.optString("game_mode", "timed").ifBlank { "timed" }
        val moves = if (body.has("moves_used")) body.optInt("moves_used", -1) else null
        val reject = when {
            score < 0 -> "score is negative"
            score > MAX_SCORE -> "score above $MAX_SCORE"
            combo > MAX_COMBO -> "combo_max above $MAX_COMBO"
            mode == "moves" && moves == null -> "moves_used missing in moves mode"
            mode == "moves" && moves !in 1..MAX_MOVES -> "moves_used not in 1..$MAX_MOVES"
            else -> null
        }
        val season = season()
        synchronized(lock) {
            scoreBodies += body.toString()
            val out = JSONObject().put("ok", true).put("season", season)
            if (reject != null) {
                out.put("score_accepted", false).put("reject_reason", reject).put("xp_gained", 0)
                    .put("daily_just_completed", false).put("new_best_score", false).put("new_best_combo", false)
                return json(200, progress(username, out))
            }
            val p = players.getOrPut(username) { Player() }
            val today = LocalDate.now()
            p.streak = when (p.lastDay) {
                today -> maxOf(p.streak, 1)
                today.minusDays(1) -> p.streak + 1
                else -> 1
            }
            p.lastDay = today
            if (p.dailyDay != today) { p.dailyDay = today; p.dailyProgress = 0 }
            val before = p.dailyProgress
            p.dailyProgress = minOf(DAILY_TARGET, before + score)
            val justCompleted = before < DAILY_TARGET && p.dailyProgress >= DAILY_TARGET
            val xp = score / 100 + 10 + if (justCompleted) 50 else 0
            val newBest = score > p.bestScore
            val newCombo = combo > p.bestCombo
            p.totalXp += xp; p.gamesPlayed += 1
            if (newBest) p.bestScore = score
            if (newCombo) p.bestCombo = combo
            rows += Row(username, score, mode, season, Instant.now().toString())
            out.put("score_accepted", true).put("xp_gained", xp).put("daily_just_completed", justCompleted)
                .put("new_best_score", newBest).put("new_best_combo", newCombo)
                .put("rank", rankOf(username, mode, null)).put("season_rank", rankOf(username, mode, season))
            return json(200, progress(username, out))
        }
    }

    /** Best row per user for that mode (and season, when given); ties keep the earlier row. Call under [lock]. */
    private fun bests(mode: String, season: String?): Map<String, Row> {
        val best = LinkedHashMap<String, Row>()
        rows.filter { it.mode == mode && (season == null || it.season == season) }.forEach { r ->
            val prev = best[r.username]
            if (prev == null || r.score > prev.score) best[r.username] = r
        }
        return best
    }

    private fun rankOf(username: String, mode: String, season: String?): Int {
        val best = bests(mode, season)
        val mine = best[username]?.score ?: return 0
        return 1 + best.count { (name, r) -> name != username && r.score > mine }
    }

    /** Adds the progress fields of [username] to [out]. Call under [lock]. */
    private fun progress(username: String, out: JSONObject): JSONObject {
        val p = players[username] ?: Player()
        val today = LocalDate.now()
        val streak = if (p.lastDay == today || p.lastDay == today.minusDays(1)) p.streak else 0
        val daily = if (p.dailyDay == today) p.dailyProgress else 0
        return out.put("total_xp", p.totalXp).put("best_score", p.bestScore).put("best_combo", p.bestCombo)
            .put("games_played", p.gamesPlayed).put("streak_days", streak)
            .put(
                "daily_mission",
                JSONObject().put("type", "score").put("target", DAILY_TARGET).put("progress", daily)
                    .put("completed", daily >= DAILY_TARGET).put("description", "Score $DAILY_TARGET points today")
            )
    }

    private fun leaderboard(q: Map<String, String>): Answer {
        val limit = (q["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val season = q["season"]?.takeIf { it.isNotBlank() } ?: season()
        val mode = q["mode"]?.takeIf { it.isNotBlank() } ?: "timed"
        val data = JSONArray()
        synchronized(lock) {
            bests(mode, season).values.sortedWith(compareByDescending<Row> { it.score }.thenBy { it.playedAt })
                .take(limit).forEachIndexed { i, r ->
                    data.put(JSONObject().put("rank", i + 1).put("username", r.username).put("score", r.score).put("played_at", r.playedAt))
                }
        }
        return json(200, JSONObject().put("ok", true).put("season", season).put("season_label", seasonLabel(season)).put("data", data))
    }

    private fun achievement(body: JSONObject): Answer {
        val username = body.optString("username").trim()
        val id = body.optString("achievement").trim()
        if (username.isEmpty() || id.isEmpty()) throw HttpError(422, "username and achievement are required")
        synchronized(lock) { achieved.getOrPut(username) { LinkedHashSet() }.add(id) }
        return ok()
    }

    // ---- helpers ----

    private fun session(ex: HttpExchange): Session {
        val id = cookies(ex)["laravel_session"] ?: throw HttpError(401, "not signed in")
        return synchronized(lock) { sessions[id] } ?: throw HttpError(401, "unknown session")
    }

    /**
     * Each caller accepts the token only in the one header it passes, compared against the plain
     * session token either as sent or URL-decoded. Laravel's stock CSRF middleware instead reads
     * the _token field or the X-CSRF-TOKEN header first and, when those are absent, decrypts
     * X-XSRF-TOKEN. Laravel also answers 419 on a mismatch, as this does.
     */
    private fun checkToken(ex: HttpExchange, header: String, s: Session) {
        val sent = ex.requestHeaders.getFirst(header)?.trim().orEmpty()
        val decoded = runCatching { URLDecoder.decode(sent, "UTF-8") }.getOrDefault(sent)
        if (sent.isEmpty() || (sent != s.xsrf && decoded != s.xsrf)) throw HttpError(419, "CSRF token mismatch")
    }

    private fun cookies(ex: HttpExchange): Map<String, String> {
        val out = HashMap<String, String>()
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }.forEach { c ->
            val eq = c.indexOf('=')
            if (eq > 0) out.putIfAbsent(c.substring(0, eq).trim(), c.substring(eq + 1).trim())
        }
        return out
    }

    private fun need(method: String, expected: String) {
        if (method != expected) throw HttpError(405, "method not allowed")
    }

    private fun readJson(ex: HttpExchange): JSONObject {
        val text = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        return try { JSONObject(text) } catch (e: Exception) { throw HttpError(400, "body is not a JSON object") }
    }

    private fun query(ex: HttpExchange) = parseForm(ex.requestURI.rawQuery.orEmpty())

    private fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val eq = it.indexOf('=')
        val k = if (eq < 0) it else it.substring(0, eq)
        val v = if (eq < 0) "" else it.substring(eq + 1)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    /** Part name to part content, for a multipart/form-data body. */
    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val delimiter = "--$boundary".toByteArray()
        val out = HashMap<String, ByteArray>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headersEnd < 0) break
            val next = indexOf(body, "\r\n".toByteArray() + delimiter, headersEnd + 4)
            if (next < 0) break
            val headers = String(body, start, headersEnd - start, Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
            if (name != null) out.putIfAbsent(name, body.copyOfRange(headersEnd + 4, next))
            pos = next + 2
        }
        return out
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(30).also { random.nextBytes(it) })

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun ok() = json(200, JSONObject().put("ok", true))

    private fun json(code: Int, body: JSONObject) = Answer(code, body.toString())

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val MAX_SCORE = 500_000
        const val MAX_COMBO = 60
        const val MAX_MOVES = 30
        const val DAILY_TARGET = 3000
    }
}
