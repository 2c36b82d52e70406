package online.velrelin.app

import androidx.core.app.NotificationManagerCompat

/** Уведомление фоновой синхронизации чата из прежних версий: осталось только его снять. */
object ChatBackgroundNotifier {
    private const val LEGACY_SYNC_TAG = "velrelin_chat_bg_sync"
    private const val LEGACY_SYNC_ID = 91002

    fun cancelLegacySyncAlert(nm: NotificationManagerCompat) {
        nm.cancel(LEGACY_SYNC_TAG, LEGACY_SYNC_ID)
    }
}
