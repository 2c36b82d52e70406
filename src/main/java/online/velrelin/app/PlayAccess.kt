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
     * False until a refresh has stored a result.
     */
    fun cached(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ALLOWED, false)

    fun forget(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ALLOWED, false)
            .apply()
    }

    /**
     * Refreshes cached access from the web API. Returns null when the request failed (network / server).
     */
    fun refresh(context: Context): Boolean? {
        val cookie = ChatWebSession.fetchCookieHeader()
        // Without a logged-in cookie, access is cleared and denied with no network call.
        if (cookie.isBlank() || !ChatWebSession.hasLoggedInSession(cookie)) {
            forget(context)
            return false
        }
        val request = Request.Builder()
            .url(CHECK_URL)
            .get()
            .apply { ChatWebSession.applyApiHeaders(this, cookie) }
            .build()
        // Exceptions and other status codes give null. The cached value is then left unchanged.
        val allowed = runCatching {
            AppHttpClient.api.newCall(request).execute().use { response ->
                when {
                    // A 2xx reply counts as access only when its Content-Type mentions JSON.
                    response.isSuccessful ->
                        response.header("Content-Type").orEmpty().contains("json", ignoreCase = true)
                    // 401 and 403 are a definite denial and overwrite the cache with false.
                    response.code == 401 || response.code == 403 -> false
                    else -> null
                }
            }
        }.getOrNull() ?: return null
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ALLOWED, allowed)
            .apply()
        return allowed
    }

}
