package online.velrelin.app

import android.os.Looper
import android.webkit.CookieManager
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.velrelin.app.stub.PortalStandIn
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test support: one stand-in per test JVM, the app's origin setting pointed at it, sign-in. */
object TestPortal {
    val server: PortalStandIn by lazy { PortalStandIn().start() }
    private val http = OkHttpClient()
    private val portalOrigins = listOf("https://game-portal.example", "https://portal.example", "https://app-site.example")

    /** Points AppHttpClient at the stand-in; call before the app makes requests. */
    fun use(): PortalStandIn {
        System.setProperty(AppHttpClient.ORIGIN_PROPERTY, server.origin)
        return server
    }

    /** Signs [user] in on the stand-in and puts its cookies into the WebView's CookieManager. Returns the XSRF token. */
    fun signIn(user: String): String {
        use()
        val body = FormBody.Builder().add("login", user).add("password", "secret").build()
        val cookies = http.newCall(Request.Builder().url("${server.origin}/app/login").post(body).build())
            .execute().use { resp -> resp.headers("Set-Cookie").map { it.substringBefore(';') } }
        val cm = CookieManager.getInstance()
        for (origin in portalOrigins) cookies.forEach { cm.setCookie(origin, it) }
        return cookies.first { it.startsWith("XSRF-TOKEN=") }.substringAfter('=')
    }

    /** Idles the main looper until [cond] holds; false after [timeoutMs]. For work on executors, OkHttp and cookie reads. */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun signOut() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Stand-in only: one unread chat message for [user]. */
    fun chatMessage(user: String, channelId: Int, title: String, text: String) {
        post("/stub/chat/message", JSONObject().put("user", user).put("channel_id", channelId).put("title", title).put("text", text))
    }

    /** Stand-in only: what update.json offers next. */
    fun offerUpdate(versionCode: Int, versionName: String, changelog: String, sha256: String? = null) {
        post("/stub/update", JSONObject().put("version_code", versionCode).put("version_name", versionName)
            .put("changelog", changelog).apply { if (sha256 != null) put("sha256", sha256) })
    }

    private fun post(path: String, json: JSONObject) {
        use()
        val body = json.toString().toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url(server.origin + path).post(body).build()).execute().close()
    }
}
