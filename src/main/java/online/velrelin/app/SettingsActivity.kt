/*
 * Builds a settings screen from reusable switch and action rows, storing notification preferences
 * through helper objects and routing permission, battery and navigation taps to system screens or
 * other activities. onCreate fills titles and click handlers once. onResume re-reads permission
 * states and stored switch values, so changes made in system settings show when the user comes
 * back. Both permission launchers are created as fields, which registers them before the activity
 * starts, and each one refreshes the status subtitles when it returns. The update row runs no
 * check itself; it finishes with a result extra for the caller to act on.
 */
package online.velrelin.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import online.velrelin.app.databinding.ActivitySettingsBinding
import online.velrelin.app.databinding.ItemSettingsActionRowBinding
import online.velrelin.app.databinding.ItemSettingsSwitchRowBinding
import online.velrelin.app.game.PandoraGameActivity

class SettingsActivity : AppCompatActivity() {

    companion object {
        /** Result extra set when the user taps the update check row here. */
        const val EXTRA_RUN_UPDATE_CHECK = "settings_run_update_check"
    }

    private lateinit var binding: ActivitySettingsBinding

    /**
     * Time of the previous version-label tap in milliseconds; a gap over 2000 ms from it restarts
     * the count.
     */
    private var lastTapTime = 0L
    /**
     * Taps in the current burst; reaching 3 opens the game and sets this back to 0.
     */
    private var versionTapCount = 0

