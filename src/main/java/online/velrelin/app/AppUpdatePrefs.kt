/*
 * Keeps the time of the last update check and the last versionCode announced by notification in
 * one private SharedPreferences file. Both values default to 0, so a first run is never throttled
 * and any positive versionCode counts as not yet announced.
 */
package online.velrelin.app

import android.content.Context

object AppUpdatePrefs {
    private const val PREFS_APP = "velrelin_app_prefs"
    private const val KEY_LAST_AUTO_UPDATE_CHECK_MS = "last_auto_update_check_ms_v1"
    private const val KEY_LAST_NOTIFIED_VERSION_CODE = "last_notified_update_version_code_v1"

    /**
     * For example, a check 10 minutes ago gives 600000, which is less than 1800000, so the call
     * returns true.
     */
    fun shouldThrottle(context: Context): Boolean {
        val last = context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_AUTO_UPDATE_CHECK_MS, 0L)
        // at most one automatic check every 30 minutes
        return System.currentTimeMillis() - last < 1_800_000L
    }

    fun markCheckDone(context: Context) {
        context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_AUTO_UPDATE_CHECK_MS, System.currentTimeMillis())
            .apply()
    }

    fun lastNotifiedVersionCode(context: Context): Int =
        context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_NOTIFIED_VERSION_CODE, 0)

    fun setLastNotifiedVersionCode(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_NOTIFIED_VERSION_CODE, versionCode)
            .apply()
    }
}
