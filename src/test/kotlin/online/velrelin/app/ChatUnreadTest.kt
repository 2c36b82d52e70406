package online.velrelin.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Unread badges on the bottom bar and the launcher, and "mark read" from a chat notification. */
@RunWith(RobolectricTestRunner::class)
class ChatUnreadTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = TestPortal.use()

    @After
    fun tearDown() = TestPortal.signOut()

    private fun tags() = app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.tag }

    /** A chat push for [channel], then its notification's "mark read" action. */
    private fun pushAndMarkRead(channel: Int) {
        Robolectric.setupService(SteelFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf("channel_id" to "$channel", "body" to "ping")).build(),
        )
        app.getSystemService(NotificationManager::class.java).activeNotifications
            .single { it.tag == "velrelin_chat_ch_$channel" }.notification.actions.single().actionIntent.send()
    }

    @Test
    fun unreadChatShowsBadgesUpTo99PlusAndReadingClearsThem() {
        TestPortal.signIn("unread-a")
        TestPortal.chatMessage("unread-a", 41, "Wing", "hello")
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val badge = c.get().binding.navChatBadge
            assertTrue(TestPortal.waitUntil { badge.isVisible && badge.text == "1" })
            assertTrue("velrelin_badge_ch_41" in tags())

            repeat(99) { TestPortal.chatMessage("unread-a", 41, "Wing", "m$it") }
            ChatBadgeRefreshHub.request()
            assertTrue(TestPortal.waitUntil { badge.text == "99+" })

            assertTrue(ChatApiClient.markChannelRead(41))
            ChatBadgeRefreshHub.request()
            assertTrue(TestPortal.waitUntil { badge.isGone && "velrelin_badge_ch_41" !in tags() })
        }
    }

    @Test
    fun markReadFromNotificationReadsOnServerDismissesAndReloadsTheRoom() {
        TestPortal.signIn("unread-b")
        TestPortal.chatMessage("unread-b", 42, "Ops", "ping")
        val room = MainActivity.URL_CHAT + "?open_channel_id=42"
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, room)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { c ->
            val a = c.get()
            val web = shadowOf(a.binding.webview)
            assertTrue(TestPortal.waitUntil { a.binding.navChatBadge.isVisible })
            val reloads = web.reloadInvocations
            pushAndMarkRead(42)
            assertTrue(
                TestPortal.waitUntil {
                    server.unread("unread-b", 42) == 0 && a.binding.navChatBadge.isGone &&
                        web.reloadInvocations > reloads
                },
            )
            assertFalse(tags().any { it == "velrelin_chat_ch_42" || it == ChatNotificationGroups.SUMMARY_TAG })
        }
    }

    @Test
    fun markReadWithoutSessionKeepsTheNotificationAndRecordsTheFailure() {
        pushAndMarkRead(44)
        assertTrue(TestPortal.waitUntil { FcmRegistrationPrefs.lastError(app) != null })
        assertTrue("velrelin_chat_ch_44" in tags())
    }
}