    /**
     * The callback refreshes subtitles whether the user granted or denied, so the mic row always
     * shows its current status.
     */
    private val microphonePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        refreshPermissionStatuses()
        if (granted) {
            // Confirmation appears only on grant; a denial just leaves the hint subtitle in place.
            StgDialogs.showInfo(this, R.string.about_mic_title, getString(R.string.mic_permission_granted))
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        refreshPermissionStatuses()
        if (granted) {
            // Once posting is allowed, the current push token is fetched and registered
            // asynchronously.
            FcmPushTokenRegistrar.requestCurrentTokenAndRegisterAsync(this)
            StgDialogs.showInfo(
                this,
                R.string.settings_notifications_title,
                getString(R.string.notify_permission_granted)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.settingsToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.settingsVersion.text = getString(R.string.about_version_line, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        setupVersionEasterEgg()
        setupNotificationRows()
        setupActionRows()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return, including from the system screens opened by these rows, so
        // subtitles and switches match the live settings.
        refreshPermissionStatuses()
        syncNotificationSwitches()
    }

    private fun setupNotificationRows() {
        binding.settingsRowSound.settingsRowTitle.setText(R.string.settings_notification_sound)
        binding.settingsRowVibration.settingsRowTitle.setText(R.string.settings_notification_vibration)
        binding.settingsRowNoticeSupport.settingsRowTitle.setText(R.string.settings_notice_support)
        binding.settingsRowNoticeTicket.settingsRowTitle.setText(R.string.settings_notice_ticket)
        binding.settingsRowNoticeNews.settingsRowTitle.setText(R.string.settings_notice_news)
        syncNotificationSwitches()
    }

    /**
     * Each listener is cleared before isChecked is set, so loading the stored value does not fire
     * the listener and write the same value back. The listener is reattached afterwards to catch
     * user changes.
     */
    private fun syncNotificationSwitches() {
        binding.settingsRowSound.settingsRowSwitch.apply {
            setOnCheckedChangeListener(null)
            isChecked = AppNotificationPrefs.isSoundEnabled(this@SettingsActivity)
            setOnCheckedChangeListener { _, on -> AppNotificationPrefs.setSoundEnabled(this@SettingsActivity, on) }
        }
        binding.settingsRowVibration.settingsRowSwitch.apply {
            setOnCheckedChangeListener(null)
            isChecked = AppNotificationPrefs.isVibrationEnabled(this@SettingsActivity)
            setOnCheckedChangeListener { _, on -> AppNotificationPrefs.setVibrationEnabled(this@SettingsActivity, on) }
        }
        // The three notice kinds share one binding routine, keyed by their
        // SiteNoticeNotifier.Kind.
        bindNoticeSwitch(binding.settingsRowNoticeSupport, SiteNoticeNotifier.Kind.SUPPORT)
        bindNoticeSwitch(binding.settingsRowNoticeTicket, SiteNoticeNotifier.Kind.TICKET)
        bindNoticeSwitch(binding.settingsRowNoticeNews, SiteNoticeNotifier.Kind.NEWS)
    }

    /**
     * Same clear, set and reattach order as the sound and vibration switches, but it reads and
     * writes the per-kind flag through SiteNoticeNotifier.
     */
    private fun bindNoticeSwitch(
        row: ItemSettingsSwitchRowBinding,
        kind: SiteNoticeNotifier.Kind
    ) {
        row.settingsRowSwitch.apply {
            setOnCheckedChangeListener(null)
            isChecked = SiteNoticeNotifier.isEnabled(this@SettingsActivity, kind)
            setOnCheckedChangeListener { _, on -> SiteNoticeNotifier.setEnabled(this@SettingsActivity, kind, on) }
        }
    }

    /**
     * The static subtitles set here on the notification and battery rows are replaced by status
     * text when refreshPermissionStatuses runs in onResume, which follows onCreate.
     */
    private fun setupActionRows() {
        binding.settingsRowNotifyPermission.settingsRowTitle.setText(R.string.settings_notifications_title)
        setSubtitleRes(binding.settingsRowNotifyPermission, R.string.settings_notifications_explanation)
        binding.settingsRowNotifyPermission.root.setOnClickListener { requestNotificationPermission() }

        binding.settingsRowPushDiag.settingsRowTitle.setText(R.string.menu_push_status)
        setSubtitleRes(binding.settingsRowPushDiag, R.string.settings_push_diag_hint)
        binding.settingsRowPushDiag.root.setOnClickListener {
            // The action handed to the diagnostics helper chains a permission request with a token
            // re-registration.
            PushDiagnosticsHelper.show(this) {
                requestNotificationPermission()
                FcmPushTokenRegistrar.requestCurrentTokenAndRegisterAsync(this)
            }
        }

        binding.settingsRowMic.settingsRowTitle.setText(R.string.about_mic_title)
        binding.settingsRowMic.root.setOnClickListener { requestMicrophonePermission() }

        binding.settingsRowBattery.settingsRowTitle.setText(R.string.about_battery_title)
        setSubtitleRes(binding.settingsRowBattery, R.string.about_battery_explanation)
        binding.settingsRowBattery.root.setOnClickListener {
            BatteryOptimizationHelper.openOptimizationSettingsOrRequest(this)
        }

        binding.settingsRowPandora.settingsRowTitle.setText(R.string.settings_open_pandora)
        binding.settingsRowPandora.root.setOnClickListener {
            startActivity(Intent(this, PandoraGameActivity::class.java))
        }

        binding.settingsRowUpdates.settingsRowTitle.setText(R.string.about_check_updates)
        binding.settingsRowUpdates.root.setOnClickListener {
            // The screen closes with RESULT_OK and EXTRA_RUN_UPDATE_CHECK set to true, leaving the
            // check to the activity that started this one for a result.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_RUN_UPDATE_CHECK, true))
            finish()
        }

        binding.settingsRowSite.settingsRowTitle.setText(R.string.about_open_site)
        binding.settingsRowSite.root.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://game-portal.example")))
        }

        binding.settingsRowChangelog.settingsRowTitle.setText(R.string.about_changelog_title)
        setSubtitleRes(binding.settingsRowChangelog, R.string.settings_changelog_hint)
        binding.settingsRowChangelog.root.setOnClickListener {
            startActivity(Intent(this, VersionHistoryActivity::class.java))
        }
    }

    /**
     * Reads live state on each call instead of caching it: whether notifications are enabled for
     * the app, whether audio recording is permitted, and whether battery optimization is ignored.
     */
    private fun refreshPermissionStatuses() {
        val notifyOn = NotificationManagerCompat.from(this).areNotificationsEnabled()
        setSubtitleText(
            binding.settingsRowNotifyPermission,
            if (notifyOn) getString(R.string.settings_notify_status_ok) else getString(R.string.settings_notify_status_off)
        )
        setSubtitleText(
            binding.settingsRowMic,
            if (MicrophonePermissionHelper.hasRecordAudioPermission(this)) {
                getString(R.string.about_mic_status_ok)
            } else {
                getString(R.string.about_mic_status_hint)
            }
        )
        setSubtitleText(
            binding.settingsRowBattery,
            if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(this)) {
                getString(R.string.about_battery_status_ok)
            } else {
                getString(R.string.about_battery_status_hint)
            }
        )
    }

    /**
     * If the permission is already granted, the row opens the app details page, where the user can
     * change it. Otherwise the system request dialog is shown.
     */
    private fun requestMicrophonePermission() {
        if (MicrophonePermissionHelper.hasRecordAudioPermission(this)) {
            BatteryOptimizationHelper.openApplicationDetailsSettings(this)
            return
        }
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Below that, or
     * when it is already granted, the row falls back to the app details screen.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            BatteryOptimizationHelper.openApplicationDetailsSettings(this)
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            BatteryOptimizationHelper.openApplicationDetailsSettings(this)
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Gaps are measured from the previous tap, not the first one. Taps at 0, 1500 and 2900 ms are
     * each under 2000 ms apart, so the count reaches 3: it resets, the device vibrates and the
     * game opens. A further tap at 5500 ms starts a new burst at 1.
     */
    private fun setupVersionEasterEgg() {
        binding.settingsVersion.setOnClickListener {
            val now = System.currentTimeMillis()
            if (now - lastTapTime > 2000) versionTapCount = 0
            lastTapTime = now
            versionTapCount++
            if (versionTapCount >= 3) {
                versionTapCount = 0
                vibrateShort()
                startActivity(Intent(this, PandoraGameActivity::class.java))
            }
        }
    }

    private fun vibrateShort() {
        // VibratorManager exists from Android 12 (S); older versions use the deprecated
        // VIBRATOR_SERVICE lookup.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // A single 80 ms pulse at the device's default strength.
        vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun setSubtitleRes(row: ItemSettingsActionRowBinding, @androidx.annotation.StringRes subtitleRes: Int) {
        setSubtitleText(row, getString(subtitleRes))
    }

    /**
     * Null or blank text hides the subtitle with GONE, so the row collapses to its title alone.
     */
    private fun setSubtitleText(row: ItemSettingsActionRowBinding, text: String?) {
        if (!text.isNullOrBlank()) {
            row.settingsRowSubtitle.visibility = View.VISIBLE
            row.settingsRowSubtitle.text = text
        } else {
            row.settingsRowSubtitle.visibility = View.GONE
        }
    }
}
