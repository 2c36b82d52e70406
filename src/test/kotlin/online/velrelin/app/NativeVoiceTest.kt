package online.velrelin.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowWebView

/** Native voice messages through the page's StgAndroid bridge. */
@RunWith(RobolectricTestRunner::class)
class NativeVoiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = TestPortal.use()

    @After
    fun tearDown() = TestPortal.signOut()

    /** Runs [block] with MainActivity's bridge and the shadow of its WebView. */
    private fun withBridge(granted: Boolean, block: (MainActivity, StgAndroidChatBridge, ShadowWebView) -> Unit) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val web = shadowOf(c.get().binding.webview)
            block(c.get(), web.getJavascriptInterface("StgAndroid") as StgAndroidChatBridge, web)
        }
    }

    /** The recorder's output file, which the test fills as the microphone would. */
    private fun recording() = app.cacheDir.listFiles { f -> f.name.endsWith(".m4a") }.orEmpty().toList()

    @Test
    fun recordingIsUploadedToItsChannelAndCancelDiscardsIt() {
        val xsrf = TestPortal.signIn("voice-a")
        withBridge(granted = true) { _, bridge, web ->
            bridge.startNativeVoiceRecord()
            assertTrue(web.lastEvaluatedJavascript.contains("__STG_NATIVE_VOICE_STARTED__"))
            val file = recording().single()
            file.writeBytes(ByteArray(3000) { it.toByte() })
            bridge.stopNativeVoiceRecord("71", xsrf, "1")
            assertTrue(TestPortal.waitUntil { web.lastEvaluatedJavascript.contains("__STG_NATIVE_VOICE_UPLOAD_DONE__") })
            val stored = server.voiceMessages("voice-a", 71).single()
            assertEquals(3000, stored.getInt("size"))
            assertTrue(web.lastEvaluatedJavascript.contains(stored.getString("sha256")))
            assertFalse(file.exists())

            bridge.startNativeVoiceRecord()
            assertEquals(1, recording().size)
            bridge.cancelNativeVoiceRecord()
            assertTrue(web.lastEvaluatedJavascript.contains("__STG_NATIVE_VOICE_CANCELLED__"))
            assertTrue(recording().isEmpty())
        }
    }

    @Test
    fun startAndStopFromThePageThreadRunInOrder() {
        val xsrf = TestPortal.signIn("voice-c")
        withBridge(granted = true) { _, bridge, web ->
            // The page calls in from its own thread; the main thread runs both only afterwards.
            val page = Thread { bridge.startNativeVoiceRecord(); bridge.stopNativeVoiceRecord("71", xsrf, "1") }
            page.start()
            page.join()
            shadowOf(Looper.getMainLooper()).idle()
            // Nothing was recorded yet, so the stop reports an error and no recording is left running.
            assertTrue(web.lastEvaluatedJavascript.contains("__STG_NATIVE_VOICE_ERROR__"))
            assertTrue(recording().isEmpty())
        }
    }

    @Test
    fun rejectedUploadIsReportedToThePage() {
        val xsrf = TestPortal.signIn("voice-b")
        withBridge(granted = true) { _, bridge, web ->
            bridge.startNativeVoiceRecord()
            recording().single().writeBytes(ByteArray(100))
            // A channel id that is not a number goes as 0, which the portal does not have.
            bridge.stopNativeVoiceRecord("abc", xsrf, "1")
            assertTrue(TestPortal.waitUntil { web.lastEvaluatedJavascript.contains("__STG_NATIVE_VOICE_ERROR__(\"No such chat channel\")") })
            assertTrue(server.voiceMessages("voice-b", 0).isEmpty())
        }
    }

    @Test
    fun deniedMicrophoneIsReportedToThePage() {
        withBridge(granted = false) { activity, bridge, web ->
            bridge.startNativeVoiceRecord()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            val message = JSONObject.quote(app.getString(R.string.native_voice_permission_denied))
            assertTrue(TestPortal.waitUntil { web.lastEvaluatedJavascript.contains("__STG_NATIVE_VOICE_ERROR__($message)") })
            assertTrue(recording().isEmpty())
        }
    }
}
