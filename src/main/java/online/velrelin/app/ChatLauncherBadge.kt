package online.velrelin.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Бейдж иконки лаунчера через тихое уведомление с числом непрочитанных:
 * по одному на каждый чат с непрочитанными либо одно общее. Пока по чату видно громкое
 * уведомление или недавно пришёл пуш, тихий бейдж не постим.
 */
object ChatLauncherBadge {

    private const val CHANNEL_ID = "velrelin_icon_badge_v3"
    private const val LEGACY_TAG = "velrelin_icon_badge"
    private const val LEGACY_ID = 91001

    private const val PREFS_TRACK = "velrelin_badge_per_chat"
    private const val KEY_ACTIVE_IDS = "active_channel_ids"
    private val chatUrl: String get() = "https://cabinet.example/cabinet/chat"

    fun update(context: Context, unreadNotifyCount: Int) {
        update(context, UnreadBadgeState(unreadNotifyCount, unreadNotifyCount, emptyList()), useLastPushPreview = true)
    }

    /**
     * После пуша: если уже есть тихие бейджи по чатам или пуш был недавно, только снимаем тихие
     * уведомления там, где видно громкое; иначе обычное обновление без превью последнего пуша.
     */
    fun updateAfterPush(context: Context, unreadNotifyCount: Int) {
        val app = context.applicationContext
        val nm = NotificationManagerCompat.from(app)
        val activePerChat = app.getSharedPreferences(PREFS_TRACK, Context.MODE_PRIVATE)
            .getStringSet(KEY_ACTIVE_IDS, emptySet()).orEmpty()
        if (activePerChat.isNotEmpty() && unreadNotifyCount > 0) {
            cancelSilentWhereLoudVisible(app, nm)
            return
        }
        if (unreadNotifyCount > 0 && FcmRecentMarker.isRecent(app, 90_000L)) {
            cancelSilentWhereLoudVisible(app, nm)
            return
        }
        update(context, UnreadBadgeState(unreadNotifyCount, unreadNotifyCount, emptyList()), useLastPushPreview = false)
    }

    fun update(context: Context, state: UnreadBadgeState) {
        update(context, state, useLastPushPreview = true)
    }

    fun update(context: Context, state: UnreadBadgeState, useLastPushPreview: Boolean) {
        ensureChannel(context)
        val nm = NotificationManagerCompat.from(context)
        val total = state.unreadNotifyTotal
        if (total <= 0) {
            cancelLegacy(nm)
            cancelAllPerChat(context, nm)
            ChatPushDisplayCache.clear(context)
            return
        }
        val activeChats = state.chats.filter { it.unread > 0 }
        if (activeChats.isNotEmpty()) {
            cancelLegacy(nm)
            val ids = activeChats.map { it.channelId }.toSet()
            cancelStalePerChat(context, nm, ids)
            val accent = ContextCompat.getColor(context, R.color.sg_notification_accent)
            for (chat in activeChats) {
                if (shouldSkipSilentBadgeForChannel(context, nm, chat.channelId.toString())) continue
                postPerChatBadge(context, nm, chat, accent)
            }
            saveTrackedIds(context, ids)
            return
        }
        cancelAllPerChat(context, nm)
        if (!shouldSkipSilentLegacySummary(context, nm, total)) {
            postLegacySingle(context, nm, state, useLastPushPreview, total)
        }
    }

    private fun shouldSkipSilentBadgeForChannel(context: Context, nm: NotificationManagerCompat, channelId: String): Boolean {
        if (ChatNotificationHistory.hasActiveLoudNotificationForChannel(context, channelId)) {
            ChatNotificationHistory.cancelSilentBadgeForChannel(nm, channelId)
            return true
        }
        if (FcmChannelNotificationMarker.isRecent(context, channelId, 90_000L)) {
            ChatNotificationHistory.cancelSilentBadgeForChannel(nm, channelId)
            return true
        }
        return false
    }

    private fun shouldSkipSilentLegacySummary(context: Context, nm: NotificationManagerCompat, unreadCount: Int): Boolean {
        if (unreadCount <= 0) return true
        if (ChatNotificationHistory.hasAnyActiveLoudChatNotification(context)) {
            cancelLegacy(nm)
            return true
        }
        if (FcmRecentMarker.isRecent(context, 90_000L)) {
            cancelLegacy(nm)
            return true
        }
        return false
    }

