package online.velrelin.app

import android.content.Context

/**
 * Отметка времени последнего показанного push-уведомления по каждому каналу чата
 * (как [FcmRecentMarker], но для одного канала).
 */
object FcmChannelNotificationMarker {
    private const val PREFS = "velrelin_fcm_recent_channels"

    fun mark(context: Context, channelId: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(channelId, System.currentTimeMillis())
            .apply()
    }

    fun isRecent(context: Context, channelId: String, windowMs: Long): Boolean {
        val at = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(channelId, 0L)
        return at > 0L && System.currentTimeMillis() - at < windowMs
    }
}
