package online.velrelin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import online.velrelin.app.databinding.ActivitySettingsBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** FCM: chat and site notifications, the push token and what push diagnostics show of it. */
@RunWith(RobolectricTestRunner::class)
class ChatPushTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = TestPortal.use()
    private val service = Robolectric.setupService(SteelFirebaseMessagingService::class.java)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() = TestPortal.signOut()

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun chatPush(channel: Int, sender: String, text: String) = push(
        "type" to "chat_message", "channel_id" to "$channel", "title" to "Wing $channel", "sender_name" to sender,
        "body" to text, "open_url" to MainActivity.URL_CHAT + "?open_channel_id=$channel",
    )

    private fun shown(): List<Pair<String?, Notification>> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.tag to it.notification }

    @Test
    fun chatPushesBuildOneNotificationWithHistorySummaryAndMarkRead() {
        chatPush(51, "Ann", "first")
        chatPush(51, "Bob", "second")
        val n = shown().single { it.first == "velrelin_chat_ch_51" }.second
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
        assertEquals(listOf("Ann: first", "Bob: second"), style.messages.map { "${it.person?.name}: ${it.text}" })
        assertEquals(app.getString(R.string.notification_action_mark_read), n.actions.single().title.toString())
        assertEquals(SteelFirebaseMessagingService.CHAT_CHANNEL_ID, n.channelId)
        assertTrue(shown().any { it.first == ChatNotificationGroups.SUMMARY_TAG && it.second.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
    }

    @Test
    fun chatChannelSoundAndVibrationFollowTheSettingsSwitches() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val b = ActivitySettingsBinding.bind(c.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
            for ((sound, vibration) in listOf(false to true, true to false, false to false, true to true)) {
                b.settingsRowSound.settingsRowSwitch.isChecked = sound
                b.settingsRowVibration.settingsRowSwitch.isChecked = vibration
                chatPush(55, "Ann", "$sound $vibration")
                val n = shown().single { it.first == "velrelin_chat_ch_55" }.second
                val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId)
                assertEquals("sound $sound", sound, channel.sound != null)
                assertEquals("vibration $vibration", vibration, channel.shouldVibrate())
            }
        }
    }

    @Test
    fun noChatNotificationWhileItsRoomIsOpen() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val bridge = shadowOf(c.get().binding.webview).getJavascriptInterface("StgAndroid") as StgAndroidChatBridge
            bridge.onChatSurface("room", "52")
            TestPortal.waitUntil(1000) { ChatSurfaceState.channelId == 52L }
            chatPush(52, "Ann", "seen in the room")
            chatPush(53, "Ann", "other room")
            assertEquals(listOf("velrelin_chat_ch_53"), shown().map { it.first }.filter { it!!.startsWith("velrelin_chat_ch_") })
        }
    }

    @Test
    fun siteNoticesShowInTheirChannelsUnlessSwitchedOff() {
        SiteNoticeNotifier.setEnabled(app, SiteNoticeNotifier.Kind.NEWS, true)
        SiteNoticeNotifier.setEnabled(app, SiteNoticeNotifier.Kind.TICKET, false)
        for (type in listOf("support_reply", "ticket_reply", "news")) push("type" to type, "title" to type, "body" to "text")
        assertEquals(setOf("sg_notice_support", "sg_notice_news"), shown().map { it.second.channelId }.toSet())
    }

    @Test
    fun newTokenIsRegisteredAndDiagnosticsShowIt() {
        TestPortal.signIn("token-a")
        service.onNewToken("tok-a")
        assertTrue(TestPortal.waitUntil { server.pushToken("token-a") == "tok-a" && FcmRegistrationPrefs.lastOkAt(app) > 0 })
        chatPush(54, "Ann", "hi")
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            PushDiagnosticsHelper.show(c.get()) {}
            val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.stg_dialog_message).text.toString()
            assertTrue(text, "The token is registered on the server" in text && "Last FCM: chat_message" in text)
        }
    }

    @Test
    fun tokenWithoutSessionStaysPendingAndBootWorkSendsItAfterSignIn() {
        service.onNewToken("tok-b")
        assertTrue(TestPortal.waitUntil { FcmRegistrationPrefs.peekPendingToken(app) == "tok-b" })
        // Ends the registrar's wait for a session, as its time-out would.
        val waiting = Thread.getAllStackTraces().keys.filter { it.name == "stg-fcm-push-register" }
        assertTrue(TestPortal.waitUntil { waiting.onEach { it.interrupt() }.none { it.isAlive } })
        assertEquals("tok-b", FcmRegistrationPrefs.peekPendingToken(app))

        TestPortal.signIn("token-b")
        NotificationManagerCompat.from(app).deleteNotificationChannel(SteelFirebaseMessagingService.CHAT_CHANNEL_ID)
        TestListenableWorkerBuilder.from(app, BootMessagingInitWorker::class.java).build().startWork().get()
        assertTrue(TestPortal.waitUntil { server.pushToken("token-b") == "tok-b" })
        assertTrue(TestPortal.waitUntil { FcmRegistrationPrefs.peekPendingToken(app) == null })
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannel(SteelFirebaseMessagingService.CHAT_CHANNEL_ID))
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("velrelin_chat_unread_sync").get().isNotEmpty())
    }
}
