/*
 * Stores the recent message lines of each chat channel as a JSON array in SharedPreferences, and
 * finds or cancels this app's chat notifications by their tag. Tags and ids are built from the
 * channel id, with a blank id replaced by "0". The main channel tag is the prefix plus the
 * channel, per-message tags add "_m_" and the message id, and silent badges use their own prefix.
 * The dismiss methods scan the active notifications, cancel the ones whose tags match, and cancel
 * the group summary only when no chat or badge notification is left. append is mergeHistory
 * followed by persistHistory.
 */
package online.velrelin.app

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Накопленные строки недавних сообщений по каналу (не более [MAX_LINES]), хранятся в SharedPreferences.
 */
object ChatNotificationHistory {
    /**
     * One stored history entry; time is in epoch milliseconds, taken from System.currentTimeMillis
     * when the line is merged.
     */
    data class Line(val sender: String, val text: String, val time: Long)

    /**
     * This prefix does not start with NOTIF_TAG_PREFIX, so checks for loud notifications never
     * match badge tags.
     */
    private const val SILENT_BADGE_TAG_PREFIX = "velrelin_badge_ch_"

    private const val PREFS = "velrelin_chat_notif_lines"
    /**
     * Caps the stored history; the oldest lines are dropped first.
     */
    private const val MAX_LINES = 10
    private const val NOTIF_TAG_PREFIX = "velrelin_chat_ch_"

    fun channelNotificationTag(channelId: String): String =
        NOTIF_TAG_PREFIX + channelId.ifBlank { "0" }

    /**
     * The mask clears the sign bit so the id is never negative, e.g. a hashCode of -5 becomes
     * 2147483643.
     */
    fun notificationIdForChannel(channelId: String): Int =
        (channelId.ifBlank { "0" }.hashCode()) and 0x7FFFFFFF

    /** Тег отдельного уведомления для конкретного сообщения канала. */
    fun channelMessageNotificationTag(channelId: String, messageId: String): String =
        "${NOTIF_TAG_PREFIX}${channelId.ifBlank { "0" }}_m_$messageId"

    fun notificationIdForMessage(channelId: String, messageId: String): Int {
        val ch = channelId.ifBlank { "0" }
        // The sum is computed in Long, then toInt keeps the low 32 bits before the sign bit is
        // masked off.
        return (31L * ch.hashCode() + messageId.hashCode()).toInt() and 0x7fffffff
    }

    /** Тег тихой метки непрочитанного по каналу. */
    fun silentBadgeNotificationTag(channelId: String): String =
        SILENT_BADGE_TAG_PREFIX + channelId.ifBlank { "0" }

    /**
     * The xor gives the badge an id that differs from the loud channel id, and the result is
     * masked to stay non-negative.
     */
    fun silentBadgeNotificationId(channelId: String): Int =
        (notificationIdForChannel(channelId) xor 0x2A0F0000) and 0x7FFFFFFF

    fun cancelSilentBadgeForChannel(nm: NotificationManagerCompat, channelId: String) {
        nm.cancel(silentBadgeNotificationTag(channelId), silentBadgeNotificationId(channelId))
    }

    /** Есть ли в шторке основное уведомление этого канала. */
    fun hasActiveLoudNotificationForChannel(context: Context, channelId: String): Boolean {
        // A blank id returns false here instead of looking for the "0" tag.
        if (channelId.isBlank()) return false
        val targetTag = channelNotificationTag(channelId)
        val nm = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The system only lists notifications posted by this app.
        val arr = nm.activeNotifications
        return arr.any { it.tag == targetTag }
    }

    fun hasAnyActiveLoudChatNotification(context: Context): Boolean {
        val nm = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val arr = nm.activeNotifications
        return arr.any { it.tag?.startsWith(NOTIF_TAG_PREFIX) == true }
    }

    fun dismissChannelNotification(context: Context, channelId: String) {
        if (channelId.isBlank()) return
        val app = context.applicationContext
        val compat = NotificationManagerCompat.from(app)
        // The badge is cancelled by its fixed tag and id, without scanning.
        cancelSilentBadgeForChannel(compat, channelId)
        val tagPrefix = "$NOTIF_TAG_PREFIX${channelId}_m_"
        val mainTag = channelNotificationTag(channelId)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val arr = nm.activeNotifications
        for (sbn in arr) {
            val t = sbn.tag ?: continue
            // The "_m_" in the prefix keeps channels apart: for channel "1", the prefix
            // "velrelin_chat_ch_1_m_" does not match "velrelin_chat_ch_12_m_5".
            if (t != mainTag && !t.startsWith(tagPrefix)) continue
            compat.cancel(t, sbn.id)
        }
        // This runs after the cancellations, so the check sees only the notifications that remain.
        maybeDismissGroupSummary(context)
    }

