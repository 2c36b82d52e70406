/*
 * Turns incoming data messages into notifications, with one Android channel and one on/off switch
 * in SharedPreferences for each message type. handle resolves the Kind from the "type" key and
 * checks the user's switch and the app-wide notification setting. It then creates the channel on
 * first use and posts a notification whose tap opens MainActivity with the target URL as an extra.
 * It returns true whenever the type is recognised, even if nothing was shown, and returns false
 * only for a missing or unknown type.
 */
package online.velrelin.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.math.abs

/**
 * Уведомления сайта по полю `type`: у каждого типа свой канал
 * и свой переключатель в настройках приложения.
 */
object SiteNoticeNotifier {
    private const val TAG = "SiteNotice"
    private const val PREFS_NAME = "sg_notification_prefs"
    private const val NOTIFICATION_ID_BASE = 700000

    /** Тип уведомления ↔ канал Android ↔ ключ настройки. */
    enum class Kind(
        val type: String,
        val channelId: String,
        val prefKey: String,
        val defaultOn: Boolean,
        @StringRes val channelNameRes: Int,
        val importance: Int,
    ) {
        SUPPORT(
            type = "support_reply",
            channelId = "sg_notice_support",
            prefKey = "notice_support_enabled",
            defaultOn = true,
            channelNameRes = R.string.notice_channel_support,
            importance = NotificationManager.IMPORTANCE_HIGH,
        ),
        TICKET(
            type = "ticket_reply",
            channelId = "sg_notice_ticket",
            prefKey = "notice_ticket_enabled",
            defaultOn = true,
            channelNameRes = R.string.notice_channel_ticket,
            importance = NotificationManager.IMPORTANCE_DEFAULT,
        ),
        NEWS(
            type = "news",
            channelId = "sg_notice_news",
            prefKey = "notice_news_enabled",
            defaultOn = false,
            channelNameRes = R.string.notice_channel_news,
            importance = NotificationManager.IMPORTANCE_DEFAULT,
        ),
    }

    /**
     * A null or unknown type gives null, and matching is exact and case-sensitive.
     */
    fun kindOf(type: String?): Kind? = Kind.entries.firstOrNull { it.type == type }

    /**
     * An unset key falls back to defaultOn, so NEWS stays off until setEnabled turns it on.
     */
    fun isEnabled(context: Context, kind: Kind): Boolean =
        prefs(context).getBoolean(kind.prefKey, kind.defaultOn)

    fun setEnabled(context: Context, kind: Kind, enabled: Boolean) {
        prefs(context).edit().putBoolean(kind.prefKey, enabled).apply()
    }

    /** Показать уведомление из data-сообщения. `true`, если сообщение обработано как уведомление сайта. */
    fun handle(context: Context, data: Map<String, String>): Boolean {
        val kind = kindOf(data["type"]) ?: return false
        val app = context.applicationContext
        // A disabled kind still counts as handled: the message is consumed without showing
        // anything.
        if (!isEnabled(app, kind)) {
            Log.i(TAG, "${kind.type} выключен в настройках приложения")
            return true
        }

        // A missing, empty or whitespace-only title is replaced by the channel's display name.
        val title = data["title"]?.trim().takeUnless { it.isNullOrEmpty() }
            ?: app.getString(kind.channelNameRes)
        val body = data["body"]?.trim().orEmpty()
        val openUrl = data["open_url"]?.trim()
            .takeUnless { it.isNullOrEmpty() }
            ?: "https://game-portal.example"

        val notificationManager = NotificationManagerCompat.from(app)
        // When the user has blocked notifications for the app, nothing is posted but the message
        // still counts as handled.
        if (!notificationManager.areNotificationsEnabled()) return true

        ensureChannel(app, kind)

        val intent = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_URL, openUrl)
        }
        // The ID depends on type and URL, so a repeat notice for the same URL replaces the earlier
        // one while different URLs stack. hashCode % 100000 lies in -99999..99999, and abs maps it
        // to 0..99999, which keeps IDs within 700000..799999. The same value serves as the
        // PendingIntent request code, and FLAG_UPDATE_CURRENT refreshes the extra when the code is
        // reused.
        val notificationId = NOTIFICATION_ID_BASE +
            abs((kind.type + "|" + openUrl).hashCode() % 100000)
        val contentIntent = PendingIntent.getActivity(
            app,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(app, kind.channelId)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(ContextCompat.getColor(app, R.color.sg_notification_accent))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(
                if (kind == Kind.SUPPORT) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT,
            )
            .build()

        // notify can throw SecurityException when the runtime notification permission is missing.
        // That case is only logged, and true is still returned.
        try {
            notificationManager.notify(notificationId, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "нет разрешения на уведомления", e)
        }
        return true
    }

    private fun ensureChannel(app: Context, kind: Kind) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, so later changes to a Kind's name or importance
        // do not reach channels already created on the device.
        if (manager.getNotificationChannel(kind.channelId) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                kind.channelId,
                app.getString(kind.channelNameRes),
                kind.importance,
            ),
        )
    }

    /**
     * All reads and writes go through the application context and the single PREFS_NAME file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
