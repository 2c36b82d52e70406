package online.velrelin.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.File
import java.io.IOException

/** Отправка записанного голосового сообщения в канал чата. */
object VoiceMessageUploader {

    /**
     * Blocking multipart `POST /api/chat/channels/{id}/voice` with the session cookie and [csrf];
     * the JSON answer, or the failure with the server's message (else the HTTP status).
     */
    fun upload(channelId: Long, csrf: String, file: File, durationSeconds: Int): Result<JSONObject> = runCatching {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("voice", file.name, file.asRequestBody("audio/mp4".toMediaType()))
            .addFormDataPart("duration", durationSeconds.toString())
            .build()
        val builder = Request.Builder().url("${ChatWebSession.SITE_ORIGIN}/api/chat/channels/$channelId/voice").post(body)
        ChatWebSession.applyApiHeaders(builder, ChatWebSession.fetchCookieHeader()).header("X-CSRF-TOKEN", csrf)
        AppHttpClient.api.newCall(builder.build()).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
            if (!resp.isSuccessful || json?.optBoolean("ok") != true) {
                throw IOException(json?.optString("message")?.ifBlank { null } ?: "HTTP ${resp.code}")
            }
            json
        }
    }
}
