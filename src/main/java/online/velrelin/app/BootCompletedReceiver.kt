/*
 * Schedules the messaging init work on boot, user unlock, vendor quick-boot and package-replaced
 * broadcasts; any other action or a null intent is ignored.
 */
package online.velrelin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                BootMessagingInit.enqueue(context.applicationContext)
            }
        }
    }
}
