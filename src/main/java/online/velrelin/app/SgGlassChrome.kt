/*
 * Draws MainActivity's content under transparent system bars and turns the bar sizes into padding
 * on the bottom navigation and the update banner. Web content insets are passed to
 * SgWebContentInsets. It also layers views by elevation and re-syncs the dock inset after each
 * dock layout.
 */
package online.velrelin.app

import android.os.Build
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import online.velrelin.app.databinding.ActivityMainBinding

/**
 * Контент под системными панелями; подгоняет отступы баннера и нижнего меню.
 */
object SgGlassChrome {

    fun apply(activity: MainActivity, binding: ActivityMainBinding) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)

        val insetsController = WindowCompat.getInsetsController(activity.window, binding.mainRoot)
        // False here asks for light icons on both bars.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.window.isNavigationBarContrastEnforced = false
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.mainRoot) { _, insets ->
            SgWebContentInsets.applyWindowInsets(binding, insets)
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Top padding is kept, and the bottom gets the navigation bar height.
            binding.bottomNavContainer.setPadding(
                sys.left,
                binding.bottomNavContainer.paddingTop,
                sys.right,
                sys.bottom
            )
            binding.updateBanner.setPadding(
                sys.left,
                sys.top,
                sys.right,
                binding.updateBanner.paddingBottom
            )
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces an inset pass now, so padding is set before any later system change.
        ViewCompat.requestApplyInsets(binding.mainRoot)

        binding.webContent.elevation = 0f
        binding.updateBanner.elevation = 9f
        binding.bottomNavDock.elevation = 12f
        // post defers the sync until after this layout callback returns.
        binding.bottomNavDock.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            binding.root.post { ChatWebDockInset.sync(binding) }
        }
    }

}
