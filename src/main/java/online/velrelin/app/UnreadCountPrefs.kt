package online.velrelin.app

import android.content.Context

/** Последнее известное число непрочитанных сообщений чата. */
object UnreadCountPrefs {
    private const val PREFS = "velrelin_unread_count"
    private const val KEY_LAST_KNOWN = "last_known"

    fun setLastKnown(context: Context, count: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_KNOWN, count)
            .apply()
    }
}
