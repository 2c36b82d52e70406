/*
 * Remembers when a chat push notification was last shown. The time is kept both in an in-process
 * AtomicLong and in shared preferences, so isRecent can still answer after a process restart.
 */
package online.velrelin.app

import android.content.Context
import java.util.concurrent.atomic.AtomicLong

/**
 * Отметка времени последнего показанного push-уведомления чата.
 */
object FcmRecentMarker {

    private const val PREFS = "velrelin_fcm_recent"
    private const val KEY_LAST_SHOWN_MS = "last_chat_push_shown_ms"

    /** В памяти процесса для мгновенной проверки без чтения prefs. */
    private val lastMarkedMs = AtomicLong(0L)

    fun mark(context: Context) {
        val now = System.currentTimeMillis()
        lastMarkedMs.set(now)
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SHOWN_MS, now)
            .apply()
    }

    /**
     * Example with a 5000 ms window: a mark made 3000 ms ago gives true from memory. After a
     * restart the in-memory value is 0, so the stored time decides; a stored 0 means no mark was
     * ever made.
     */
    fun isRecent(context: Context, windowMs: Long): Boolean {
        val inMemory = lastMarkedMs.get()
        if (inMemory > 0L && System.currentTimeMillis() - inMemory < windowMs) return true
        val persisted = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SHOWN_MS, 0L)
        if (persisted <= 0L) return false
        return System.currentTimeMillis() - persisted < windowMs
    }
}
