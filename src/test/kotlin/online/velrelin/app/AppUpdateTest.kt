package online.velrelin.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** App updates: manual and automatic checks, download and install, background notice, version history. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val apk get() = File(File(app.cacheDir, "updates"), "velrelin-update.apk")

    @After
    fun tearDown() {
        TestPortal.offerUpdate(61, "1.3.0", "1.3.0: current release")
    }

    private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    private fun toastIs(res: Int, vararg args: Any) = ShadowToast.getTextOfLatestToast() == app.getString(res, *args)

    private fun dialogTitle(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.stg_dialog_title)?.text?.toString()

    private fun clickDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /** Starts MainActivity and waits for the automatic check of onResume to finish. */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        assertTrue(TestPortal.waitUntil { AppUpdatePrefs.shouldThrottle(app) })
    }

    /** Page menu → App tab → "Check for updates", as a user does it. */
    private fun checkFromMenu(activity: MainActivity) {
        activity.binding.navMenu.performClick()
        TestPortal.waitUntil { activity.supportFragmentManager.findFragmentByTag("page_menu_sheet") != null }
        val sheet = (activity.supportFragmentManager.findFragmentByTag("page_menu_sheet") as DialogFragment).requireView()
        sheet.findViewById<View>(R.id.menu_tab_app).performClick()
        val rows = sheet.findViewById<ViewGroup>(R.id.menu_rows_container)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.menu_row_title).text == app.getString(R.string.menu_check_updates) }
            .performClick()
    }

    @Test
    fun manualCheckTellsUpToDateThenDownloadsVerifiesAndInstallsANewerVersion() {
        allowInstalls(true)
        startMain().use { c ->
            checkFromMenu(c.get())
            assertTrue(TestPortal.waitUntil { toastIs(R.string.update_up_to_date, "1.3.0") })

            TestPortal.offerUpdate(62, "1.4.0", "Faster chat")
            checkFromMenu(c.get())
            assertTrue(TestPortal.waitUntil { dialogTitle() == app.getString(R.string.update_available_title) })
            clickDialog(R.id.stg_dialog_positive)
            val progress = ShadowDialog.getLatestDialog()
            assertEquals(app.getString(R.string.update_progress, "1.4.0"),
                progress.findViewById<TextView>(R.id.stg_dialog_progress_title).text.toString())
            assertTrue(TestPortal.waitUntil { toastIs(R.string.update_installing) })
            assertFalse(progress.isShowing)
            assertTrue(apk.exists())
        }
    }

    @Test
    fun wrongChecksumFailsTheDownloadAndKeepsNoFile() {
        allowInstalls(true)
        TestPortal.offerUpdate(62, "1.4.0", "Faster chat", sha256 = "0".repeat(64))
        startMain().use { c ->
            checkFromMenu(c.get())
            assertTrue(TestPortal.waitUntil { dialogTitle() == app.getString(R.string.update_available_title) })
            clickDialog(R.id.stg_dialog_positive)
            assertTrue(TestPortal.waitUntil { toastIs(R.string.update_download_failed) })
            assertFalse(apk.exists())
        }
    }

    @Test
    fun unreachableManifestFailsTheCheckAndLeavesTheHistoryEmpty() {
        startMain().use { c ->
            System.setProperty(AppHttpClient.ORIGIN_PROPERTY, "http://127.0.0.1:1")
            try {
                checkFromMenu(c.get())
                assertTrue(TestPortal.waitUntil { toastIs(R.string.update_check_failed) })
                Robolectric.buildActivity(VersionHistoryActivity::class.java).setup().use { h ->
                    val body = h.get().findViewById<TextView>(R.id.version_history_body)
                    assertTrue(TestPortal.waitUntil { body.text.toString() == app.getString(R.string.about_changelog_empty) })
                }
            } finally {
                TestPortal.use()
            }
        }
    }

    @Test
    fun resumeShowsTheBannerAndItsTapInstallsOnceInstallsAreAllowed() {
        allowInstalls(false)
        TestPortal.offerUpdate(62, "1.4.0", "Faster chat")
        startMain().use { c ->
            val a = c.get()
            assertTrue(a.binding.updateBanner.isVisible)
            assertEquals(app.getString(R.string.update_banner_text, "1.4.0"), a.binding.updateBannerText.text.toString())

            a.binding.updateBanner.performClick()
            assertTrue(TestPortal.waitUntil { dialogTitle() == app.getString(R.string.update_install_permission_title) })
            clickDialog(R.id.stg_dialog_positive)
            val settings = shadowOf(a).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
            allowInstalls(true)
            shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
            assertTrue(TestPortal.waitUntil { toastIs(R.string.update_installing) })
        }
    }

    @Test
    fun automaticCheckRunsAgainOnlyAfterThirtyMinutes() {
        TestPortal.offerUpdate(62, "1.4.0", "Faster chat")
        startMain().use { c ->
            val text = c.get().binding.updateBannerText
            TestPortal.offerUpdate(63, "1.5.0", "Voice")
            c.pause().resume()
            TestPortal.waitUntil(300) { false }
            assertEquals(app.getString(R.string.update_banner_text, "1.4.0"), text.text.toString())

            app.getSharedPreferences("velrelin_app_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_auto_update_check_ms_v1", System.currentTimeMillis() - 31 * 60_000L).commit()
            c.pause().resume()
            assertTrue(TestPortal.waitUntil { text.text.toString() == app.getString(R.string.update_banner_text, "1.5.0") })
        }
    }

    @Test
    fun backgroundCheckNotifiesAndTheNoticeOpensTheCheck() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AppUpdateCheckScheduler.schedule(app)
        TestPortal.offerUpdate(62, "1.4.0", "Faster chat")
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("velrelin_app_update_check").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup().use {
            assertTrue(TestPortal.waitUntil { dialogTitle() == app.getString(R.string.update_available_title) })
        }
    }

    @Test
    fun eachNewVersionIsNotifiedOnce() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val worker = { TestListenableWorkerBuilder.from(app, AppUpdateCheckWorker::class.java).build().doWork() }
        TestPortal.offerUpdate(62, "1.4.0", "Faster chat")
        worker()
        assertEquals(1, nm.size())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        worker()
        assertEquals(0, nm.size())
        TestPortal.offerUpdate(63, "1.5.0", "Voice")
        worker()
        assertEquals(1, nm.size())
    }

    @Test
    fun settingsChangelogOpensTheVersionHistory() {
        TestPortal.offerUpdate(62, "1.4.0", "1.4.0: faster chat")
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            c.get().findViewById<View>(R.id.settings_row_changelog).performClick()
            val started = shadowOf(c.get()).nextStartedActivity
            Robolectric.buildActivity(VersionHistoryActivity::class.java, started).setup().use { h ->
                val body = h.get().findViewById<TextView>(R.id.version_history_body)
                assertTrue(TestPortal.waitUntil { body.text.toString() == "1.4.0: faster chat" })
            }
        }
    }
}
