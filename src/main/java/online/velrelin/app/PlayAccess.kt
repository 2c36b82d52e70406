/*
 * Keeps one boolean in private shared preferences, and refresh recomputes it by sending the web
 * session cookie to a check endpoint. cached reads the flag, forget writes false, and refresh
 * stores a new value only when it gets a definite answer. OkHttp's execute blocks, so refresh must
 * not run on the main thread.
 */
package online.velrelin.app

import android.content.Context
import okhttp3.Request

/**
 * Cached flag for whether the signed-in web account has play access.
 */
object PlayAccess {
    private const val PREFS = "play_access"
    private const val KEY_ALLOWED = "allowed"
    private const val CHECK_URL = "https://app-site.example/play/accounts"

    /**
     * Reads false when nothing has been stored yet.
     */
    fun cached(context: Context, prefs: String = PREFS): Boolean =
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean(KEY_ALLOWED, false)

    fun forget(context: Context, prefs: String = PREFS) {
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ALLOWED, false)
            .apply()
    }

    /**
     * Refreshes cached access from the web API. Returns null when the request failed (network / server).
     */
    fun refresh(context: Context, prefs: String = PREFS, checkUrl: String = CHECK_URL): Boolean? {
        val cookie = ChatWebSession.fetchCookieHeader()
        // With no cookie or no logged-in session, the cache is reset and false is returned without
        // a request.
        if (cookie.isBlank() || !ChatWebSession.hasLoggedInSession(cookie)) {
            forget(context, prefs)
            return false
        }
        val request = Request.Builder()
            .url(checkUrl)
            .get()
            .apply { ChatWebSession.applyApiHeaders(this, cookie) }
            .build()
        val allowed = runCatching {
            AppHttpClient.api.newCall(request).execute().use { response ->
                when {
                    // A 2xx counts as allowed only if Content-Type mentions json.
                    // "application/json; charset=utf-8" gives true, while an HTML page with status
                    // 200 gives false.
                    response.isSuccessful ->
                        response.header("Content-Type").orEmpty().contains("json", ignoreCase = true)
                    // For any other status, and for exceptions caught by runCatching, the function
                    // returns null and leaves the stored flag unchanged.
                    response.code == 401 || response.code == 403 -> false
                    else -> null
                }
            }
        }.getOrNull() ?: return null
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ALLOWED, allowed)
            .apply()
        return allowed
    }

}
