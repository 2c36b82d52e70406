/*
 * Builds a plain-text push diagnostic and shows it in a dialog with retry and cancel buttons. The
 * lines come in a fixed order: Firebase setup status, notification switch, FCM registration
 * summary, last FCM type or a missing notice, then a blank line and a hint. The caller's onRetry
 * runs only from the positive button.
 */
package online.velrelin.app

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import online.velrelin.app.game.GameTexts

object PushDiagnosticsHelper {

    fun show(activity: AppCompatActivity, onRetry: () -> Unit) {
        val context: Context = activity
        // Reflects whether notifications are enabled for this app as a whole.
        val notificationsOff = !NotificationManagerCompat.from(context).areNotificationsEnabled()
        val lines = buildList {
            add(FirebaseSetupCheck.statusLine(context))
            add(
                if (notificationsOff) activity.getString(R.string.settings_notify_status_off)
                else activity.getString(R.string.settings_notify_status_ok),
            )
            add(FcmRegistrationPrefs.registrationSummary(context))
            // A stored time of zero or less is treated as no FCM recorded.
            if (FcmRegistrationPrefs.lastFcmAt(context) > 0L) {
                add(
                    GameTexts.pick(
                        "Последний FCM: ${FcmRegistrationPrefs.lastFcmType(context)}",
                        "Last FCM: ${FcmRegistrationPrefs.lastFcmType(context)}",
                    ),
                )
            } else {
                add(activity.getString(R.string.settings_push_fcm_missing))
            }
            // The empty entry becomes a blank line between the status lines and the hint.
            add("")
            add(activity.getString(R.string.settings_push_diag_hint))
        }
        StgDialogs.show(
            activity = activity,
            title = activity.getString(R.string.push_diag_title),
            message = lines.joinToString("\n"),
            positiveText = R.string.settings_push_diag_retry,
            negativeText = android.R.string.cancel,
            onPositive = onRetry,
        )
    }
}
