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

object AppUpdateCheckScheduler {
    private const val WORK_NAME = "velrelin_app_update_check"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequest.Builder(AppUpdateCheckWorker::class.java, 12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // KEEP leaves a scheduled check as it is, so every app start does not restart the period.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}

/** Fetches the manifest in the background and notifies a newer version. */
class AppUpdateCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val manifest = runCatching { AppUpdate.fetchManifest() }.getOrNull() ?: return Result.retry()
        AppUpdateNotifier.showIfNew(applicationContext, manifest)
        return Result.success()
    }
}
