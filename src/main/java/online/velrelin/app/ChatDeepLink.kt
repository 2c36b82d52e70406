package online.velrelin.app

import android.net.Uri

/** Links that open a page inside the app (notification open_url extras, VIEW intents). */
object ChatDeepLink {
    /** [url] trimmed when it is an http(s) address with a host, else [fallback] (null: nothing to open). */
    fun normalizeOpenUrl(url: String, fallback: String?): String? {
        val trimmed = url.trim()
        val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return fallback
        val scheme = uri.scheme?.lowercase()
        if ((scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()) return trimmed
        return fallback
    }
}
