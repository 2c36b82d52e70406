/*
 * Schedules one BootMessagingInitWorker run 15 seconds later, once the network is connected. A
 * unique name with REPLACE collapses repeated broadcasts, such as boot followed by unlock, into a
 * single request whose delay starts over.
 */
package online.velrelin.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BootMessagingInit {
    private const val WORK_NAME = "velrelin_boot_messaging_init"

    fun enqueue(context: Context) {
        val appContext = context.applicationContext
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(BootMessagingInitWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(15, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
