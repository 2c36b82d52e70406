/*
 * Posts a single system notification for an update that is newer than both the running build and
 * the last version already announced. Tapping it opens MainActivity with the prompt extra. The
 * announced versionCode is saved to AppUpdatePrefs only after notify succeeds, so skipped or
 * failed attempts are retried on a later call.
 */
package online.velrelin.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object AppUpdateNotifier {
    private const val CHANNEL_ID = "velrelin_app_updates_v1"
    /**
     * Because the id is fixed, a later notice replaces the earlier one, and cancel targets it.
     */
    private const val NOTIFICATION_ID = 93001

    fun showIfNew(context: Context, manifest: AppUpdateManifest) {
        // The build is already at or past this version, so any stale notice is removed.
        if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
            cancel(context)
            return
        }
        // Stops the same version from being announced twice: with 42 last notified, a manifest of
        // 42 returns here and 43 goes on.
        if (manifest.versionCode <= AppUpdatePrefs.lastNotifiedVersionCode(context)) return
        val nm = NotificationManagerCompat.from(context)
        // Returns without recording the version, so it is still announced once notifications are
        // enabled.
        if (!nm.areNotificationsEnabled()) return

        ensureChannel(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity through
            // onNewIntent instead of creating a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_PROMPT_APP_UPDATE, true)
        }
        // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code 0,
        // and IMMUTABLE stops the receiving side from filling in the intent.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, 0, openIntent, piFlags)

        val title = context.getString(R.string.update_notification_title)
        val text = context.getString(
            R.string.update_notification_body,
            manifest.versionName,
            manifest.versionCode
        )

        val accent = ContextCompat.getColor(context, R.color.sg_notification_accent)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_menu_updates)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setColor(accent)
            .build()

        // A SecurityException, such as a missing notification permission, is swallowed and leaves
        // the version unrecorded.
        try {
            nm.notify(NOTIFICATION_ID, notification)
            AppUpdatePrefs.setLastNotifiedVersionCode(context, manifest.versionCode)
        } catch (_: SecurityException) {
        }
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, so its settings are not reset on later calls.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.update_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.update_notification_channel_desc)
        }
        nm.createNotificationChannel(channel)
    }
}
