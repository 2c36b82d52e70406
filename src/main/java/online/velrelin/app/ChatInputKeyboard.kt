package online.velrelin.app

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView

/** The system keyboard for the page's text inputs (the chat input among them). */
object ChatInputKeyboard {
    fun prepareWebViewForTextInput(webView: StgWebView) {
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.allowImeAsTextEditor = true
    }

    fun show(webView: WebView) {
        (webView as? StgWebView)?.allowImeAsTextEditor = true
        webView.requestFocus()
        val imm = imm(webView)
        imm.restartInput(webView)
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hide(webView: WebView) {
        imm(webView).hideSoftInputFromWindow(webView.windowToken, 0)
    }

    private fun imm(webView: WebView) =
        webView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
