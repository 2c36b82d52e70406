/*
 * Sets the padding of the web content container and the fullscreen custom view from window insets,
 * with the amount depending on which page the web view shows. applyWindowInsets is the
 * insets-listener path: it caches the status bar height in statusBarTopPx and then applies the
 * padding. syncPageInsets reapplies the padding from the root view's current insets, for example
 * after a page change, but it reads that cached top value. Until applyWindowInsets has run once,
 * it therefore gives a top padding of 0.
 */
package online.velrelin.app

import android.net.Uri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import online.velrelin.app.databinding.ActivityMainBinding

/** Отступы веб-контента от системных панелей с учётом открытой страницы. */
object SgWebContentInsets {
    private var statusBarTopPx: Int = 0

    fun applyWindowInsets(binding: ActivityMainBinding, insets: WindowInsetsCompat): WindowInsetsCompat {
        statusBarTopPx = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        apply(binding, insets)
        return insets
    }

    fun syncPageInsets(binding: ActivityMainBinding) {
        val insets = ViewCompat.getRootWindowInsets(binding.mainRoot) ?: return
        apply(binding, insets)
    }

    private fun apply(binding: ActivityMainBinding, insets: WindowInsetsCompat) {
        val url = binding.webview.url.orEmpty()
        // Only pages on an allowed host and outside the chat path get the status bar gap. Every
        // other page gets 0, so its content starts directly under the status bar.
        val topPx = if (needsStatusBarTopInset(url)) statusBarTopPx else 0
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        val imeBottom = if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
            insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        } else {
            0
        }
        val navBottom = if (isGamePage(url)) {
            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        } else {
            0
        }
        // The bottom padding is the larger of the keyboard and navigation bar heights. For
        // example, an IME of 800 and a nav bar of 48 give 800. Off game pages navBottom is 0, so
        // only an open keyboard adds bottom padding.
        binding.webContent.setPadding(bars.left, topPx, bars.right, maxOf(imeBottom, navBottom))
        binding.fullscreenCustomView.setPadding(
            bars.left,
            bars.top,
            bars.right,
            maxOf(imeBottom, bars.bottom),
        )
    }

    fun needsStatusBarTopInset(url: String): Boolean {
        val uri = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return false
        if (!isOurSiteHost(uri)) return false
        // A URL without a path returns false here. The trailing slash is trimmed, but a
        // "/cabinet/chat/…" subpath still matches through contains.
        val path = uri.path?.lowercase()?.trimEnd('/') ?: return false
        return !path.contains("/cabinet/chat")
    }

    fun isGamePage(url: String): Boolean {
        val uri = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return false
        if (!isOurSiteHost(uri)) return false
        val path = uri.path?.lowercase()?.trimEnd('/').orEmpty()
        return path == "/play" || path.startsWith("/play/")
    }

    private fun isOurSiteHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return host in AppConfig.ALLOWED_HOSTS
    }
}
