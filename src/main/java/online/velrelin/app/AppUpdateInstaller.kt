package online.velrelin.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.File

object AppUpdateInstaller {

    /**
     * Writes the APK into a PackageInstaller session and commits it. False when a session cannot
     * be created or written, so the caller can fall back to another install route.
     */
    fun installApk(activity: AppCompatActivity, apk: File): Boolean = runCatching {
        val app = activity.applicationContext
        val installer = app.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("velrelin-update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // One action per session, so each receiver hears only its own install.
            val action = "${app.packageName}.UPDATE_INSTALL_STATUS.$sessionId"
            ContextCompat.registerReceiver(app, StatusReceiver(), IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            // Mutable so the installer can add its status extras.
            val status = PendingIntent.getBroadcast(
                app, sessionId, Intent(action).setPackage(app.packageName), PendingIntent.FLAG_MUTABLE
            )
            session.commit(status.intentSender)
        }
        true
    }.getOrDefault(false)

    /**
     * An install by a regular app waits for the user: the system's confirmation screen is started
     * here. Any other status ends the session, and the receiver with it.
     */
    private class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                context.unregisterReceiver(this)
            }
        }
    }
}
