/*
 * Obtains the device's Firebase messaging token and sends it to the server's push-token endpoint,
 * recording each outcome in FcmRegistrationPrefs. The token is first saved as pending. A
 * background thread then polls for a logged-in session cookie. WebView's CookieManager is read on
 * the main looper through a handler, and the background thread waits on a latch for the result.
 * Once a cookie is found, the POST is retried on transient statuses and exceptions, and the cookie
 * is re-read between tries. Only a successful post clears the pending token, so
 * flushPendingTokenIfAny can resend it later.
 */
package online.velrelin.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.velrelin.app.game.GameTexts
import org.json.JSONObject
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Регистрация FCM-токена на сервере (`POST /api/chat/mobile/push-token`).
 *
 * Cookie сессии каждый раз берётся **на главном потоке**, затем HTTP — **в фоне**.
 *
 * Ожидание входа и повторные попытки; до успешной отправки токен хранится как pending.
 */
object FcmPushTokenRegistrar {

    private const val TAG = "StgPushReg"

    private const val MAX_HTTP_ATTEMPTS = 8
    private const val HTTP_RETRY_DELAY_MS = 1000L
    private const val COOKIE_WAIT_MS_SHORT = 500L
    private const val COOKIE_WAIT_MS_LONG = 1500L
    /**
     * Cookie polling schedule: the first 4 passes sleep 500 ms and the other 24 sleep 1500 ms,
     * which is up to 4×500 + 24×1500 = 38 s of sleeping, not counting the reads themselves.
     */
    private const val MAX_COOKIE_WAIT_ITERATIONS = 28
    private const val MAIN_COOKIE_TIMEOUT_MS = 12_000L

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    private val baseOrigin: String get() = "https://portal.example"

