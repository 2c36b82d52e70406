/*
 * Builds custom-layout Material dialogs, a non-cancelable progress dialog and a sliding banner
 * toast over an activity. Each entry point first returns early when the activity is finishing or
 * destroyed. The string-resource show overload resolves its text and forwards to the CharSequence
 * one. That overload inflates stg_alert_dialog, fills the title and message, wires the buttons and
 * sizes the window through applyDialogWindow before showing it. The toast is not a system Toast
 * but a view added to the content root and removed when its exit animation ends.
 */
package online.velrelin.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Themed Material dialogs and toasts for native shell. */
object StgDialogs {

    /**
     * A transparent window background lets the inflated layout's own shape show, dimmed at 0.78
     * behind it. Width is 88% of the screen; a 1080 px wide display gives (1080 * 0.88).toInt() =
     * 950 px, while height wraps the content.
     */
    private fun AppCompatActivity.applyDialogWindow(dialog: AlertDialog) {
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.78f)
            val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    fun show(
        activity: AppCompatActivity,
        title: CharSequence,
        message: CharSequence,
        positiveText: Int,
        negativeText: Int? = null,
        cancelable: Boolean = true,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ) {
        // Nothing is shown and no callback runs when the activity is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        val content = activity.layoutInflater.inflate(R.layout.stg_alert_dialog, null)
        content.findViewById<TextView>(R.id.stg_dialog_title).text = title
        content.findViewById<TextView>(R.id.stg_dialog_message).apply {
            text = message
            // A null or blank message hides the message view, leaving a title-only dialog.
            visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        val dialog = MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_VelreLin_Dialog)
            .setView(content)
            .setCancelable(cancelable)
            .create()
        // These buttons come from the inflated layout, not the builder, so each dismisses the
        // dialog itself and only then runs its callback.
        content.findViewById<MaterialButton>(R.id.stg_dialog_positive).apply {
            setText(positiveText)
            setOnClickListener {
                dialog.dismiss()
                onPositive?.invoke()
            }
        }
        content.findViewById<MaterialButton>(R.id.stg_dialog_negative).apply {
            // A null negativeText hides the second button entirely.
            if (negativeText != null) {
                visibility = View.VISIBLE
                setText(negativeText)
                setOnClickListener {
                    dialog.dismiss()
                    onNegative?.invoke()
                }
            } else {
                visibility = View.GONE
            }
        }
        activity.applyDialogWindow(dialog)
        dialog.show()
    }

    fun show(
        activity: AppCompatActivity,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveText: Int,
        @StringRes negativeText: Int? = null,
        cancelable: Boolean = true,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ) = show(
        activity,
        activity.getString(title),
        activity.getString(message),
        positiveText,
        negativeText,
        cancelable,
        onPositive,
        onNegative
    )

    /**
     * A single-button info dialog; the button defaults to the platform OK string, and the dialog
     * stays cancelable.
     */
    fun showInfo(
        activity: AppCompatActivity,
        @StringRes title: Int,
        message: CharSequence,
        @StringRes positiveText: Int = android.R.string.ok
    ) = show(activity, activity.getString(title), message, positiveText)

    /**
     * Returns the dialog so the caller can dismiss it when work ends; it is non-cancelable, so
     * back and outside taps cannot close it.
     */
    fun showProgress(
        activity: AppCompatActivity,
        title: CharSequence
    ): AlertDialog {
        if (activity.isFinishing || activity.isDestroyed) {
            // An unshown plain dialog is returned so callers can still call dismiss without a null
            // check.
            return MaterialAlertDialogBuilder(activity).create()
        }
        val content = activity.layoutInflater.inflate(R.layout.stg_dialog_progress, null)
        content.findViewById<TextView>(R.id.stg_dialog_progress_title).text = title
        val dialog = MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_VelreLin_Dialog)
            .setView(content)
            .setCancelable(false)
            .create()
        activity.applyDialogWindow(dialog)
        dialog.show()
        return dialog
    }

    fun showAchievementToast(
        activity: AppCompatActivity,
        title: CharSequence,
        message: CharSequence,
        durationMs: Long = 2200L
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Gives up quietly if the content root cannot be found.
        val root = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = activity.layoutInflater.inflate(R.layout.stg_achievement_toast, root, false)
        view.findViewById<TextView>(R.id.stg_toast_title).text = title
        view.findViewById<TextView>(R.id.stg_toast_message).text = message
        val density = activity.resources.displayMetrics.density
        // A 14 dp margin on the sides and top; at density 3.0 that is 42 px.
        val margin = (14 * density).toInt()
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(margin, margin, margin, 0)
            gravity = Gravity.TOP
        }
        // The banner starts 140 dp above its place and fully transparent. It slides in over 320
        // ms, waits durationMs (2200 ms by default), slides back out over 280 ms and is then
        // removed from root.
        view.translationY = -140f * density
        view.alpha = 0f
        root.addView(view, lp)
        view.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(320)
            .withEndAction {
                view.animate()
                    .translationY(-140f * density)
                    .alpha(0f)
                    .setStartDelay(durationMs)
                    .setDuration(280)
                    .withEndAction { root.removeView(view) }
                    .start()
            }
            .start()
    }
}
