/*
 * Maps a haptic kind name to a platform feedback constant and plays it on the given view. Names
 * are matched without regard to case or surrounding spaces. REJECT and CONFIRM are used only on
 * API 30 (R) and up; older devices fall back to LONG_PRESS and KEYBOARD_TAP. Unknown names give
 * CONTEXT_CLICK, and nothing plays while the view has haptic feedback disabled.
 */
package online.velrelin.app

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Haptics for messenger gestures (long-press, reject, confirm). */
object StgMessengerHaptics {

    fun perform(view: View, kind: String) {
        if (!view.isHapticFeedbackEnabled) return
        when (kind.lowercase().trim()) {
            "long_press", "long" ->
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            "reject", "error" ->
                view.performHapticFeedback(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.REJECT
                    } else {
                        HapticFeedbackConstants.LONG_PRESS
                    }
                )
            "confirm", "success" ->
                view.performHapticFeedback(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.CONFIRM
                    } else {
                        HapticFeedbackConstants.KEYBOARD_TAP
                    }
                )
            "keyboard", "light" -> view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            else -> view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        }
    }
}
