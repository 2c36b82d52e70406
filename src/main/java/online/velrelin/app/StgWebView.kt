/*
 * WebView whose keyboard behaviour and text-selection toolbars are switched by two flags the owner
 * sets. onCheckIsTextEditor returns allowImeAsTextEditor, so the system treats the view as a text
 * editor only while it is true. While blockFloatingTextActions is set, all four startActionMode
 * overloads return null, so no copy/paste action mode starts for the view or its children.
 * Otherwise they defer to WebView.
 */
package online.velrelin.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

/** WebView that uses system keyboard via [onCheckIsTextEditor] for native chat input. */
class StgWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Read on every action-mode request, so toggling it takes effect at the next selection or
     * long-press.
     */
    var blockFloatingTextActions: Boolean = false
    var allowImeAsTextEditor: Boolean = false

    override fun onCheckIsTextEditor(): Boolean = allowImeAsTextEditor

    override fun startActionMode(callback: android.view.ActionMode.Callback?): android.view.ActionMode? =
        if (blockFloatingTextActions) null else super.startActionMode(callback)

    override fun startActionMode(
        callback: android.view.ActionMode.Callback?,
        type: Int
    ): android.view.ActionMode? =
        if (blockFloatingTextActions) null else super.startActionMode(callback, type)

    override fun startActionModeForChild(
        originalView: View?,
        callback: android.view.ActionMode.Callback?
    ): android.view.ActionMode? =
        if (blockFloatingTextActions) null else super.startActionModeForChild(originalView, callback)

    override fun startActionModeForChild(
        originalView: View?,
        callback: android.view.ActionMode.Callback?,
        type: Int
    ): android.view.ActionMode? =
        if (blockFloatingTextActions) null else super.startActionModeForChild(originalView, callback, type)
}
