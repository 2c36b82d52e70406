/*
 * Runs the in-app update flow: it fetches a remote manifest on ioExecutor, compares its
 * versionCode with the running build, then downloads and verifies the APK and hands it to the
 * system installer. Results come back to the main thread through mainHandler before any UI, prefs
 * or state is touched. Automatic checks are throttled by AppUpdatePrefs and only refresh the
 * banner, while menu checks also show toasts and the offer dialog. When install permission is
 * missing, the verified file waits in pendingInstallApk until onInstallPermissionResult is called.
 */
package online.velrelin.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.Executor

class AppUpdateManager(
    private val activity: AppCompatActivity,
    private val ioExecutor: Executor,
    private val onBannerUpdate: (AppUpdateManifest?) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the last manifest found newer than this build, and is cleared when a later check finds
     * nothing newer; callers can read it but only this class sets it.
     */
    var offeredNewerUpdate: AppUpdateManifest? = null
        private set

    /**
     * Holds an APK that passed verification but is waiting for the unknown-sources permission;
     * onInstallPermissionResult consumes it once.
     */
    internal var pendingInstallApk: File? = null

    /**
     * Blocks overlapping checks; it is set before the executor runs and cleared in the main-thread
     * callback, even when the activity is already destroyed.
     */
    private var checkInProgress = false

    fun maybeCheckAutomatic() {
        // Manual checks also record the check time, so a menu check postpones the next automatic
        // one as well.
        if (AppUpdatePrefs.shouldThrottle(activity)) return
        enqueue(manual = false)
    }

    fun checkFromMenu() {
        enqueue(manual = true)
    }

    private fun enqueue(manual: Boolean) {
        if (checkInProgress) {
            if (manual) Toast.makeText(activity, R.string.update_check_in_progress, Toast.LENGTH_SHORT).show()
            return
        }
        checkInProgress = true
        ioExecutor.execute {
            // Any exception while fetching becomes null and is then handled as a failed check.
            val manifest = runCatching { AppUpdate.fetchManifest() }.getOrNull()
            mainHandler.post {
                checkInProgress = false
                // The check time is only recorded when the activity is still alive, so a check cut
                // short this way does not throttle the next automatic one.
                if (activity.isDestroyed) return@post
                AppUpdatePrefs.markCheckDone(activity)
                applyResult(manifest, manual)
            }
        }
    }

    private fun applyResult(manifest: AppUpdateManifest?, manual: Boolean) {
        if (manifest == null) {
            if (manual) Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_LONG).show()
            return
        }
        // An equal version counts as up to date: a manifest with 42 against build 42 clears the
        // banner and the notification.
        if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
            offeredNewerUpdate = null
            onBannerUpdate(null)
            AppUpdateNotifier.cancel(activity)
            if (manual) {
                Toast.makeText(activity, activity.getString(R.string.update_up_to_date, BuildConfig.VERSION_NAME), Toast.LENGTH_LONG).show()
            }
            return
        }
        offeredNewerUpdate = manifest
        onBannerUpdate(manifest)
        // Automatic checks stop at the banner; only a manual check opens the dialog.
        if (manual) {
            showOfferDialog(manifest)
        }
    }

    fun showOfferDialog(manifest: AppUpdateManifest) {
        val title = activity.getString(R.string.update_available_title)
        val message = activity.getString(
            R.string.update_available_message,
            manifest.versionName,
            manifest.versionCode,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE
        )
        StgDialogs.show(
            activity,
            title,
            message,
            R.string.update_download,
            android.R.string.cancel,
            onPositive = { startUpdate(manifest) }
        )
    }

    fun startUpdate(manifest: AppUpdateManifest) {
        download(manifest)
    }

    fun onInstallPermissionResult() {
        // The call needs both a pending file and a granted permission; if the user returns without
        // granting, the file stays pending so a later call can still install it.
        val apk = pendingInstallApk ?: return
        if (!activity.packageManager.canRequestPackageInstalls()) return
        pendingInstallApk = null
        launchInstall(apk)
    }

    private fun download(manifest: AppUpdateManifest) {
        val progressMessage = activity.getString(R.string.update_progress, manifest.versionName)
        val progressDialog = StgDialogs.showProgress(activity, progressMessage)
        ioExecutor.execute {
            // Every download writes to the same cache path, so a new one overwrites the previous
            // file.
            val dir = File(activity.cacheDir, "updates")
            val out = File(dir, "velrelin-update.apk")
            val ok = runCatching {
                // The hash is only checked when the download reports success; a mismatch or any
                // exception gives false.
                AppUpdate.downloadApk(manifest.apkUrl, out) && AppUpdate.verifySha256(out, manifest.sha256Hex)
            }.getOrDefault(false)
            mainHandler.post {
                // The progress dialog is dismissed before the destroyed check so it never outlives
                // the work.
                progressDialog.dismiss()
                if (activity.isDestroyed) return@post
                if (!ok) {
                    // Deletes a partial or mismatched file so that it cannot be installed later.
                    runCatching { out.delete() }
                    Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
                    return@post
                }
                tryInstallWithPermissionFlow(out)
            }
        }
    }

    private fun tryInstallWithPermissionFlow(apkFile: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // The file is stored before the dialog so the return from the settings screen can find
            // it.
            pendingInstallApk = apkFile
            // Cancel clears the pending file only if it is still this one, so a newer pending
            // download is not dropped.
            StgDialogs.show(
                activity,
                activity.getString(R.string.update_install_permission_title),
                activity.getString(R.string.update_install_permission_message),
                R.string.update_open_settings,
                android.R.string.cancel,
                onPositive = {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                    // MainActivity's launcher reports the return to onInstallPermissionResult.
                    (activity as? MainActivity)?.installUnknownSourcesLauncher?.launch(intent) ?: activity.startActivity(intent)
                },
                onNegative = {
                    if (pendingInstallApk == apkFile) pendingInstallApk = null
                }
            )
            return
        }
        launchInstall(apkFile)
    }

    fun launchInstall(apkFile: File) {
        // If the primary installer returns false, the install falls back to an ACTION_VIEW intent.
        if (AppUpdateInstaller.installApk(activity, apkFile)) {
            Toast.makeText(activity, R.string.update_installing, Toast.LENGTH_SHORT).show()
            return
        }
        launchInstallFallback(apkFile)
    }

    private fun launchInstallFallback(apkFile: File) {
        // getUriForFile throws if the file lies outside the paths exposed by the provider with
        // this authority.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the receiving installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Only a missing handler is caught, and it is reported with a failure toast.
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show()
        }
    }
}
