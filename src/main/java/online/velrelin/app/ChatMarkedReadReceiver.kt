/*
 * Reacts to a broadcast carrying a channel id by refreshing the unread badge on the main thread,
 * then reloading the WebView only when it shows the chat section opened on that same channel.
 */
package online.velrelin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.net.toUri

/** Чат отмечен прочитанным: обновляем бейдж и перезагружаем WebView, если открыт этот канал. */
internal class ChatMarkedReadReceiver(
    private val activity: MainActivity
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val channelId = intent?.getStringExtra(ChatMarkReadReceiver.EXTRA_CHANNEL_ID)?.trim().orEmpty()
        if (channelId.isEmpty()) return
        activity.mainHandler.post {
            if (activity.isFinishing || activity.isDestroyed) return@post
            activity.refreshChatUnreadBadge()
            val u = activity.binding.webview.url.takeIf { !it.isNullOrEmpty() } ?: activity.lastLoadedUrl
            val uri = runCatching { u?.toUri() }.getOrNull()
            // Reload only when open_channel_id matches exactly; a chat page for another channel,
            // or one without the parameter, keeps its state.
            if (uri != null && activity.isChatWebSection(uri) && uri.getQueryParameter("open_channel_id") == channelId) {
                activity.binding.webview.reload()
            }
        }
    }
}
