/*
 * Exposes methods that page script calls through a WebView JavaScript interface, and forwards each
 * one to a native callback on the main thread. Arguments arrive as strings and are trimmed,
 * lowercased or parsed here, so the callbacks get clean values. Surface, orientation, haptic and
 * microphone-preparation calls use ordinary posts. Voice start, stop and cancel, and the keyboard
 * and capture-UI calls, go through runOnMainAtFront. That helper runs them at once when already on
 * the main thread, or otherwise ahead of work already queued there.
 */
package online.velrelin.app

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.ConcurrentLinkedQueue

/** JS bridge for WebView → native haptics, system keyboard, voice recording, and orientation hints. */
class StgAndroidChatBridge(
    private val hapticView: View,
    private val onSurface: (surface: String, channelId: Long) -> Unit,
    private val onPrepareMicrophoneForVoice: () -> Unit,
    private val onStartNativeVoice: () -> Unit,
    private val onStopNativeVoice: (channelId: Long, csrf: String, sendNow: Boolean) -> Unit,
    private val onCancelNativeVoice: () -> Unit,
    private val onSetVoiceCaptureUi: (active: Boolean) -> Unit
) {
    /**
     * Read inside the posted block, so it only has to be set before the main thread runs the post;
     * while it is null, the page's call is dropped silently.
     */
    var onGameSurface: ((String) -> Unit)? = null
    var onSetOrientation: ((mode: String) -> Unit)? = null

    /**
     * Interface methods run on a WebView background thread, not the main thread, so every
     * view-touching callback is handed to this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onGameSurface(surface: String) {
        val s = surface.trim().lowercase()
        mainHandler.post { onGameSurface?.invoke(s) }
    }

    @JavascriptInterface
    fun setOrientation(mode: String) {
        val s = mode.trim().lowercase()
        mainHandler.post { onSetOrientation?.invoke(s) }
    }

    @JavascriptInterface
    fun onChatSurface(surface: String, channelIdStr: String) {
        // A blank or non-numeric id such as "abc" becomes 0 rather than failing the call.
        val channelId = channelIdStr.trim().toLongOrNull() ?: 0L
        val s = surface.trim().lowercase()
        // A blank surface is reported as "unknown".
        mainHandler.post { onSurface(s.ifBlank { "unknown" }, channelId) }
    }

    @JavascriptInterface
    fun haptic(kind: String) {
        // A blank kind falls back to "light", which gives a keyboard tap.
        val k = kind.trim().ifBlank { "light" }
        mainHandler.post { StgMessengerHaptics.perform(hapticView, k) }
    }

    /**
     * Answers as the string "1" or "0" so the page can compare plain text.
     */
    @JavascriptInterface
    fun hasMicrophonePermission(): String =
        if (MicrophonePermissionHelper.hasRecordAudioPermission(hapticView.context)) "1" else "0"

    @JavascriptInterface
    fun supportsNativeVoiceRecord(): String = "1"

    @JavascriptInterface
    fun startNativeVoiceRecord() {
        runOnMainAtFront { onStartNativeVoice() }
    }

    @JavascriptInterface
    fun stopNativeVoiceRecord(channelIdStr: String, csrfToken: String, sendNowStr: String) {
        val channelId = channelIdStr.trim().toLongOrNull() ?: 0L
        // Only "1" or any casing of "true" means send now; "yes", "0" or blank all mean false.
        val sendNow = sendNowStr == "1" || sendNowStr.equals("true", ignoreCase = true)
        runOnMainAtFront { onStopNativeVoice(channelId, csrfToken.trim(), sendNow) }
    }

    @JavascriptInterface
    fun cancelNativeVoiceRecord() {
        runOnMainAtFront { onCancelNativeVoice() }
    }

    /** Blocks waiting for the main thread, in call order; each front post runs the oldest one. */
    private val frontBlocks = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * On the main thread the block runs synchronously. Otherwise it is added to frontBlocks, and
     * one front-of-queue message is posted per block. A later front post runs before an earlier
     * one, but each message polls the oldest block, so blocks still run in call order. Example:
     * start and then stop from the bridge thread post two messages; the stop message runs first
     * but polls start, then the start message polls stop.
     */
    private fun runOnMainAtFront(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            frontBlocks.add(block)
            mainHandler.postAtFrontOfQueue { frontBlocks.poll()?.invoke() }
        }
    }

    @JavascriptInterface
    fun prepareMicrophoneForVoiceRecord() {
        mainHandler.post { onPrepareMicrophoneForVoice() }
    }

    @JavascriptInterface
    fun requestMicrophoneAccess() {
        // Same as prepareMicrophoneForVoiceRecord.
        prepareMicrophoneForVoiceRecord()
    }

    @JavascriptInterface
    fun dismissKeyboard() {
        // Does not hide the keyboard itself; it turns the voice capture UI on and leaves that to
        // the owner's callback.
        runOnMainAtFront { onSetVoiceCaptureUi(true) }
    }

    @JavascriptInterface
    fun setVoiceCaptureUiActive(activeStr: String) {
        val active = activeStr == "1" || activeStr.equals("true", ignoreCase = true)
        runOnMainAtFront { onSetVoiceCaptureUi(active) }
    }

    @JavascriptInterface
    fun showKeyboard() {
        runOnMainAtFront {
            // When the view given as hapticView is not a WebView, the keyboard request is skipped.
            val webView = hapticView as? WebView ?: return@runOnMainAtFront
            ChatInputKeyboard.show(webView)
        }
    }
}
