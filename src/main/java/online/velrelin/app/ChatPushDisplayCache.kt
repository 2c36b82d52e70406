package online.velrelin.app

import android.content.Context

/** Заголовок, текст и ссылка последнего push-сообщения чата — для общего бейджа лаунчера. */
object ChatPushDisplayCache {
    data class Snapshot(val notificationTitle: String, val notificationText: String, val openUrl: String)

    private const val PREFS = "velrelin_chat_push_display"
    private const val KEY_TITLE = "title"
    private const val KEY_TEXT = "text"
    private const val KEY_URL = "open_url"

    fun save(context: Context, title: String, text: String, openUrl: String) {
        prefs(context).edit().putString(KEY_TITLE, title).putString(KEY_TEXT, text).putString(KEY_URL, openUrl).apply()
    }

    /** null when no chat push is cached. */
    fun snapshotForBadge(context: Context): Snapshot? {
        val p = prefs(context)
        val title = p.getString(KEY_TITLE, null) ?: return null
        return Snapshot(title, p.getString(KEY_TEXT, null).orEmpty(), p.getString(KEY_URL, null).orEmpty())
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
