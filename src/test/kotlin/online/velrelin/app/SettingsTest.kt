package online.velrelin.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import online.velrelin.app.game.PandoraGameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun switchesPersist() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val b = c.get().binding()
            assertTrue(b.settingsRowSound.settingsRowSwitch.isChecked)
            b.settingsRowSound.settingsRowSwitch.performClick()
            b.settingsRowVibration.settingsRowSwitch.performClick()
            b.settingsRowNoticeNews.settingsRowSwitch.performClick()
            assertFalse(AppNotificationPrefs.isSoundEnabled(c.get()))
            assertFalse(AppNotificationPrefs.isVibrationEnabled(c.get()))
            assertTrue(SiteNoticeNotifier.isEnabled(c.get(), SiteNoticeNotifier.Kind.NEWS))
            assertTrue(SiteNoticeNotifier.isEnabled(c.get(), SiteNoticeNotifier.Kind.SUPPORT))
        }
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val b = c.get().binding()
            assertFalse(b.settingsRowSound.settingsRowSwitch.isChecked)
            assertTrue(b.settingsRowNoticeNews.settingsRowSwitch.isChecked)
            assertTrue(b.settingsRowNoticeTicket.settingsRowSwitch.isChecked)
        }
    }

    @Test
    fun eachRowDoesWhatItSays() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val a = c.get()
            val b = a.binding()
            val shadow = shadowOf(a)
            b.settingsRowNotifyPermission.root.performClick()
            assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.POST_NOTIFICATIONS))
            b.settingsRowMic.root.performClick()
            assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.RECORD_AUDIO))
            shadowOf(a.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            c.pause().resume()
            assertEquals(a.getString(R.string.about_mic_status_ok), b.settingsRowMic.settingsRowSubtitle.text.toString())

            b.settingsRowBattery.root.performClick()
            assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.nextStartedActivity.action)
            b.settingsRowPandora.root.performClick()
            assertEquals(PandoraGameActivity::class.java.name, shadow.nextStartedActivity.component?.className)
            b.settingsRowSite.root.performClick()
            assertEquals("https://game-portal.example", shadow.nextStartedActivity.dataString)
            b.settingsRowChangelog.root.performClick()
            assertEquals(VersionHistoryActivity::class.java.name, shadow.nextStartedActivity.component?.className)

            b.settingsRowPushDiag.root.performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(a.getString(R.string.push_diag_title), dialog.findViewById<TextView>(R.id.stg_dialog_title).text.toString())
        }
    }

    @Test
    fun threeQuickTapsOnTheVersionOpenTheGame() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val version = c.get().binding().settingsVersion
            assertEquals(c.get().getString(R.string.about_version_line, "1.3.0", 61), version.text.toString())
            version.performClick()
            version.performClick()
            assertNull(shadowOf(c.get()).nextStartedActivity)
            version.performClick()
            assertEquals(PandoraGameActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun checkUpdatesRowReturnsToMainWhichRunsTheCheck() {
        TestPortal.use()
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            c.get().binding().settingsRowUpdates.root.performClick()
            assertTrue(c.get().isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(c.get()).resultCode)
            assertTrue(shadowOf(c.get()).resultIntent.getBooleanExtra(SettingsActivity.EXTRA_RUN_UPDATE_CHECK, false))
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val a = c.get()
            a.binding.navMenu.performClick()
            a.supportFragmentManager.executePendingTransactions()
            idle()
            val sheet = a.supportFragmentManager.findFragmentByTag(PageMenuBottomSheet.TAG) as PageMenuBottomSheet
            val rows = online.velrelin.app.databinding.BottomSheetPageMenuBinding.bind(sheet.requireView())
            rows.menuTabApp.performClick()
            rows.menuRowsContainer.getChildAt(0).performClick()
            idle()
            val forResult = shadowOf(a).nextStartedActivityForResult
            assertEquals(SettingsActivity::class.java.name, forResult.intent.component?.className)
            shadowOf(a).receiveResult(
                forResult.intent,
                Activity.RESULT_OK,
                Intent().putExtra(SettingsActivity.EXTRA_RUN_UPDATE_CHECK, true),
            )
            val upToDate = a.getString(R.string.update_up_to_date, "1.3.0")
            assertTrue(TestPortal.waitUntil { ShadowToast.getTextOfLatestToast() == upToDate })
        }
    }

    private fun SettingsActivity.binding() =
        online.velrelin.app.databinding.ActivitySettingsBinding.bind(
            (findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0),
        )
}
