package online.velrelin.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM: новый токен уходит на сервер, data-сообщения показываются как уведомления сайта
 * ([SiteNoticeNotifier]) или как громкие уведомления чата с историей канала.
 */
class SteelFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        FcmPushTokenRegistrar.registerTokenWithRetries(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val app = applicationContext
        FcmRegistrationPrefs.markFcmReceived(app, data["type"]?.trim().orEmpty().ifEmpty { "chat" })
        if (SiteNoticeNotifier.handle(app, data)) return
        showChatMessage(app, data)
        ChatBadgeRefreshHub.request()
    }

    /** Громкое уведомление канала с накопленными строками; не показываем, пока эта комната открыта на экране. */
    private fun showChatMessage(app: Context, data: Map<String, String>) {
        val openUrl = data["open_url"]?.trim().orEmpty().ifEmpty { MainActivity.URL_CHAT }
        val channelId = ChatPushChannelKey.fromFcmData(data, openUrl)
        if (AppForegroundTracker.isInForeground && ChatSurfaceState.surface == "room" &&
            ChatSurfaceState.channelId.toString() == channelId
        ) {
            return
        }
        val sender = data["sender_name"]?.trim().orEmpty().ifEmpty { app.getString(R.string.notification_sender_fallback) }
        val text = data["body"]?.trim().orEmpty().ifEmpty { app.getString(R.string.notification_message_placeholder) }
        val title = data["conversation_title"]?.trim().orEmpty().ifEmpty { data["title"]?.trim().orEmpty() }.ifEmpty { sender }
        val lines = ChatNotificationHistory.append(app, channelId, sender, text)

        val chatChannel = ensureChatNotificationChannel(app)
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName(app.getString(R.string.notification_self_name)).build())
            .setConversationTitle(title)
            .setGroupConversation(title != sender)
        for (line in lines) {
            style.addMessage(line.text, line.time, Person.Builder().setName(line.sender).build())
        }
        val notificationId = ChatNotificationHistory.notificationIdForChannel(channelId)
        val open = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_URL, openUrl)
        }
        val sound = AppNotificationPrefs.isSoundEnabled(app)
        val vibrate = AppNotificationPrefs.isVibrationEnabled(app)
        val builder = NotificationCompat.Builder(app, chatChannel)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setColor(ContextCompat.getColor(app, R.color.sg_notification_accent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(style)
            .setContentIntent(pendingActivity(app, notificationId, open))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(ChatNotificationGroups.GROUP_KEY_ALL_THREADS)
            // Before Android 8 the defaults play sound and vibration; from 8 on, the channel does.
            .setDefaults((if (sound) NotificationCompat.DEFAULT_SOUND else 0) or (if (vibrate) NotificationCompat.DEFAULT_VIBRATE else 0))
        if (channelId.all { it.isDigit() }) {
            val markRead = Intent(app, ChatMarkReadReceiver::class.java)
                .setAction(ChatMarkReadReceiver.ACTION_MARK_READ)
                .putExtra(ChatMarkReadReceiver.EXTRA_CHANNEL_ID, channelId)
            builder.addAction(
                0,
                app.getString(R.string.notification_action_mark_read),
                PendingIntent.getBroadcast(app, notificationId, markRead, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
        }
        val nm = NotificationManagerCompat.from(app)
        try {
            nm.notify(ChatNotificationHistory.channelNotificationTag(channelId), notificationId, builder.build())
            postGroupSummary(app, nm, chatChannel)
        } catch (e: SecurityException) {
            Log.w(TAG, "нет разрешения на уведомления", e)
            return
        }
        FcmRecentMarker.mark(app)
        FcmChannelNotificationMarker.mark(app, channelId)
        ChatPushDisplayCache.save(app, title, text, openUrl)
        ChatLauncherBadge.updateAfterPush(app, data["unread_notify_total"]?.toIntOrNull() ?: 1)
    }

    private fun postGroupSummary(app: Context, nm: NotificationManagerCompat, chatChannel: String) {
        val threads = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
            .count { it.notification.group == ChatNotificationGroups.GROUP_KEY_ALL_THREADS && it.tag != ChatNotificationGroups.SUMMARY_TAG }
        val open = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_URL, MainActivity.URL_CHAT)
        }
        val summary = NotificationCompat.Builder(app, chatChannel)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setColor(ContextCompat.getColor(app, R.color.sg_notification_accent))
            .setContentTitle(app.getString(R.string.notification_group_summary_title))
            .setContentText(app.resources.getQuantityString(R.plurals.notification_group_summary_unread, threads, threads))
            .setContentIntent(pendingActivity(app, ChatNotificationGroups.SUMMARY_NOTIFICATION_ID, open))
            .setAutoCancel(true)
            .setGroup(ChatNotificationGroups.GROUP_KEY_ALL_THREADS)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .build()
        nm.notify(ChatNotificationGroups.SUMMARY_TAG, ChatNotificationGroups.SUMMARY_NOTIFICATION_ID, summary)
    }

    private fun pendingActivity(app: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(app, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        private const val TAG = "StgFcm"

        /** Channel of loud chat notifications with sound and vibration; the same id as R.string.default_notification_channel. */
        const val CHAT_CHANNEL_ID = "velrelin_chat_messages_v1"

        /** Creates, when first needed, the loud chat channel whose sound and vibration match [AppNotificationPrefs]; returns its id. */
        fun ensureChatNotificationChannel(context: Context): String {
            val sound = AppNotificationPrefs.isSoundEnabled(context)
            val vibrate = AppNotificationPrefs.isVibrationEnabled(context)
            val id = if (sound && vibrate) CHAT_CHANNEL_ID else "${CHAT_CHANNEL_ID}_sound${if (sound) 1 else 0}_vibration${if (vibrate) 1 else 0}"
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(id, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(context.getString(R.string.nav_chat))
                    .setDescription(context.getString(R.string.notification_channel_desc))
                    .setShowBadge(true)
                    .setVibrationEnabled(vibrate)
                    .apply { if (!sound) setSound(null, null) }
                    .build(),
            )
            return id
        }
    }
}