    private fun cancelSilentWhereLoudVisible(context: Context, nm: NotificationManagerCompat) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_TRACK, Context.MODE_PRIVATE)
        val ids = prefs.getStringSet(KEY_ACTIVE_IDS, emptySet()) ?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        for (cid in ids) {
            val channelId = cid.toString()
            if (ChatNotificationHistory.hasActiveLoudNotificationForChannel(context, channelId) ||
                FcmChannelNotificationMarker.isRecent(context, channelId, 90_000L)
            ) {
                ChatNotificationHistory.cancelSilentBadgeForChannel(nm, channelId)
            }
        }
        if (ChatNotificationHistory.hasAnyActiveLoudChatNotification(context) ||
            FcmRecentMarker.isRecent(context, 90_000L)
        ) {
            cancelLegacy(nm)
        }
    }

    /**
     * Развёрнутый текст: длинное или многострочное сообщение показываем как есть,
     * короткое дополняем строкой о непрочитанных.
     */
    fun buildExpandedBodyForChat(
        context: Context,
        messageBody: String,
        unreadLine: String,
    ): String {
        val b = messageBody.trim()
        return if (b.isBlank()) {
            unreadLine + "\n\n" + context.getString(R.string.notification_open_chat_to_read)
        } else if (b != unreadLine.trim() && (b.lines().size != 1 || b.length > 140)) {
            b
        } else {
            b + "\n\n" + unreadLine
        }
    }

    private fun perChatBadgeNotificationTag(channelId: Int): String =
        ChatNotificationHistory.silentBadgeNotificationTag(channelId.toString())

    private fun perChatBadgeNotificationId(channelId: Int): Int =
        ChatNotificationHistory.silentBadgeNotificationId(channelId.toString())

    private fun cancelLegacy(nm: NotificationManagerCompat) {
        nm.cancel(LEGACY_TAG, LEGACY_ID)
    }

    private fun saveTrackedIds(context: Context, ids: Set<Int>) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_TRACK, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(KEY_ACTIVE_IDS, ids.map { it.toString() }.toSet()).apply()
    }

    private fun cancelStalePerChat(context: Context, nm: NotificationManagerCompat, currentIds: Set<Int>) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_TRACK, Context.MODE_PRIVATE)
        val previous =
            prefs.getStringSet(KEY_ACTIVE_IDS, emptySet()) ?.mapNotNull { it.toIntOrNull() } ?.toSet() ?: emptySet()
        for (oldId in previous - currentIds) {
            nm.cancel(perChatBadgeNotificationTag(oldId), perChatBadgeNotificationId(oldId))
        }
    }

    private fun cancelAllPerChat(context: Context, nm: NotificationManagerCompat) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_TRACK, Context.MODE_PRIVATE)
        val previous =
            prefs.getStringSet(KEY_ACTIVE_IDS, emptySet()) ?.mapNotNull { it.toIntOrNull() } ?.toSet() ?: emptySet()
        for (oldId in previous) {
            nm.cancel(perChatBadgeNotificationTag(oldId), perChatBadgeNotificationId(oldId))
        }
        prefs.edit().remove(KEY_ACTIVE_IDS).apply()
    }

    private fun postPerChatBadge(context: Context, nm: NotificationManagerCompat, chat: ChatUnreadItem, accent: Int) {
        val channelId = chat.channelId
        if (shouldSkipSilentBadgeForChannel(context, nm, channelId.toString())) {
            return
        }
        val intent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(MainActivity.EXTRA_OPEN_URL, chat.openUrl)
            }
        val pending =
            PendingIntent.getActivity(
                context,
                28672 + channelId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val title = chat.title
        val unreadLine = context.resources.getQuantityString(R.plurals.notification_unread_line, chat.unread, chat.unread)
        val preview = chat.lastMessagePreview.trim()
        val firstLine =
            preview.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(140).orEmpty().ifBlank { unreadLine }
        val expanded = buildExpandedBodyForChat(context, preview, unreadLine)
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(title)
                .setContentText(firstLine)
                .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(expanded))
                .setNumber(chat.unread.coerceAtMost(99))
                .setContentIntent(pending)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setColor(accent)
                .setGroup("stg_badge_$channelId")
                .setGroupSummary(false)
                .build()
        try {
            nm.notify(perChatBadgeNotificationTag(channelId), perChatBadgeNotificationId(channelId), notification)
        } catch (_: SecurityException) {
            // Нет разрешения на уведомления.
        }
    }

    private fun postLegacySingle(
        context: Context,
        nm: NotificationManagerCompat,
        state: UnreadBadgeState,
        useLastPushPreview: Boolean,
        total: Int,
    ) {
        val preview = if (useLastPushPreview) ChatPushDisplayCache.snapshotForBadge(context) else null
        val title = if (useLastPushPreview && preview != null) {
            preview.notificationTitle
        } else {
            context.getString(R.string.badge_notification_summary_title, total)
        }
        val body = if (useLastPushPreview && preview != null) {
            preview.notificationText
        } else {
            context.getString(R.string.badge_notification_body_neutral)
        }
        val url = preview?.openUrl ?: chatUrl
        val intent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(MainActivity.EXTRA_OPEN_URL, url)
            }
        val pending =
            PendingIntent.getActivity(
                context,
                3,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setNumber(total.coerceAtMost(99))
                .setContentIntent(pending)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setColor(ContextCompat.getColor(context, R.color.sg_notification_accent))
                .build()
        try {
            nm.notify(LEGACY_TAG, LEGACY_ID, notification)
        } catch (_: SecurityException) {
            // Нет разрешения на уведомления.
        }
    }

    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.badge_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.badge_notification_channel_desc)
                setShowBadge(true)
                enableVibration(false)
                setSound(null, null)
            }
        nm.createNotificationChannel(ch)
    }
}
