/*
 * Handles the system back press as an ordered chain. It first closes fullscreen video. On chat
 * pages it asks the page script to go back and falls back to a native chat step. Otherwise it
 * tries WebView history, then a script history back, and finally the double-tap exit. Script
 * results arrive asynchronously on the main handler and are dropped once the activity is
 * destroyed.
 */
package online.velrelin.app

import androidx.activity.OnBackPressedCallback
import androidx.core.net.toUri
import androidx.core.view.isVisible

/** Кнопка «Назад» Android: SPA-back в чате, WebView history, двойной тап для выхода. */
internal class OnCreateBackCallback(
    private val activity: MainActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.binding.fullscreenCustomView.isVisible) {
            activity.exitFullscreenVideo()
            return
        }
        val u = activity.binding.webview.url.takeIf { !it.isNullOrEmpty() } ?: activity.lastLoadedUrl
        val uri = runCatching { u?.toUri() }.getOrNull()
        if (uri != null && activity.isChatWebSection(uri)) {
            activity.binding.webview.evaluateJavascript(MainActivity.CHAT_WEB_GO_BACK_JS) { spaValue ->
                activity.mainHandler.post {
                    if (activity.isDestroyed) return@post
                    // A successful script-side back ends here; otherwise the URL is read again
                    // because the page may have changed while the script ran.
                    if (activity.isJsSpaBackSuccess(spaValue)) return@post
                    val again = activity.binding.webview.url.takeIf { !it.isNullOrEmpty() }
                        ?: activity.lastLoadedUrl
                    val againUri = runCatching { again?.toUri() }.getOrNull()
                    if (againUri != null && activity.isChatWebSection(againUri)) {
                        activity.runNativeChatBackChain(againUri)
                    }
                }
            }
            return
        }
        if (activity.binding.webview.canGoBack()) {
            // lastBackPressedAt is zeroed only when back is consumed by WebView history; the other
            // branches leave it unchanged.
            activity.lastBackPressedAt = 0L
            activity.binding.webview.goBack()
            return
        }
        if (uri != null && activity.shouldTrySpaHistoryBack(uri)) {
            activity.binding.webview.evaluateJavascript(activity.spaHistoryBackJs) { value ->
                activity.mainHandler.post {
                    if (activity.isDestroyed) return@post
                    if (!activity.isJsSpaBackSuccess(value)) {
                        activity.handleBackExitDoubleTap()
                    }
                }
            }
            return
        }
        activity.handleBackExitDoubleTap()
    }
}
