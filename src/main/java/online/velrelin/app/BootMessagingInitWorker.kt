package online.velrelin.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** После загрузки или обновления: заново планирует синхронизацию чата, создаёт канал и досылает ожидающий push-токен. */
class BootMessagingInitWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val app = applicationContext
        ChatUnreadSyncScheduler.schedule(app)
        ChatAlarmScheduler.schedule(app)
        SteelFirebaseMessagingService.ensureChatNotificationChannel(app)
        FcmPushTokenRegistrar.flushPendingTokenIfAny(app)
        return Result.success()
    }
}
