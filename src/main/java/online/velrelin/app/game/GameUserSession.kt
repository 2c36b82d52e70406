/*
 * Works out the player's display name and server label for the game. It prefers a live request
 * that reuses the chat cookie session, then values cached in private SharedPreferences, then a
 * string resource. resolveUsername refreshes both cached values whenever the request yields a
 * payload. resolveServerName reads the cache first and goes to the network only when nothing is
 * stored. fetchNicknameSettings makes a synchronous OkHttp call, so both resolve methods must run
 * off the Android main thread.
 */
package online.velrelin.app.game

import android.content.Context
import okhttp3.Request
import online.velrelin.app.AppHttpClient
import online.velrelin.app.ChatWebSession
import online.velrelin.app.R
import org.json.JSONObject

/** Ник и сервер — как в чате, через /api/chat/nickname-settings. */
object GameUserSession {

    /**
     * Name of the SharedPreferences file that every read, write and clearCache call here uses.
     */
    private const val PREFS = "velrelin_game_session"
    private const val KEY_USERNAME = "cached_display_name_v2"
    private const val KEY_SERVER = "cached_server_v1"
    private const val NICKNAME_SETTINGS_URL = "https://game-portal.example/api/chat/nickname-settings"

    private data class NicknamePayload(
        val displayName: String,
        val serverLabel: String?,
    )

    /**
     * Returns null both when nothing is stored and when the stored value is only whitespace, so
     * callers' fallbacks also cover blank entries.
     */
    fun cachedUsername(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_USERNAME, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun cachedOrFallback(context: Context): String =
        cachedUsername(context) ?: context.getString(R.string.game_pilot_fallback)

    /**
     * Without a logged-in cookie session no request is made. With one, a parsed payload overwrites
     * both caches. Any failed request falls back to the cache and then to the resource string.
     */
    fun resolveUsername(context: Context): String {
        val app = context.applicationContext
        val cookies = ChatWebSession.fetchCookieHeader()
        if (cookies.isBlank() || !ChatWebSession.hasLoggedInSession(cookies)) {
            return cachedUsername(app) ?: app.getString(R.string.game_pilot_fallback)
        }
        val payload = fetchNicknameSettings(cookies)
        if (payload != null) {
            cacheUsername(app, payload.displayName)
            cacheServer(app, payload.serverLabel)
            return payload.displayName
        }
        return cachedUsername(app) ?: app.getString(R.string.game_pilot_fallback)
    }

    /**
     * A cached server wins even for a logged-in user, so it stays until clearCache runs or
     * resolveUsername stores a new non-blank label. Unlike resolveUsername, this only needs
     * non-blank cookies, not a logged-in check.
     */
    fun resolveServerName(context: Context): String? {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SERVER, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        val cookies = ChatWebSession.fetchCookieHeader()
        if (cookies.isBlank()) return null
        // cacheServer runs only for a non-null label, and it ignores blank ones.
        return fetchNicknameSettings(cookies)?.serverLabel?.also { cacheServer(app, it) }
    }

    fun clearCache(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_USERNAME)
            .remove(KEY_SERVER)
            .apply()
    }

    private fun fetchNicknameSettings(cookieHeader: String): NicknamePayload? {
        val request = Request.Builder()
            .url(NICKNAME_SETTINGS_URL)
            .get()
            .apply { ChatWebSession.applyApiHeaders(this, cookieHeader) }
            .build()
        // runCatching turns network errors and a JSONException from a malformed body into null.
        // use closes the response on every path.
        return runCatching {
            AppHttpClient.api.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@use null
                parseNicknamePayload(JSONObject(body))
            }
        }.getOrNull()
    }

    private fun parseNicknamePayload(root: JSONObject): NicknamePayload? {
        // The root comes first, so root-level fields win over the nested "settings" object. A
        // missing "settings" yields null and is dropped.
        val objects = listOfNotNull(
            root,
            root.optJSONObject("settings"),
        )

        // Keys are tried in the listed order, per object. optString gives "" for a missing key,
        // and firstNonBlank skips it. Example: {"nickname":"  ","settings":{"display_name":"Ace"}}
        // gives "Ace". With no name at all the whole payload is null, so any server label is
        // discarded too.
        val displayName = objects.firstNotNullOfOrNull { obj ->
            firstNonBlank(
                obj.optString("effective_display_name"),
                obj.optString("effective_nickname"),
                obj.optString("display_nickname"),
                obj.optString("display_name"),
                obj.optString("nickname"),
                obj.optString("custom_nick"),
            )
        } ?: return null

        // Explicit hero_* fields win over the label derived from "source". The first object with
        // any usable value decides.
        val serverLabel = objects.firstNotNullOfOrNull { obj ->
            val source = obj.optString("source")
            firstNonBlank(
                obj.optString("hero_nasledie"),
                obj.optString("hero_istoki"),
                serverLabelFromSource(source),
            )
        }

        return NicknamePayload(displayName, serverLabel)
    }

    /**
     * Matching ignores case and surrounding spaces: " Istoki " becomes "istoki". Any other value
     * yields no label.
     */
    private fun serverLabelFromSource(source: String): String? =
        when (source.trim().lowercase()) {
            "nasledie" -> GameTexts.pick("Наследие", "Legacy")
            "istoki" -> GameTexts.pick("Истоки", "Origins")
            else -> null
        }

    /**
     * Returns the first value that is non-empty after trimming, already trimmed, so " Ace " is
     * cached and returned as "Ace".
     */
    private fun firstNonBlank(vararg values: String?): String? =
        values.firstNotNullOfOrNull { it?.trim()?.takeIf { v -> v.isNotEmpty() } }

    private fun cacheUsername(context: Context, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_USERNAME, name)
            .apply()
    }

    /**
     * A null or blank label leaves the previously cached server in place rather than clearing it.
     */
    private fun cacheServer(context: Context, server: String?) {
        if (server.isNullOrBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SERVER, server)
            .apply()
    }
}
