package online.velrelin.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.time.Duration
import online.velrelin.app.databinding.BottomSheetPageMenuBinding
import online.velrelin.app.game.PandoraGameActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val portal = "https://game-portal.example"

    @Before
    fun setUp() {
        TestPortal.use()
    }

    @After
    fun tearDown() {
        TestPortal.signOut()
        ChatSurfaceState.surface = null
        ChatSurfaceState.channelId = 0L
    }

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun MainActivity.web() = shadowOf(binding.webview)

    private fun MainActivity.finishPage(url: String) {
        web().webViewClient.onPageStarted(binding.webview, url, null)
        web().webViewClient.onPageFinished(binding.webview, url)
        idle()
    }

    private fun MainActivity.openMenu(): BottomSheetPageMenuBinding {
        binding.navMenu.performClick()
        supportFragmentManager.executePendingTransactions()
        idle()
        val sheet = supportFragmentManager.findFragmentByTag(PageMenuBottomSheet.TAG) as PageMenuBottomSheet
        return BottomSheetPageMenuBinding.bind(sheet.requireView())
    }

    private fun BottomSheetPageMenuBinding.rowTitles(): List<String> =
        (0 until menuRowsContainer.childCount).map {
            menuRowsContainer.getChildAt(it).findViewById<TextView>(R.id.menu_row_title).text.toString()
        }

    private fun BottomSheetPageMenuBinding.clickRow(titleRes: Int) {
        val title = root.context.getString(titleRes)
        val index = rowTitles().indexOf(title)
        assertTrue("row $title", index >= 0)
        menuRowsContainer.getChildAt(index).performClick()
        idle()
    }

    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun clickDialogPositive() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.stg_dialog_positive).performClick()
        idle()
    }

    private fun latestDialogTitle(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(R.id.stg_dialog_title)?.text?.toString()

    @Test
    fun startOpensLoginThenSavedTabAndDeepLinks() {
        launch().use { c ->
            val a = c.get()
            assertEquals(MainActivity.LAUNCH_URL, a.web().lastLoadedUrl)
            assertFalse(a.binding.bottomNav.isEnabled)
            assertEquals(View.GONE, a.binding.bottomNavContainer.visibility)
            a.binding.navJets.performClick()
        }
        launch().use { assertEquals("$portal/cabinet/payment", it.get().web().lastLoadedUrl) }

        val news = "$portal/universe/news"
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, " $news ")).use {
            assertEquals(news, it.get().web().lastLoadedUrl)
            assertTrue(it.get().binding.bottomNav.isEnabled)
        }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("$portal/faq"))).use {
            assertEquals("$portal/faq", it.get().web().lastLoadedUrl)
        }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("velrelin://yandex-oauth-handoff?=abc"))).use {
            assertEquals("$portal/app/yandex-oauth-handoff?=abc", it.get().web().lastLoadedUrl)
        }
        // A link that is not http(s) opens nothing of its own: the saved tab stays.
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, "javascript:alert(1)")).use {
            assertEquals("$portal/cabinet/payment", it.get().web().lastLoadedUrl)
        }
    }

    @Test
    fun bottomBarLoadsPagesMarksActiveItemAndOpensMenu() {
        launch().use { c ->
            val b = c.get().binding
            b.navChat.performClick()
            assertEquals(MainActivity.URL_CHAT, c.get().web().lastLoadedUrl)
            assertTrue(b.navChat.isActivated)
            b.navCabinet.performClick()
            assertEquals("$portal/cabinet?app_nav=cabinet", c.get().web().lastLoadedUrl)
            assertTrue(b.navCabinet.isActivated && !b.navChat.isActivated)
            b.navJets.performClick()
            assertTrue(b.navJets.isActivated && !b.navCabinet.isActivated)
            assertEquals(View.VISIBLE, b.bottomNavContainer.visibility)
            assertNotNull(c.get().openMenu())
        }
    }

    @Test
    fun pageMenuTabsRowsAndSearch() {
        launch().use { c ->
            val a = c.get()
            var menu = a.openMenu()
            assertEquals(View.VISIBLE, menu.menuSearchBox.visibility)
            menu.menuTabGame.performClick()
            assertEquals(View.GONE, menu.menuSearchBox.visibility)
            assertEquals(View.VISIBLE, menu.menuTabGameIndicator.visibility)
            assertEquals(View.GONE, menu.menuTabSiteIndicator.visibility)
            menu.clickRow(R.string.menu_pandora_play)
            assertEquals(PandoraGameActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

            menu = a.openMenu()
            menu.clickRow(R.string.menu_encyclopedia)
            assertEquals("$portal/encyclopedia", a.web().lastLoadedUrl)

            menu = a.openMenu()
            menu.menuSearchInput.setText(" a ")
            menu.menuSearchGo.performClick()
            assertEquals("$portal/encyclopedia", a.web().lastLoadedUrl)
            menu.menuSearchInput.setText("ion jet")
            menu.menuSearchGo.performClick()
            idle()
            assertEquals("$portal/search?q=ion%20jet", a.web().lastLoadedUrl)
            assertNull(a.supportFragmentManager.findFragmentByTag(PageMenuBottomSheet.TAG)?.takeIf { it.isAdded })
        }
    }

    @Test
    fun playAndAccountsRowsFollowAccessGrantedAfterCabinetPage() {
        TestPortal.signIn("ann")
        TestPortal.server.setAccess("ann", play = true, cloud = false)
        launch().use { c ->
            val a = c.get()
            val play = a.getString(R.string.menu_play)
            val accounts = a.getString(R.string.menu_accounts)
            fun menuRows() = a.openMenu().rowTitles().also {
                (a.supportFragmentManager.findFragmentByTag(PageMenuBottomSheet.TAG) as PageMenuBottomSheet).dismiss()
            }
            assertFalse(menuRows().contains(play))
            a.finishPage("$portal/cabinet/settings")
            // The access check answers on the io thread, so the menu is opened until it lists "Play".
            var rows = emptyList<String>()
            assertTrue(TestPortal.waitUntil { rows = menuRows(); rows.contains(play) })
            assertFalse(rows.contains(accounts))
            assertFalse(CloudAccess.cached(a))
        }
    }

    @Test
    fun backWalksHistoryThenExitsOnSecondPress() {
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, "$portal/universe/news")).use { c ->
            val a = c.get()
            a.web().setCanGoBack(true)
            a.onBackPressedDispatcher.onBackPressed()
            assertEquals(1, a.web().goBackInvocations)
            a.web().setCanGoBack(false)
            a.onBackPressedDispatcher.onBackPressed()
            assertEquals(a.getString(R.string.exit_press_back_again), ShadowToast.getTextOfLatestToast())
            assertFalse(a.isFinishing)
            a.onBackPressedDispatcher.onBackPressed()
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun chatBackLeavesRoomWhenThePageDoesNotHandleIt() {
        val room = "${MainActivity.URL_CHAT}?open_channel_id=5"
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, room)).use { c ->
            val a = c.get()
            a.onBackPressedDispatcher.onBackPressed()
            assertEquals(MainActivity.CHAT_WEB_GO_BACK_JS, a.web().lastEvaluatedJavascript)
            a.web().lastEvaluatedJavascriptCallback.onReceiveValue("0")
            idle()
            assertEquals(MainActivity.URL_CHAT, a.web().lastLoadedUrl)

            // Back on the list's reload query goes to the clean list and arms it: the next press
            // asks, the one after leaves the app.
            fun back() {
                a.onBackPressedDispatcher.onBackPressed()
                a.web().lastEvaluatedJavascriptCallback.onReceiveValue("0")
                idle()
            }
            a.binding.webview.loadUrl("${MainActivity.URL_CHAT}?=1")
            a.finishPage("${MainActivity.URL_CHAT}?=1")
            back()
            a.finishPage(MainActivity.URL_CHAT)
            back()
            assertEquals(a.getString(R.string.exit_press_back_again), ShadowToast.getTextOfLatestToast())
            assertFalse(a.isFinishing)
            back()
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun mainFrameErrorShowsOverlayAndRetryReloads() {
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, "$portal/guides")).use { c ->
            val a = c.get()
            val request = mainFrameRequest("$portal/guides")
            val error = object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = ""
            }
            a.web().webViewClient.onReceivedError(a.binding.webview, request, error)
            assertEquals(View.VISIBLE, a.binding.webErrorOverlay.visibility)
            assertEquals(a.getString(R.string.web_error_network), a.binding.webErrorMessage.text.toString())
            a.binding.btnRetryWeb.performClick()
            assertEquals(View.GONE, a.binding.webErrorOverlay.visibility)
            assertEquals("$portal/guides", a.web().lastLoadedUrl)
        }
    }

    @Test
    fun logoutDeletesPushTokenClearsSessionAndOpensLogin() {
        TestPortal.signIn("lena")
        FcmPushTokenRegistrar.registerTokenWithRetries("token-lena")
        assertTrue(TestPortal.waitUntil { TestPortal.server.pushToken("lena") == "token-lena" })
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, "$portal/faq")).use { c ->
            val a = c.get()
            a.openMenu().apply { menuTabApp.performClick() }.clickRow(R.string.page_menu_logout)
            assertEquals(a.getString(R.string.logout_dialog_title), latestDialogTitle())
            clickDialogPositive()
            assertTrue(TestPortal.waitUntil { a.web().lastLoadedUrl == MainActivity.LAUNCH_URL })
            assertNull(TestPortal.server.pushToken("lena"))
            assertTrue(android.webkit.CookieManager.getInstance().getCookie(portal).isNullOrEmpty())
            assertTrue(a.web().wasClearCacheCalled())
        }
    }

    @Test
    fun jsBridgeDrivesBottomBarOrientationAndKeyboard() {
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, MainActivity.URL_CHAT)).use { c ->
            val a = c.get()
            val bridge = a.web().getJavascriptInterface("StgAndroid") as StgAndroidChatBridge
            bridge.onChatSurface("room", "7")
            idle()
            assertEquals(View.GONE, a.binding.bottomNavContainer.visibility)
            assertEquals(7L, ChatSurfaceState.channelId)
            bridge.onChatSurface("list", "0")
            idle(400)
            assertEquals(View.VISIBLE, a.binding.bottomNavContainer.visibility)

            bridge.setOrientation("landscape")
            idle()
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
            a.binding.webview.loadUrl("$portal/play")
            bridge.setOrientation("landscape")
            bridge.onGameSurface("game")
            idle(400)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
            assertEquals(View.GONE, a.binding.bottomNavContainer.visibility)
            bridge.onGameSurface("lobby")
            idle(400)
            assertEquals(View.VISIBLE, a.binding.bottomNavContainer.visibility)

            bridge.showKeyboard()
            assertTrue(a.binding.webview.allowImeAsTextEditor)
            bridge.dismissKeyboard()
            assertTrue(a.binding.webview.blockFloatingTextActions)
            bridge.setVoiceCaptureUiActive("0")
            assertFalse(a.binding.webview.blockFloatingTextActions)
            assertEquals("0", bridge.hasMicrophonePermission())
        }
    }

    @Test
    fun copyLinkOpenInBrowserAndIntentLinks() {
        val page = "$portal/support"
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, page)).use { c ->
            val a = c.get()
            a.openMenu().apply { menuTabApp.performClick() }.clickRow(R.string.menu_copy_link)
            val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            assertEquals(page, clip.getItemAt(0).text.toString())
            assertEquals(a.getString(R.string.toast_link_copied), ShadowToast.getTextOfLatestToast())

            a.openMenu().apply { menuTabApp.performClick() }.clickRow(R.string.menu_open_browser)
            val view = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(page, view.dataString)

            val intentLink = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Evil;end"
            assertTrue(a.handleIntentScheme(intentLink))
            val started = shadowOf(a).nextStartedActivity
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertNull(started.component)
            assertEquals("zxing", started.data?.scheme)

            val external = mainFrameRequest("https://elsewhere.example/page")
            assertTrue(a.web().webViewClient.shouldOverrideUrlLoading(a.binding.webview, external))
            assertEquals("https://elsewhere.example/page", shadowOf(a).nextStartedActivity.dataString)
        }
    }

    @Test
    fun firstLaunchAsksForNotificationsAndCabinetPageForBatteryOnce() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        launch().use { c ->
            val a = c.get()
            assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions
                .contains(android.Manifest.permission.POST_NOTIFICATIONS))
            a.finishPage("$portal/cabinet/settings")
            idle(2000)
            assertEquals(a.getString(R.string.battery_prompt_title), latestDialogTitle())
            clickDialogPositive()
            assertEquals(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).nextStartedActivity.action,
            )
        }
        ShadowDialog.reset()
        launch().use { c ->
            val a = c.get()
            assertNull(shadowOf(a).lastRequestedPermission)
            a.finishPage("$portal/cabinet/settings")
            idle(2000)
            assertNull(latestDialogTitle())
        }
    }

    @Test
    fun microphoneIsAskedOnceAfterInstallOrUpdate() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        launch().use {
            assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO),
                shadowOf(it.get()).lastRequestedPermission.requestedPermissions.toList())
        }
        launch().use { assertNull(shadowOf(it.get()).lastRequestedPermission) }
    }

    @Test
    fun firebaseMisconfigurationDialogOnlyForAnotherProject() {
        launch().use { idle(1500); assertNull(latestDialogTitle()) }
        val default = FirebaseApp.getInstance()
        val options = FirebaseOptions.Builder(default.options).setProjectId("someone-elses-project").build()
        default.delete()
        FirebaseApp.initializeApp(app, options)
        try {
            launch().use { c ->
                idle(1500)
                assertEquals(c.get().getString(R.string.firebase_misconfig_title), latestDialogTitle())
            }
        } finally {
            FirebaseApp.getInstance().delete()
            FirebaseApp.initializeApp(app)
        }
    }
}
