/*
 * Tracks whether the daily bonus was already claimed by storing the device's local date as an ISO
 * string. isFirstGameToday compares against it, and markClaimed records today.
 */
package online.velrelin.app.game

import android.content.Context

import java.time.LocalDate

object DailyBonusManager {
    private const val PREFS = "velrelin_game_progress"
    private const val KEY_LAST_DATE = "last_daily_bonus_date"

    /**
     * True before any claim, because the absent key reads as null, and true again after local
     * midnight once the date string changes.
     */
    fun isFirstGameToday(context: Context): Boolean {
        val today = LocalDate.now().toString()
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_DATE, null) != today
    }

    fun markClaimed(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_DATE, LocalDate.now().toString())
            .apply()
    }
}
