package online.velrelin.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Background chat sync (WorkManager and the alarm) and the boot work. */
@RunWith(RobolectricTestRunner::class)
class ChatSyncTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = TestPortal.use()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @After
    fun tearDown() = TestPortal.signOut()

    private fun testWorkManager(): WorkManager {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return WorkManager.getInstance(app)
    }

    private fun badgeTags() = app.getSystemService(NotificationManager::class.java).activeNotifications
        .mapNotNull { it.tag }.filter { it.startsWith("velrelin_badge_ch_") }

    @Test
    fun appStartSchedulesTheChatSync() {
        val wm = WorkManager.getInstance(app)
        for (name in listOf("velrelin_chat_unread_sync", "velrelin_app_update_check")) {
            assertEquals(name, WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().single().state)
        }
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarms.single { it.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(wm.getWorkInfosForUniqueWork("velrelin_chat_unread_sync_alarm").get().isNotEmpty())
    }

    @Test
    fun scheduledSyncAndAlarmUpdateTheLauncherBadge() {
        val wm = testWorkManager()
        TestPortal.signIn("sync-a")
        TestPortal.chatMessage("sync-a", 61, "Base", "status")
        ChatUnreadSyncScheduler.schedule(app)
        val id = wm.getWorkInfosForUniqueWork("velrelin_chat_unread_sync").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        assertEquals(listOf("velrelin_badge_ch_61"), badgeTags())

        assertTrue(ChatApiClient.markChannelRead(61))
        ChatAlarmScheduler.schedule(app)
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarms.last())
        assertTrue(TestPortal.waitUntil { badgeTags().isEmpty() })
    }

    @Test
    fun bootReceiverEnqueuesBootWorkForItsActionsOnly() {
        val wm = WorkManager.getInstance(app)
        fun enqueuedAfter(action: String): Boolean {
            wm.cancelUniqueWork("velrelin_boot_messaging_init").result.get()
            BootCompletedReceiver().onReceive(app, Intent(action))
            return wm.getWorkInfosForUniqueWork("velrelin_boot_messaging_init").get().any { it.state == WorkInfo.State.ENQUEUED }
        }
        for (action in listOf(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_UNLOCKED, "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED,
        )) {
            assertTrue(action, enqueuedAfter(action))
        }
        assertTrue(!enqueuedAfter(Intent.ACTION_SCREEN_ON))
    }
}
