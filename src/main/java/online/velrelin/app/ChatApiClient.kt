package online.velrelin.app

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Запросы API чата портала с сессией WebView. Блокирующие: вызывать в фоне. */
object ChatApiClient {
    private const val TAG = "ChatApi"

    /** `GET /api/chat/mobile/unread`; null without a session or on any failure. */
    fun fetchUnread(): UnreadBadgeState? {
        val json = call(Request.Builder().url("${ChatWebSession.SITE_ORIGIN}/api/chat/mobile/unread")) ?: return null
        val arr = json.optJSONArray("chats")
        val chats = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map { o ->
            ChatUnreadItem(
                channelId = o.optInt("channel_id"),
                unread = o.optInt("unread"),
                title = o.optString("title"),
                openUrl = o.optString("open_url"),
                lastMessagePreview = o.optString("last_message_preview"),
            )
        }
        val total = json.optInt("unread_total", chats.sumOf { it.unread })
        return UnreadBadgeState(json.optInt("unread_notify_total", total), total, chats)
    }

    /** `POST /api/chat/channels/{id}/read`; true on 2xx with `ok`. */
    fun markChannelRead(channelId: Int): Boolean =
        call(Request.Builder().url("${ChatWebSession.SITE_ORIGIN}/api/chat/channels/$channelId/read").post(ByteArray(0).toRequestBody())) != null

    /** The JSON answer when signed in and it is 2xx with `ok`, else null. */
    private fun call(builder: Request.Builder): JSONObject? {
        val cookie = ChatWebSession.fetchCookieHeader()
        if (!ChatWebSession.hasLoggedInSession(cookie)) return null
        return try {
            AppHttpClient.api.newCall(ChatWebSession.applyApiHeaders(builder, cookie).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP ${resp.code} ${resp.request.url.encodedPath}")
                    return null
                }
                JSONObject(resp.body?.string().orEmpty()).takeIf { it.optBoolean("ok") }
            }
        } catch (e: Exception) {
            Log.w(TAG, "request failed: ${e.message}")
            null
        }
    }
}
