package online.velrelin.app

import android.os.Handler
import android.os.Looper

/** Запрос обновить бейдж чата из любого потока; [onRefresh] ставит открытая MainActivity. */
object ChatBadgeRefreshHub {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var onRefresh: (() -> Unit)? = null

    /** Runs [onRefresh] on the main thread. */
    fun request() {
        mainHandler.post { onRefresh?.invoke() }
    }
}
