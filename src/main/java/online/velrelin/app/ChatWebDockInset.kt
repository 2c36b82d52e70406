package online.velrelin.app

import android.view.View
import android.view.ViewGroup
import online.velrelin.app.databinding.ActivityMainBinding

/** Keeps the bottom of the page clear of the floating bottom dock while the dock shows. */
object ChatWebDockInset {
    fun sync(binding: ActivityMainBinding) {
        val nav = binding.bottomNavContainer
        val inset = if (nav.visibility == View.VISIBLE) nav.height else 0
        val params = binding.webview.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (params.bottomMargin == inset) return
        params.bottomMargin = inset
        binding.webview.layoutParams = params
    }
}
