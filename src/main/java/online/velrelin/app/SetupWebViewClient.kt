/*
 * Drives the main WebView's navigation and page lifecycle. Link clicks are filtered: cabinet home
 * is rewritten to the chat URL, intent, tel, mailto and foreign links go outside, and site links
 * load in place. onPageStarted clears the keyboard and error view and records the last URL.
 * onPageFinished runs flag-guarded permission prompts, push-token registration, badge and nav
 * sync, chat-list exit arming and delayed chat probes. Main-frame load errors store a retry URL
 * and show an error view.
 */
package online.velrelin.app

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri

/** [WebViewClient] основного WebView: навигация, ошибки страницы, чат, игровые страницы. */
internal class SetupWebViewClient(
    private val activity: MainActivity
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        // When cabinetHomeToChatUrl yields a different URL, the original load is cancelled and the
        // chat URL loaded instead; the inequality check stops the same address from being
        // redirected to itself again and again.
        activity.cabinetHomeToChatUrl(request.url)?.takeIf { it != url }?.let { chat ->
            activity.loadUrlInWebViewRespectingSession(view, chat)
            return true
        }
        return when {
            url.startsWith("intent://") ->
                activity.handleIntentScheme(url)
            url.startsWith("tel:") || url.startsWith("mailto:") ->
                activity.tryOpenExternal(url.toUri())
            else ->
                if (activity.isOurSite(request.url)) false else activity.tryOpenExternal(url.toUri())
        }
    }

    /**
     * Unlike the request overload, this one has no main-frame check and no tel or mailto branch;
     * those reach tryOpenExternal through the non-site branch unless isOurSite accepts them.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = url.toUri()
        activity.cabinetHomeToChatUrl(uri)?.takeIf { it != url }?.let { chat ->
            activity.loadUrlInWebViewRespectingSession(view, chat)
            return true
        }
        return if (url.startsWith("intent://")) {
            activity.handleIntentScheme(url)
        } else {
            when {
                activity.isOurSite(url.toUri()) -> false
                else -> activity.tryOpenExternal(url.toUri())
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.hideWebViewKeyboard()
        activity.hideWebError()

        if (!url.isNullOrBlank()) {
            val startUri = url.toUri()
            val forceChat = activity.cabinetHomeToChatUrl(startUri)
            // A start on cabinet home is replaced by the chat URL, and lastLoadedUrl keeps the
            // previous page in that case.
            if (forceChat != null && forceChat != url) {
                view?.let { activity.loadUrlInWebViewRespectingSession(it, forceChat) }
            } else {
                activity.lastLoadedUrl = url
                // Every recorded page start clears gameInWorld, and orientation is released unless
                // the new URL is a game page.
                activity.gameInWorld = false
                if (!SgWebContentInsets.isGamePage(url)) {
                    activity.releaseGameOrientation()
                }
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (url != null) {
            val finishUri = url.toUri()
            // A bare site root is sent to LAUNCH_URL, and none of the remaining finish handling
            // runs for it.
            if (activity.isBareSiteRoot(finishUri)) {
                view?.let { activity.loadUrlInWebViewRespectingSession(it, MainActivity.LAUNCH_URL) }
                return
            }
            if (activity.isOurSite(finishUri) && activity.isAppLoginWithStgOpenChatParam(finishUri)) {
                val chatUrl = MainActivity.URL_CHAT
                // After a login page carrying the open-chat parameter, chat loads 500 ms later,
                // after a cookie flush, and only if the chat URL's host is in ALLOWED_HOSTS.
                activity.mainHandler.postDelayed({
                    if (activity.isFinishing || activity.isDestroyed) return@postDelayed
                    runCatching { CookieManager.getInstance().flush() }
                    val host = runCatching { chatUrl.toUri().host?.lowercase() }.getOrNull()
                    if (host != null && host in AppConfig.ALLOWED_HOSTS) {
                        activity.loadInAppWebView(chatUrl)
                    }
                }, 500L)
            }

            if (activity.isOurSite(finishUri) && activity.isChatWebSection(finishUri) && !activity.askedChatMicrophonePermission) {
                activity.askedChatMicrophonePermission = true
                activity.requestMicrophonePermissionIfNeeded()
            }

            if (activity.isOurSite(finishUri) && (url.contains("/cabinet") || url.contains("/app/login"))) {
                if (url.contains("/cabinet") && !activity.askedCabinetNotificationPermission) {
                    activity.askedCabinetNotificationPermission = true
                    activity.requestPostNotificationPermissionIfNeeded()
                }
                if (url.contains("/cabinet") && !activity.askedBatteryOptimizationHint) {
                    activity.askedBatteryOptimizationHint = true
                    activity.maybeShowBatteryOptimizationPrompt()
                }
                // Token flush and registration run on both cabinet and login pages; cabinet pages
                // repeat them 900 ms later after a cookie flush.
                FcmPushTokenRegistrar.flushPendingTokenIfAny(activity)
                activity.registerFcmTokenIfReady()
                if (url.contains("/cabinet")) {
                    activity.mainHandler.postDelayed({
                        if (activity.isFinishing || activity.isDestroyed) return@postDelayed
                        runCatching { CookieManager.getInstance().flush() }
                        FcmPushTokenRegistrar.flushPendingTokenIfAny(activity)
                        activity.registerFcmTokenIfReady()
                    }, 900L)
                }
                activity.refreshChatUnreadBadge()
                if (url.contains("/cabinet")) activity.refreshPlayAccess()
            }

            // chatListExitArmAfterCleanPageFinish turns into chatListReadyForAppExitBack only when
            // the chat list home finishes loading; any other page clears the arm unless
            // isChatNavBusterQueryOnly holds for it.
            if (activity.isChatWebSection(finishUri) && activity.isChatListHomeUri(finishUri)) {
                if (activity.chatListExitArmAfterCleanPageFinish) {
                    activity.chatListExitArmAfterCleanPageFinish = false
                    activity.chatListReadyForAppExitBack = true
                }
            } else if (!activity.isChatNavBusterQueryOnly(finishUri)) {
                activity.chatListExitArmAfterCleanPageFinish = false
            }

            activity.clearChatListExitOfferIfUserLeftListSurface(finishUri, url)
            activity.syncBottomNavForUrl(url)
            SgWebContentInsets.syncPageInsets(activity.binding)

            if (SgWebContentInsets.isGamePage(url) && view != null) {
                view.evaluateJavascript(MainActivity.GAME_SURFACE_WATCH_JS, null)
            }

            if (activity.isChatWebSection(finishUri)) {
                // probeChatSurfaceFromWebView is called with 0, 280 and 900, and
                // ChatWebDockInset.sync runs 320 ms after the finish unless the activity is
                // finishing or destroyed.
                activity.probeChatSurfaceFromWebView(0L)
                activity.probeChatSurfaceFromWebView(280L)
                activity.probeChatSurfaceFromWebView(900L)
                activity.mainHandler.postDelayed({
                    if (activity.isFinishing || activity.isDestroyed) return@postDelayed
                    ChatWebDockInset.sync(activity.binding)
                }, 320L)
            }
            if (activity.isChatWebSection(finishUri) && !activity.isChatListHomeUri(finishUri)) {
                activity.prepareChatInputForTyping()
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Subresource errors are ignored; for the main frame, the retry URL falls back to
        // lastLoadedUrl when the request URL is empty, and the message falls back to
        // web_error_network when the error has no description.
        if (request != null && request.isForMainFrame) {
            activity.urlToRetry = request.url?.toString()?.takeIf { it.isNotEmpty() } ?: activity.lastLoadedUrl
            val desc = error?.description?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                ?: activity.getString(R.string.web_error_network)
            activity.showWebError(desc)
        }
    }
}
