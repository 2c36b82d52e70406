package online.velrelin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import online.velrelin.app.game.GameTexts

/**
 * Действие «Отметить прочитанным» из уведомления: отмечает канал прочитанным на сервере,
 * при успехе убирает уведомления канала и рассылает [ACTION_CHANNEL_MARKED_READ] внутри приложения.
 */
class ChatMarkReadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val id = intent?.getStringExtra(EXTRA_CHANNEL_ID)?.trim().orEmpty()
        if (id.isEmpty() || !id.all { it.isDigit() }) return
        val app = context.applicationContext
        val pending = goAsync()
        ExecutorsProvider.io.execute {
            var serverMarkedOk = false
            try {
                try {
                    serverMarkedOk = ChatApiClient.markChannelRead(id.toInt())
                    if (!serverMarkedOk) {
                        Log.w(
                            TAG,
                            "markChannelRead failed ch=$id " +
                                "(нет сессии или HTTP ошибка)",
                        )
                        runCatching {
                            FcmRegistrationPrefs.markFailure(
                                app,
                                GameTexts.pick(
                                    "Не удалось отметить прочитанным — откройте приложение и войдите в кабинет",
                                    "Could not mark as read — open the app and sign in to your account",
                                ),
                            )
                        }
                    } else {
                        FcmRegistrationPrefs.markSuccess(app)
                        dismissNotificationsForChannel(app, id)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "markChannelRead exception ch=$id: ${e.message}")
                }
            } finally {
                if (serverMarkedOk) {
                    ChatBadgeRefreshHub.request()
                    app.sendBroadcast(
                        Intent(ACTION_CHANNEL_MARKED_READ).apply {
                            setPackage(app.packageName)
                            putExtra(EXTRA_CHANNEL_ID, id)
                        },
                    )
                }
                pending.finish()
            }
        }
    }

    /** Убрать уведомления этого канала и, если нужно, общий summary чата. */
    private fun dismissNotificationsForChannel(context: Context, channelId: String) {
        ChatNotificationHistory.clear(context, channelId)
        ChatNotificationHistory.dismissChannelNotification(context, channelId)
        ChatNotificationHistory.maybeDismissGroupSummary(context)
        NotificationManagerCompat.from(context).cancel(ChatNotificationGroups.SUMMARY_TAG, ChatNotificationGroups.SUMMARY_NOTIFICATION_ID)
    }

    companion object {
        const val ACTION_MARK_READ = "online.velrelin.app.CHAT_MARK_READ"
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val ACTION_CHANNEL_MARKED_READ = "online.velrelin.app.CHAT_CHANNEL_MARKED_READ"
        private const val TAG = "ChatMarkRead"
    }

    private object ExecutorsProvider {
        val io: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
