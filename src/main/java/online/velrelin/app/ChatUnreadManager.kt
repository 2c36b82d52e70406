package online.velrelin.app

import android.app.Activity
import android.os.Handler
import java.util.concurrent.Executor

/**
 * Опрос непрочитанных чата, пока экран запущен: чаще, пока открыт список чатов или комната.
 * Каждое состояние отдаётся в [onState] на главном потоке.
 */
class ChatUnreadManager(
    private val activity: Activity,
    private val executor: Executor,
    private val mainHandler: Handler,
    private val onState: (UnreadBadgeState) -> Unit,
) {
    private var started = false
    private var fastPolling = false
    private var destroyed = false

    private val poll = object : Runnable {
        override fun run() {
            refresh()
            mainHandler.postDelayed(this, if (fastPolling) FAST_POLL_MS else SLOW_POLL_MS)
        }
    }

    fun start() {
        if (destroyed) return
        started = true
        mainHandler.removeCallbacks(poll)
        poll.run()
    }

    fun stop() {
        started = false
        mainHandler.removeCallbacks(poll)
    }

    /** Fetches now; the state comes to [onState] unless the manager was destroyed meanwhile. */
    fun refresh() {
        if (destroyed) return
        executor.execute {
            val state = ChatApiClient.fetchUnread() ?: return@execute
            mainHandler.post {
                if (!destroyed && !activity.isFinishing) onState(state)
            }
        }
    }

    fun setFastPolling(enabled: Boolean) {
        if (fastPolling == enabled) return
        fastPolling = enabled
        if (started) {
            mainHandler.removeCallbacks(poll)
            mainHandler.postDelayed(poll, if (enabled) FAST_POLL_MS else SLOW_POLL_MS)
        }
    }

    fun destroy() {
        stop()
        destroyed = true
    }

    private companion object {
        const val FAST_POLL_MS = 5_000L
        const val SLOW_POLL_MS = 30_000L
    }
}
