/*
 * Runs process-wide setup at start and supplies WorkManager's configuration. onCreate first
 * initialises the context provider and the foreground tracker, then Firebase, then three
 * schedulers. Each step sits in its own try block, so one failure is logged and the rest still
 * run; the chat notification channel is created last. The companion reports whether a Firebase app
 * exists and treats any error as unavailable.
 */
package online.velrelin.app

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import com.google.firebase.FirebaseApp

class VelreLinApp : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this configuration; the manifest has no WorkManagerInitializer. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppContextProvider.init(this)
        AppForegroundTracker.register(this)
        try {
            // The getApps check skips initializeApp when a default app already exists, for example
            // one set up automatically.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Firebase не инициализирован. Замените app/google-services.json на файл из Firebase Console.", t)
        }
        try {
            ChatUnreadSyncScheduler.schedule(this)
        } catch (t: Throwable) {
            Log.e(TAG, "WorkManager: не удалось зарегистрировать синхронизацию чата.", t)
        }
        try {
            AppUpdateCheckScheduler.schedule(this)
        } catch (t: Throwable) {
            Log.e(TAG, "WorkManager: не удалось зарегистрировать проверку обновлений.", t)
        }
        try {
            ChatAlarmScheduler.schedule(this)
        } catch (t: Throwable) {
            Log.e(TAG, "AlarmManager: не удалось запланировать синхронизацию чата.", t)
        }
        SteelFirebaseMessagingService.ensureChatNotificationChannel(this)
    }

    companion object {
        private const val TAG = "VelreLinApp"

        fun isFirebaseAvailable(app: Application): Boolean = try {
            FirebaseApp.getApps(app).isNotEmpty()
        } catch (_: Throwable) {
            false
        }

        /**
         * A context whose application context is not an Application yields false.
         */
        fun isFirebaseAvailable(context: Context): Boolean =
            (context.applicationContext as? Application)?.let { isFirebaseAvailable(it) } ?: false
    }
}
