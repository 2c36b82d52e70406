/*
 * Redirects a popup WebView's navigation into the main WebView through the session-aware loader,
 * then empties and destroys the popup and reports the load as handled.
 */
package online.velrelin.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** WebViewClient попапа из `window.open`: открывает URL в основном WebView и уничтожает попап. */
internal class OnCreateWindowWebViewClient(
    private val activity: MainActivity
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        // Subframe loads stay inside the popup; the deprecated overload below has no frame check
        // and forwards every URL.
        if (!request.isForMainFrame) return false
        val main = activity.binding.webview
        activity.loadUrlInWebViewRespectingSession(main, request.url.toString())
        v.apply {
            removeAllViews()
            destroy()
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
        val main = activity.binding.webview
        activity.loadUrlInWebViewRespectingSession(main, url)
        v.apply {
            removeAllViews()
            destroy()
        }
        return true
    }
}
