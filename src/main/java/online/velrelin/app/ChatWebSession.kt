package online.velrelin.app

import okhttp3.Request

/** The portal session of the WebView, for the app's own API calls. */
object ChatWebSession {
    /** The portal whose WebView session the app's own API calls use. */
    const val SITE_ORIGIN = "https://game-portal.example"

    /** The WebView's cookie for the site, read on the main thread; "" when there is none. */
    fun fetchCookieHeader(): String = FcmPushTokenRegistrar.fetchCookieOnMainThread(SITE_ORIGIN)

    fun hasLoggedInSession(cookie: String): Boolean =
        FcmPushTokenRegistrar.cookieLooksLikeLoggedInSession(cookie)

    fun applyApiHeaders(builder: Request.Builder, cookie: String): Request.Builder {
        builder.header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Requested-With", "XMLHttpRequest")
        FcmPushTokenRegistrar.xsrfHeaderFromCookie(cookie)?.let { builder.header("X-XSRF-TOKEN", it) }
        return builder
    }
}