    fun maybeDismissGroupSummary(context: Context) {
        // The summary stays while any loud or badge chat notification is still shown.
        if (hasActiveChatNotifications(context)) return
        NotificationManagerCompat.from(context.applicationContext).cancel(
            ChatNotificationGroups.SUMMARY_TAG,
            ChatNotificationGroups.SUMMARY_NOTIFICATION_ID,
        )
    }

    /** Объединяет хвост сохранённой истории с новым сообщением (без записи в prefs). */
    fun mergeHistory(context: Context, channelId: String, sender: String, text: String): List<Line> {
        val key = channelId.ifBlank { "0" }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = decode(prefs.getString("ch_$key", null))
        // A blank text or sender is stored as an ellipsis, so each line has something to render.
        val t = text.trim().ifBlank { "…" }
        val who = sender.trim().ifBlank { "…" }
        // With 10 lines already stored, adding one gives 11, and takeLast drops the oldest.
        return (existing + Line(who, t, System.currentTimeMillis())).takeLast(MAX_LINES)
    }

    fun persistHistory(context: Context, channelId: String, lines: List<Line>) {
        val key = channelId.ifBlank { "0" }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("ch_$key", encode(lines))
            .apply()
    }

    /** @return обновлённый список строк для отрисовки */
    fun append(context: Context, channelId: String, sender: String, text: String): List<Line> {
        val merged = mergeHistory(context, channelId, sender, text)
        // Persisting the merged list means the next merge starts from it.
        persistHistory(context, channelId, merged)
        return merged
    }

    fun clear(context: Context, channelId: String) {
        // A blank id does nothing, so the "ch_0" key is not removed here.
        if (channelId.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("ch_$channelId")
            .apply()
    }

    /**
     * Wipes the history of every channel at once.
     */
    fun clearAll(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun hasActiveChatNotifications(context: Context): Boolean {
        val nm = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val arr = nm.activeNotifications
        return arr.any { sbn ->
            val t = sbn.tag ?: return@any false
            t.startsWith(NOTIF_TAG_PREFIX) || t.startsWith(SILENT_BADGE_TAG_PREFIX)
        }
    }

    fun dismissAllChatNotifications(context: Context) {
        val app = context.applicationContext
        val compat = NotificationManagerCompat.from(app)
        // The summary is cancelled unconditionally and first, before the per-tag scan.
        compat.cancel(ChatNotificationGroups.SUMMARY_TAG, ChatNotificationGroups.SUMMARY_NOTIFICATION_ID)
        ChatBackgroundNotifier.cancelLegacySyncAlert(compat)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val arr = nm.activeNotifications
        for (sbn in arr) {
            val t = sbn.tag ?: continue
            if (!t.startsWith(NOTIF_TAG_PREFIX) && !t.startsWith(SILENT_BADGE_TAG_PREFIX)) continue
            compat.cancel(t, sbn.id)
        }
        // The stored history is wiped only after the notifications are cancelled.
        clearAll(app)
    }

    /** Номер канала из параметра open_channel_id ссылки чата (только цифры). */
    fun channelIdFromChatUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val uri = Uri.parse(url)
        // For "...?open_channel_id=42" this gives "42"; a value such as "4a2" fails the digit
        // check and gives null.
        val raw = uri.getQueryParameter("open_channel_id")?.trim().orEmpty()
        if (raw.isEmpty()) return null
        if (!raw.all { it.isDigit() }) return null
        return raw
    }

    private fun encode(lines: List<Line>): String {
        val arr = JSONArray()
        for (l in lines) {
            arr.put(
                JSONObject()
                    .put("s", l.sender)
                    .put("t", l.text)
                    .put("m", l.time),
            )
        }
        return arr.toString()
    }

    private fun decode(raw: String?): List<Line> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON gives an empty history instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // A missing field becomes an empty string, and a missing time becomes the
                    // current time.
                    val o = arr.getJSONObject(i)
                    add(
                        Line(
                            sender = o.optString("s", ""),
                            text = o.optString("t", ""),
                            time = o.optLong("m", System.currentTimeMillis()),
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }
    }
}