    private val httpClient: OkHttpClient get() = AppHttpClient.api

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Запрос токена Firebase и отправка на API. */
    fun requestCurrentTokenAndRegisterAsync(context: Context) {
        val app = context.applicationContext
        if (!VelreLinApp.isFirebaseAvailable(app)) return
        // Without an executor, the Tasks API delivers this listener on the main thread, so the
        // blocking work is handed to a new thread. A failed or null result sends and stores
        // nothing.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "FCM getToken failed: ${task.exception?.message}")
                return@addOnCompleteListener
            }
            val token = task.result ?: return@addOnCompleteListener
            registerTokenWithRetries(token)
        }
    }

    /**
     * Фоновая отправка токена; cookie — на main.
     */
    fun registerTokenWithRetries(token: String) {
        // Each call starts its own thread and calls are not de-duplicated, so two registrations
        // can run side by side and write the same preferences.
        Thread(
            {
                registerTokenSync(token)
            },
            "stg-fcm-push-register",
        ).start()
    }

    /** Повторить отправку, если был сохранён необработанный токен. */
    fun flushPendingTokenIfAny(context: Context) {
        val pending = FcmRegistrationPrefs.peekPendingToken(context) ?: return
        registerTokenWithRetries(pending)
    }

    /**
     * Сохраняет токен как pending, ждёт сессию (retry), шлёт POST, при успехе очищает pending.
     */
    fun registerTokenSync(token: String) {
        // Saving first keeps the token on disk even if this thread or the process stops part-way.
        // A failure to save does not stop the attempt.
        runCatching {
            FcmRegistrationPrefs.savePendingToken(AppContextProvider.get(), token)
        }
        val cookie = waitForSessionCookie()
        // The pending token stays stored here, so a later flush can try again.
        if (cookie == null) {
            Log.w(TAG, "Нет session-cookie после ожидания — push-token не отправлен.")
            runCatching {
                FcmRegistrationPrefs.markFailure(
                    AppContextProvider.get(),
                    GameTexts.pick(
                        "Нет сессии (войдите в кабинет в приложении)",
                        "No session (sign in to your account in the app)",
                    ),
                )
            }
            return
        }
        // On failure, the error has already been stored by the retry loop, so only success is
        // handled here. markSuccess also removes that stored error.
        if (postTokenWithHttpRetries(token, cookie)) {
            FcmRegistrationPrefs.markSuccess(AppContextProvider.get())
            FcmRegistrationPrefs.clearPendingToken(AppContextProvider.get())
        }
    }

    /**
     * Returns the first cookie that passes the session heuristic, or null after 28 passes or on
     * interrupt. The last pass also sleeps before the loop exits.
     */
    private fun waitForSessionCookie(): String? {
        var iter = 0
        while (iter < MAX_COOKIE_WAIT_ITERATIONS) {
            val cookie = fetchCookieOnMainThread()
            if (cookie.isNotBlank() && cookieLooksLikeLoggedInSession(cookie)) {
                return cookie
            }
            val delay = if (iter < 4) COOKIE_WAIT_MS_SHORT else COOKIE_WAIT_MS_LONG
            try {
                Thread.sleep(delay)
            } catch (_: InterruptedException) {
                break
            }
            iter++
        }
        return null
    }

    /** Эвристика: похож ли cookie на сессию вошедшего пользователя. */
    internal fun cookieLooksLikeLoggedInSession(raw: String): Boolean {
        val lower = raw.lowercase()
        if (
            lower.contains("-session=") ||
                lower.contains("laravel_session=")
        ) {
            return true
        }
        return raw.length >= 80 && lower.contains("session")
    }

    /**
     * Off the main thread, the read is posted to the main looper and the caller waits on the
     * latch; the one-element array carries the value out of the lambda. The latch is released in
     * finally, so the caller is woken even if the read throws. A timeout or an interrupt yields an
     * empty string.
     */
    internal fun fetchCookieOnMainThread(origin: String = baseOrigin): String {
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            runCatching { CookieManager.getInstance().flush() }
            CookieManager.getInstance().getCookie(origin).orEmpty()
        } else {
            val out = arrayOf("")
            val latch = CountDownLatch(1)
            mainHandler.post {
                try {
                    runCatching { CookieManager.getInstance().flush() }
                    out[0] = CookieManager.getInstance().getCookie(origin).orEmpty()
                } finally {
                    latch.countDown()
                }
            }
            try {
                if (!latch.await(MAIN_COOKIE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "Таймаут чтения cookie на main.")
                    ""
                } else {
                    out[0]
                }
            } catch (_: InterruptedException) {
                ""
            }
        }
    }

    /**
     * Makes up to 8 attempts. A Retry sleeps 1 s and re-reads the cookie, keeping the old cookie
     * if the new read is blank; the new cookie is not re-checked against the session heuristic. A
     * Stop ends the loop at once. After the eighth Retry, which also sleeps, the last reason is
     * stored as the failure.
     */
    private fun postTokenWithHttpRetries(token: String, initialCookie: String): Boolean {
        var cookie = initialCookie
        var lastErr = GameTexts.pick("неизвестная ошибка", "unknown error")
        repeat(MAX_HTTP_ATTEMPTS) {
            // Any exception from building or executing the call, such as a network error, counts
            // as a Retry, with its message as the reason.
            val outcome = runCatching {
                // A failed post has stored its HTTP reason; that reason is kept as the last error.
                postTokenOnce(token, cookie).also {
                    lastErr = FcmRegistrationPrefs.lastError(AppContextProvider.get()) ?: lastErr
                }
            }.getOrElse { e ->
                Log.w(TAG, "push-token exception: ${e.message}")
                lastErr = e.message ?: GameTexts.pick("сеть", "network")
                PostOutcome.Retry
            }
            when (outcome) {
                PostOutcome.Success -> return true
                PostOutcome.Stop -> {
                    FcmRegistrationPrefs.markFailure(AppContextProvider.get(), lastErr)
                    return false
                }
                PostOutcome.Retry -> {
                    try {
                        Thread.sleep(HTTP_RETRY_DELAY_MS)
                    } catch (_: InterruptedException) {
                        FcmRegistrationPrefs.markFailure(
                            AppContextProvider.get(),
                            GameTexts.pick("прервано", "interrupted"),
                        )
                        return false
                    }
                    val again = fetchCookieOnMainThread()
                    if (again.isNotBlank()) cookie = again
                }
            }
        }
        FcmRegistrationPrefs.markFailure(AppContextProvider.get(), lastErr)
        return false
    }

    private fun postTokenOnce(token: String, cookieHeader: String): PostOutcome {
        val json = JSONObject()
            .put("token", token)
            .put("platform", "android")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .toString()
        val body = json.toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url("${baseOrigin}/api/chat/mobile/push-token")
            .post(body)
            .header("Cookie", cookieHeader)
            .header("Accept", "application/json")
            .header("Origin", baseOrigin)
            .header("X-Requested-With", "XMLHttpRequest")
            .header("User-Agent", "VelreLinApp/${BuildConfig.VERSION_NAME}/${BuildConfig.VERSION_CODE}")
        // The XSRF value is copied from the cookie into a header when one is present; otherwise
        // the request carries only the cookie.
        xsrfHeaderFromCookie(cookieHeader)?.let { builder.header("X-XSRF-TOKEN", it) }

        // use closes the response on every branch. Any 2xx status is Success. 401, 408, 419, 429
        // and every 5xx are Retry. Anything else, for example 400, 403 or 422, is Stop. Both
        // failure branches store their reason, and the caller reads it back.
        return httpClient.newCall(builder.build()).execute().use { resp ->
            val code = resp.code
            when {
                resp.isSuccessful -> PostOutcome.Success
                code == 401 || code == 419 || code == 429 || code == 408 || code >= 500 -> {
                    Log.w(
                        TAG,
                        "push-token retryable HTTP $code (проверьте вход в кабинет и сессию).",
                    )
                    FcmRegistrationPrefs.markFailure(
                        AppContextProvider.get(),
                        GameTexts.pick("HTTP $code — войдите в кабинет", "HTTP $code — sign in to your account"),
                    )
                    PostOutcome.Retry
                }
                else -> {
                    Log.w(TAG, "push-token остановка: HTTP $code")
                    FcmRegistrationPrefs.markFailure(
                        AppContextProvider.get(),
                        "HTTP $code",
                    )
                    PostOutcome.Stop
                }
            }
        }
    }

    private enum class PostOutcome { Success, Retry, Stop }

    /**
     * Example: "a=1; XSRF-TOKEN=abc%3D; b=2" yields "abc%3D", which decodes to "abc=". If decoding
     * throws, the raw value is returned.
     */
    internal fun xsrfHeaderFromCookie(cookieHeader: String): String? {
        val raw = extractCookieValue(cookieHeader, "XSRF-TOKEN") ?: return null
        return runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8.name()) }.getOrDefault(raw)
    }

    /**
     * Splits on ';', trims each pair and takes the first one whose name matches exactly, case
     * included. Returns null when the name is absent. Only the prefix is removed, so a value that
     * contains '=' stays whole.
     */
    private fun extractCookieValue(rawCookies: String, name: String): String? {
        val prefix = "$name="
        return rawCookies.split(';')
            .asSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith(prefix) }
            ?.substring(prefix.length)
            ?.trim()
    }
}
