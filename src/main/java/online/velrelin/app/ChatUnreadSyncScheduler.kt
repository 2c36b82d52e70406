package online.velrelin.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Периодическая фоновая синхронизация непрочитанных чата (WorkManager): бейдж лаунчера без открытого приложения. */
object ChatUnreadSyncScheduler {
    private const val WORK_NAME = "velrelin_chat_unread_sync"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Fetches the unread state and updates the launcher badge; without a session nothing changes. */
    class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            ChatApiClient.fetchUnread()?.let { state ->
                UnreadCountPrefs.setLastKnown(applicationContext, state.unreadNotifyTotal)
                ChatLauncherBadge.update(applicationContext, state)
            }
            return Result.success()
        }
    }
}
