/*
 * Runs the site inside one WebView and adds native parts around it: a bottom navigation bar, an
 * update banner, an error overlay with retry, a fullscreen video container, a file picker, and
 * microphone, notification and native voice-recording flows. A URL reaches the page through
 * onCreate, onNewIntent or loadInAppWebView. Each of these runs syncBottomNavForUrl to set
 * navigation visibility and highlight, then loadUrlInWebViewRespectingSession to add the session
 * cookie for cabinet pages. The page calls back through the StgAndroid JavaScript bridge with chat
 * list/room signals, game surface, orientation and voice commands, and the activity answers by
 * evaluating JavaScript that calls window hooks only if they exist. Network and file work runs on
 * one single-thread executor, and results come back on mainHandler behind an
 * isFinishing/isDestroyed check.
 */
package online.velrelin.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import online.velrelin.app.databinding.ActivityMainBinding
import online.velrelin.app.game.PandoraGameActivity
import org.json.JSONObject

/**
 * Lifecycle split: onCreate builds the managers, the WebView and the navigation, then loads the
 * first URL. onStart and onStop pair the read-broadcast receiver with unread polling, and
 * onDestroy releases the global badge hook, any pending file callback, the recorder and the
 * bridge.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Inflated first thing in onCreate; every view access below assumes onCreate has already run.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Starts from the CloudAccess cache in setupBottomNavigation and is updated by
     * refreshPlayAccess; it only reaches the menu sheet as the "cloud_allowed" argument.
     */
    private var cloudAllowed = false
    /** Кэш + опрос API: передаётся в меню (play_allowed). */
    private var playAllowed = false
    /**
     * Time of the last refreshPlayAccess start. With PLAY_ACCESS_RECHECK_MS it allows one refresh
     * per ten minutes, and the initial 0 lets the first call through.
     */
    private var playAccessCheckedAt: Long = 0L
    /**
     * Single thread, so tasks run one at a time in submit order. Voice uploads, the logout token
     * removal, the access refreshes and the two managers it is handed to all queue on it.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Created in onCreate before setupWebView; the banner click, onResume and the
     * install-permission launcher all call into it.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Must exist before the first syncBottomNavForUrl and before onStart, because both call it;
     * its state callback drives applyChatUnreadBadge.
     */
    private lateinit var chatUnreadManager: ChatUnreadManager
    /**
     * Read by the retry button; when null the button reloads lastLoadedUrl instead.
     */
    internal var urlToRetry: String? = null
    /** Игровая страница в режиме мира (мост onGameSurface): нижняя навигация скрыта. */
    internal var gameInWorld = false
    /**
     * Pending WebView file-chooser answer. Every path that replaces or drops it first calls
     * onReceiveValue (with URIs or null), so the page is not left waiting for a reply.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    // Полноэкранное видео (onShowCustomView).
    private var fullscreenCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    internal var askedBatteryOptimizationHint = false
    /**
     * Reset to false in finishLogoutUi, so the next signed-in account starts from the unasked
     * state.
     */
    internal var askedCabinetNotificationPermission = false
    internal var askedChatMicrophonePermission = false
    /**
     * Set when JS asked for mic preparation and a permission dialog had to be shown;
     * onMicrophonePermissionResult reads and clears it to decide whether to answer the page.
     */
    private var awaitingMicPrepareCallback = false
    /**
     * Bound to this activity at construction. It is cancelled before each start and again on JS
     * cancel, logout and onDestroy, so a stale recording never outlives its request.
     */
    private val nativeVoiceRecorder = NativeVoiceRecorder(this)
    /** Запуск нативной записи ждёт результата запроса разрешения микрофона. */
    private var awaitingNativeVoiceStart = false
    /**
     * True from a JS start until a JS cancel or logout. It is checked again after a delayed
     * permission grant, so a cancel made while the dialog was open stops the recording from
     * starting.
     */
    private var nativeVoiceCaptureRequested = false
    /**
     * At most one WebView audio request waits for the system dialog; a newer request denies the
     * older one before taking its place.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Main-looper handler used for every delayed UI step and for returning results from ioExecutor
     * to the UI thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fallback whenever binding.webview.url is null or empty, for example before the first page
     * commits or in the retry button.
     */
    internal var lastLoadedUrl: String = LAUNCH_URL
    /**
     * 0 resets the double-tap exit window; handleBackExitDoubleTap compares against it, and each
     * in-app chat navigation clears it.
     */
    internal var lastBackPressedAt: Long = 0L

    /** Взвести [chatListReadyForAppExitBack] после загрузки чистого списка чатов. */
    internal var chatListExitArmAfterCleanPageFinish = false

    /**
     * Открыт чистый список чатов: следующий «назад» идёт в двойное нажатие для выхода из приложения.
     */
    internal var chatListReadyForAppExitBack = false

    /**
     * Created in setupWebView and exposed to page scripts under the name "StgAndroid"; that name
     * is removed again in onDestroy.
     */
    private lateinit var chatJsBridge: StgAndroidChatBridge
    /**
     * Channel of the last room the bridge reported. onJsChatBridgeSurface clears its notifications
     * when the user goes back to the list, and restoreChatBottomNavAfterResume uses it when the
     * shared channel id was reset in onStop.
     */
    private var lastChatRoomChannelId: Long = 0L
    /** Последний сигнал surface от StgAndroid-моста (список / комната). */
    private var lastChatBridgeSurface: String? = null

    /**
     * On grant it registers the push token and shows a toast; a denial is silent here.
     */
    private val notifyPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                registerFcmTokenIfReady()
                Toast.makeText(this, R.string.notify_permission_granted, Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * One result handler serves three kinds of waiter (mic preparation, native voice start and a
     * pending WebView request) as well as the proactive prompt that has no waiter.
     */
    private val microphonePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onMicrophonePermissionResult(granted)
        }

    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * activity is visible.
     */
    private val chatMarkedReadReceiver = ChatMarkedReadReceiver(this)

    /**
     * Posted 180 ms after progress reaches 100. It does nothing once the error overlay is up, and
     * it is removed on new progress, on showWebError and in onDestroy so a stale hide cannot fire.
     */
    private val hideLoadProgressRunnable = Runnable {
        if (isFinishing || isDestroyed) return@Runnable
        if (binding.webErrorOverlay.isVisible) return@Runnable
        binding.loadProgress.hide()
    }

    /**
     * Only a RESULT_OK carrying EXTRA_RUN_UPDATE_CHECK=true starts an update check; any other
     * result is ignored.
     */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            if (result.data?.getBooleanExtra(SettingsActivity.EXTRA_RUN_UPDATE_CHECK, false) == true) {
                checkForAppUpdatesFromMenu()
            }
        }

    /**
     * The result code is not inspected; AppUpdateManager is told that the screen returned and
     * handles the permission state itself.
     */
    internal val installUnknownSourcesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            appUpdateManager.onInstallPermissionResult()
        }

    /**
     * Converts the picker result into what the WebView expects. A cancel gives null, a
     * multi-select gives one entry per clipData item (two files give an array of 2), a single pick
     * gives a one-element array, and anything else gives null. The callback is cleared before
     * answering, so a second result cannot reuse it.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            filePathCallback = null
            val uris = if (result.resultCode != Activity.RESULT_OK) {
                null
            } else {
                val data = result.data
                when {
                    data == null -> null
                    data.clipData != null -> {
                        val clip = data.clipData!!
                        Array(clip.itemCount) { clip.getItemAt(it).uri }
                    }
                    data.data != null -> arrayOf(data.data!!)
                    else -> null
                }
            }
            callback.onReceiveValue(uris)
        }

    /**
     * Goes back in the page's history only when history.length is above 1 and returns 1;
     * otherwise, or on any exception, it returns 0. isJsSpaBackSuccess reads this value.
     */
    internal val spaHistoryBackJs =
        "(function(){try{var h=window.history&&window.history.length;if(typeof h==='number'&&h>1){window.history.back();return 1;}return 0;}catch(e){return 0;}})()"

    /**
     * Order matters here. The managers must exist before setupWebView and syncBottomNavForUrl,
     * which call into chatUnreadManager, and the first URL is loaded only after the bridge and
     * clients are attached. The back callback is registered last, once the state it reads is in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SgGlassChrome.apply(this, binding)

        // The manifest callback drives refreshUpdateOfferBanner; a null or older manifest hides
        // the banner.
        appUpdateManager = AppUpdateManager(this, ioExecutor) { manifest ->
            refreshUpdateOfferBanner(manifest)
        }
        chatUnreadManager = ChatUnreadManager(this, ioExecutor, mainHandler) { state ->
            applyChatUnreadBadge(state)
        }
        // Global hook that lets other components ask for a badge refresh; onDestroy sets it back
        // to null so it no longer points into this activity.
        ChatBadgeRefreshHub.onRefresh = { chatUnreadManager.refresh() }

        setupWebView()
        setupErrorRetry()
        setupBottomNavigation()
        setupUpdateBanner()
        // Posted so the keyboard is hidden after the first layout pass; the state check skips it
        // if the activity is already closing.
        binding.root.post {
            if (!isFinishing && !isDestroyed) hideWebViewKeyboard()
        }

        // deep-link из intent, иначе последняя открытая вкладка
        val initialUrl = resolveInitialUrl()
            ?: getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                .getString(KEY_LAST_TAB_URL, null)
            ?: LAUNCH_URL
        // Set before the first load so every fallback to lastLoadedUrl has a value. Precedence
        // example: no deep link and a saved chat tab gives URL_CHAT, and no saved tab gives
        // LAUNCH_URL.
        lastLoadedUrl = initialUrl
        clearChatNotificationHistoryForUrl(initialUrl)
        syncBottomNavForUrl(initialUrl)
        loadUrlInWebViewRespectingSession(binding.webview, initialUrl)
        maybeRequestNotificationPermissionOnFirstLaunch()
        maybeRequestMicrophonePermissionOnInstallOrUpdate()
        maybeWarnFirebaseMisconfiguration()
        registerFcmTokenIfReady()

        // Back presses go through OnCreateBackCallback, tied to this activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, OnCreateBackCallback(this))
    }

    /**
     * При первом запуске после установки/обновления один раз запрашиваем микрофон.
     */
    private fun maybeRequestMicrophonePermissionOnInstallOrUpdate() {
        // The current VERSION_CODE is stored before asking, so each installed version prompts at
        // most once, even if the user denies. Example: stored 41, running 42 means the prompt is
        // shown and 42 is stored; a relaunch on 42 skips it. The request is posted so it runs
        // after onCreate finishes.
        if (MicrophonePermissionHelper.hasRecordAudioPermission(this)) return
        val prefs = getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_MIC_PROMPT_VERSION, -1) == BuildConfig.VERSION_CODE) return
        prefs.edit().putInt(KEY_MIC_PROMPT_VERSION, BuildConfig.VERSION_CODE).apply()
        mainHandler.post {
            if (!isFinishing && !isDestroyed && !MicrophonePermissionHelper.hasRecordAudioPermission(this)) {
                requestRecordAudioPermissionProactive()
            }
        }
    }

    /** Дублирующий вход, если разрешение ещё не выдано. */
    internal fun requestMicrophonePermissionIfNeeded() {
        // Shares KEY_MIC_PROMPT_VERSION with the launch-time prompt, so both entries together ask
        // at most once per version.
        if (MicrophonePermissionHelper.hasRecordAudioPermission(this)) return
        val prefs = getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_MIC_PROMPT_VERSION, -1) == BuildConfig.VERSION_CODE) return
        prefs.edit().putInt(KEY_MIC_PROMPT_VERSION, BuildConfig.VERSION_CODE).apply()
        mainHandler.post {
            if (!isFinishing && !isDestroyed && !MicrophonePermissionHelper.hasRecordAudioPermission(this)) {
                requestRecordAudioPermissionProactive()
            }
        }
    }

    /**
     * The result reaches onMicrophonePermissionResult with no waiter flags set. A grant there ends
     * in the page's __STG_CHAT_VOICE_RETRY_MIC__ hook after 400 ms.
     */
    private fun requestRecordAudioPermissionProactive() {
        if (MicrophonePermissionHelper.hasRecordAudioPermission(this)) return
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /** Из JS: разрешение микрофона + прогрев аудиотракта. */
    private fun prepareMicrophoneForVoiceFromJs() {
        if (isFinishing || isDestroyed) {
            notifyMicPrepareToJs(false)
            return
        }
        MicCaptureHelper.prepareAudioHardwareForCapture(this)
        if (MicrophonePermissionHelper.hasRecordAudioPermission(this)) {
            notifyMicPrepareToJs(true)
            return
        }
        awaitingMicPrepareCallback = true
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * All waiter fields are copied and cleared first, so a new request made while this result is
     * being handled starts from a clean state. On denial the pending WebView request is denied, a
     * native start reports an error, and a preparation answers false and offers the settings
     * screen; the proactive prompt does nothing further.
     */
    private fun onMicrophonePermissionResult(granted: Boolean) {
        val pendingWebRequest = pendingWebPermissionRequest
        pendingWebPermissionRequest = null
        val wasAwaitingPrepare = awaitingMicPrepareCallback
        awaitingMicPrepareCallback = false
        val wasAwaitingNativeVoiceStart = awaitingNativeVoiceStart
        awaitingNativeVoiceStart = false

        if (granted) {
            MicCaptureHelper.prepareAudioHardwareForCapture(this)
            grantWebAudioPermissionRequest(pendingWebRequest)
            if (wasAwaitingPrepare || pendingWebRequest != null) {
                Toast.makeText(this, R.string.mic_permission_granted, Toast.LENGTH_SHORT).show()
            }
            // A native start waits only 80 ms after the grant; the other paths wait 400 ms so the
            // audio path can settle before the page retries.
            val voiceSettleDelayMs = if (wasAwaitingNativeVoiceStart) 80L else 400L
            mainHandler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                if (wasAwaitingNativeVoiceStart) {
                    // Read again when the delay fires, because cancelNativeVoiceFromJs may have
                    // cleared it while the system dialog was open.
                    if (nativeVoiceCaptureRequested) {
                        beginNativeVoiceRecordingOrNotifyError()
                    }
                    return@postDelayed
                }
                if (wasAwaitingPrepare) {
                    notifyMicPrepareToJs(true)
                } else {
                    // No preparation was pending, so the page's retry hook is called if it defines
                    // one; the try/catch keeps script errors from surfacing.
                    binding.webview.evaluateJavascript(
                        "(function(){try{if(typeof window.__STG_CHAT_VOICE_RETRY_MIC__==='function'){window.__STG_CHAT_VOICE_RETRY_MIC__();}}catch(e){}})()",
                        null,
                    )
                }
            }, voiceSettleDelayMs)
            return
        }
        pendingWebRequest?.deny()
        if (wasAwaitingNativeVoiceStart) {
            notifyNativeVoiceError(getString(R.string.native_voice_permission_denied))
            return
        }
        if (wasAwaitingPrepare) {
            notifyMicPrepareToJs(false)
            showMicrophoneSettingsDialog()
            return
        }
    }

    /**
     * The native keyboard is hidden and focus cleared on both the focused view and the WebView.
     * The page's chatInput element is then blurred, but only if it is the active element.
     */
    internal fun hideWebViewKeyboard() {
        ChatInputKeyboard.hide(binding.webview)
        (binding.webview.findFocus() ?: currentFocus)?.clearFocus()
        binding.webview.clearFocus()
        binding.webview.evaluateJavascript(
            "(function(){try{var el=document.getElementById('chatInput');if(el&&document.activeElement===el)el.blur();}catch(e){}})();",
            null,
        )
    }

    /**
     * While active is true, long-press and floating text actions on the WebView are turned off;
     * passing false turns both back on.
     */
    private fun setWebViewVoiceCaptureUi(active: Boolean) {
        val webview = binding.webview
        webview.blockFloatingTextActions = active
        webview.isLongClickable = !active
    }

    /**
     * The request flag is set before the permission check, so the deferred path in
     * onMicrophonePermissionResult can still tell whether the user cancelled in the meantime.
     */
    private fun startNativeVoiceFromJs() {
        if (isFinishing || isDestroyed) return
        nativeVoiceCaptureRequested = true
        if (!MicrophonePermissionHelper.hasRecordAudioPermission(this)) {
            awaitingNativeVoiceStart = true
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        beginNativeVoiceRecordingOrNotifyError()
    }

    /**
     * Cancelling first discards any recording still open before a new start. The page hears either
     * the started hook or an error with a localized message, never both.
     */
    private fun beginNativeVoiceRecordingOrNotifyError() {
        nativeVoiceRecorder.cancel()
        val result = nativeVoiceRecorder.start()
        if (result.isSuccess) {
            notifyNativeVoiceStarted()
        } else {
            notifyNativeVoiceError(getString(R.string.native_voice_start_failed))
        }
    }

    /**
     * A null from stop() means nothing usable was recorded and the page gets an error at once.
     * Otherwise the upload runs on ioExecutor, the file is deleted after the upload whether it
     * succeeded or not, and the result is sent to the page on the main thread, using the error's
     * message when it has one.
     */
    private fun stopNativeVoiceFromJs(channelId: Long, csrf: String, sendImmediately: Boolean) {
        if (isFinishing || isDestroyed) return
        val recorded = nativeVoiceRecorder.stop()
        if (recorded == null) {
            notifyNativeVoiceError(getString(R.string.native_voice_stop_failed))
            return
        }
        val recordedFile = recorded.file
        val durationSeconds = recorded.durationSeconds
        ioExecutor.execute {
            val upload = VoiceMessageUploader.upload(channelId, csrf, recordedFile, durationSeconds)
            recordedFile.delete()
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                upload.onSuccess { data ->
                    notifyNativeVoiceUploadDone(data.toString())
                }.onFailure { err ->
                    notifyNativeVoiceError(err.message ?: getString(R.string.native_voice_upload_failed))
                }
            }
        }
    }

    /**
     * Clears both flags before cancelling, so a permission grant arriving later will not start a
     * recording, and then tells the page through its cancelled hook.
     */
    private fun cancelNativeVoiceFromJs() {
        nativeVoiceCaptureRequested = false
        awaitingNativeVoiceStart = false
        nativeVoiceRecorder.cancel()
        evaluateJsVoiceCallback("try{if(typeof window.__STG_NATIVE_VOICE_CANCELLED__==='function')window.__STG_NATIVE_VOICE_CANCELLED__();}catch(e){}")
    }

    private fun notifyNativeVoiceStarted() {
        evaluateJsVoiceCallback("try{if(typeof window.__STG_NATIVE_VOICE_STARTED__==='function')window.__STG_NATIVE_VOICE_STARTED__();}catch(e){}")
    }

    /**
     * JSONObject.quote turns the message into a quoted, escaped JavaScript string literal, so
     * quotes or newlines in it cannot break the script.
     */
    private fun notifyNativeVoiceError(message: String) {
        evaluateJsVoiceCallback(
            "try{if(typeof window.__STG_NATIVE_VOICE_ERROR__==='function')window.__STG_NATIVE_VOICE_ERROR__(" +
                JSONObject.quote(message) +
                ");}catch(e){}",
        )
    }

    /**
     * The server reply is passed to the page as a quoted string, not as an object, so the hook
     * receives JSON text.
     */
    private fun notifyNativeVoiceUploadDone(json: String) {
        evaluateJsVoiceCallback(
            "try{if(typeof window.__STG_NATIVE_VOICE_UPLOAD_DONE__==='function')window.__STG_NATIVE_VOICE_UPLOAD_DONE__(" +
                JSONObject.quote(json) +
                ");}catch(e){}",
        )
    }

    /**
     * Shared guard for all voice hooks; no script runs once the activity is finishing or
     * destroyed.
     */
    private fun evaluateJsVoiceCallback(js: String) {
        if (isFinishing || isDestroyed) return
        binding.webview.evaluateJavascript(js, null)
    }

    /**
     * The hook is called once and then deleted from window, so a repeated answer is ignored until
     * the page installs the hook again.
     */
    private fun notifyMicPrepareToJs(granted: Boolean) {
        if (isFinishing || isDestroyed) return
        val js = "(function(){try{var f=window.__STG_ANDROID_MIC_PREPARE_DONE__;if(typeof f==='function'){f(${
            if (granted) "true" else "false"
        });delete window.__STG_ANDROID_MIC_PREPARE_DONE__;}}catch(e){}})()"
        binding.webview.evaluateJavascript(js, null)
    }

    /**
     * If audio capture is among the requested resources, every requested resource is granted
     * together; otherwise the whole request is denied. A null request does nothing.
     */
    private fun grantWebAudioPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        val res = request.resources
        if (res.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }) {
            MicCaptureHelper.prepareAudioHardwareForCapture(this)
            request.grant(res)
        } else {
            request.deny()
        }
    }

    /**
     * Only audio capture requests go further; anything else is denied. If the app already holds
     * RECORD_AUDIO it grants right away; while finishing it denies; otherwise it keeps the request
     * and asks the system.
     */
    private fun handleWebViewPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        val res = request.resources
        if (res.none { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }) {
            request.deny()
            return
        }
        if (MicrophonePermissionHelper.hasRecordAudioPermission(this)) {
            MicCaptureHelper.prepareAudioHardwareForCapture(this)
            request.grant(res)
            return
        }
        if (isFinishing || isDestroyed) {
            request.deny()
            return
        }
        // Only one request can wait, so the older one is answered with a denial rather than
        // dropped without a reply.
        pendingWebPermissionRequest?.deny()
        pendingWebPermissionRequest = request
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Shown after a denied preparation; the positive button opens this app's details page in
     * system settings.
     */
    private fun showMicrophoneSettingsDialog() {
        StgDialogs.show(
            this,
            title = getString(R.string.mic_permission_settings_title),
            message = getString(R.string.mic_permission_settings_message),
            positiveText = R.string.mic_open_settings,
            negativeText = android.R.string.cancel,
            onPositive = { BatteryOptimizationHelper.openApplicationDetailsSettings(this) },
        )
    }

    /** Запрос POST_NOTIFICATIONS при первом запуске после установки. */
    private fun maybeRequestNotificationPermissionOnFirstLaunch() {
        // Only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission. The done
        // flag is stored before asking, so this prompt runs once per install, unlike the
        // per-version microphone prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val prefs = getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_NOTIFY_PROMPT_DONE, false)) return
        prefs.edit().putBoolean(KEY_NOTIFY_PROMPT_DONE, true).apply()
        mainHandler.post {
            if (isFinishing || isDestroyed) return@post
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Polling and the non-exported receiver start together here and stop together in onStop.
     */
    override fun onStart() {
        super.onStart()
        chatUnreadManager.start()
        ContextCompat.registerReceiver(
            this,
            chatMarkedReadReceiver,
            IntentFilter(ChatMarkReadReceiver.ACTION_CHANNEL_MARKED_READ),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * The update extra is removed after use so a later resume with the same intent does not prompt
     * again. On cabinet pages the cookies are flushed and the push token re-registered after 350
     * ms.
     */
    override fun onResume() {
        super.onResume()
        if (intent?.getBooleanExtra(EXTRA_PROMPT_APP_UPDATE, false) == true) {
            intent?.removeExtra(EXTRA_PROMPT_APP_UPDATE)
            appUpdateManager.checkFromMenu()
        }
        appUpdateManager.maybeCheckAutomatic()
        restoreChatBottomNavAfterResume()
        val u = binding.webview.url?.takeIf { it.isNotEmpty() } ?: lastLoadedUrl
        if (u.contains("/cabinet")) {
            mainHandler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                runCatching { CookieManager.getInstance().flush() }
                registerFcmTokenIfReady()
            }, 350L)
        }
    }

    /**
     * runCatching covers an unregister without a matching register. The shared chat surface is
     * reset so other components see no open chat while the activity is stopped.
     */
    override fun onStop() {
        runCatching { unregisterReceiver(chatMarkedReadReceiver) }
        chatUnreadManager.stop()
        chatUnreadManager.setFastPolling(false)
        ChatSurfaceState.surface = null
        ChatSurfaceState.channelId = 0L
        super.onStop()
    }

    /**
     * После возврата в приложение восстанавливаем нижнюю навигацию чата по последнему сигналу моста.
     */
    private fun restoreChatBottomNavAfterResume() {
        val u = binding.webview.url?.takeIf { it.isNotEmpty() } ?: lastLoadedUrl
        val uri = runCatching { u.toUri() }.getOrNull() ?: return
        if (!isChatWebSection(uri)) return
        // A "room" signal restores the room state and fills the shared channel id from
        // lastChatRoomChannelId when onStop had zeroed it. A "list" signal shows the navigation;
        // any other value leaves things to syncBottomNavForUrl.
        when (lastChatBridgeSurface) {
            "room" -> {
                ChatSurfaceState.surface = "room"
                if (ChatSurfaceState.channelId <= 0L && lastChatRoomChannelId > 0L) {
                    ChatSurfaceState.channelId = lastChatRoomChannelId
                }
                setBottomNavOverlayVisible(visible = false, animate = false)
            }
            "list" -> {
                ChatSurfaceState.surface = "list"
                ChatSurfaceState.channelId = 0L
                setBottomNavOverlayVisible(visible = true, animate = false)
            }
            else -> Unit
        }
        syncBottomNavForUrl(u)
        // Probes at 0, 280 and 900 ms, so a page that is still restoring after resume gets several
        // chances to report its surface.
        probeChatSurfaceFromWebView(0L)
        probeChatSurfaceFromWebView(280L)
        probeChatSurfaceFromWebView(900L)
    }

    /**
     * The pending file chooser is answered with null so the page is not left waiting, and the
     * recorder is cancelled so no capture outlives the activity.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(hideLoadProgressRunnable)
        ChatBadgeRefreshHub.onRefresh = null
        chatUnreadManager.destroy()
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        nativeVoiceRecorder.cancel()
        runCatching { binding.webview.removeJavascriptInterface("StgAndroid") }
        super.onDestroy()
    }

    /**
     * Nothing is loaded unless the new intent yields a URL. Exit-arming is reset because the page
     * is changing, and unlike loadInAppWebView the URL is not saved as the last tab.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        resolveInitialUrl()?.let { url ->
            chatListExitArmAfterCleanPageFinish = false
            chatListReadyForAppExitBack = false
            lastLoadedUrl = url
            clearChatNotificationHistoryForUrl(url)
            syncBottomNavForUrl(url)
            loadUrlInWebViewRespectingSession(binding.webview, url)
        }
    }

    /**
     * Precedence: a non-blank EXTRA_OPEN_URL string extra, then the same key read from the extras
     * bundle, then the custom-scheme handoff link rebuilt as an https page on the site, then any
     * data URI starting with "http". Each result goes through ChatDeepLink.normalizeOpenUrl; null
     * means there is no deep link.
     */
    private fun resolveInitialUrl(): String? {
        val fromIntent = intent
            ?.getStringExtra(EXTRA_OPEN_URL)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: intent?.extras?.getString(EXTRA_OPEN_URL)?.trim()?.takeIf { it.isNotEmpty() }
        if (!fromIntent.isNullOrEmpty()) return ChatDeepLink.normalizeOpenUrl(fromIntent, null)

        val data = intent?.data ?: return null
        if (data.scheme.equals("velrelin", ignoreCase = true) &&
            data.host.equals("yandex-oauth-handoff", ignoreCase = true)
        ) {
            val handoffValue = data.getQueryParameter("")?.trim().orEmpty()
            if (handoffValue.isNotEmpty()) {
                val reconstructed =
                    "https://game-portal.example/app/yandex-oauth-handoff".toUri().buildUpon()
                        .appendQueryParameter("", handoffValue)
                        .build()
                        .toString()
                return ChatDeepLink.normalizeOpenUrl(reconstructed, null)
            }
        }
        // The "http" prefix check also accepts https; other schemes return null here.
        val fromData = data.toString().trim().takeIf { it.startsWith("http") } ?: return null
        return ChatDeepLink.normalizeOpenUrl(fromData, null)
    }

    /**
     * Cookies and settings are applied before the bridge and clients are attached, so the first
     * load already runs with them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val wv = binding.webview
        ChatInputKeyboard.prepareWebViewForTextInput(wv)
        // Third-party cookies are accepted for this WebView, along with first-party ones.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(wv, true)
        }

        wv.settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportMultipleWindows(true)
            allowContentAccess = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            // A suffix with the app's version name and code is added to the default user agent, so
            // the server can identify requests from this app.
            userAgentString = userAgentString + " VelreLinApp/${BuildConfig.VERSION_NAME}/${BuildConfig.VERSION_CODE}"
        }

        // The lambdas are passed by position and must stay in the bridge constructor's parameter
        // order: surface, mic prepare, voice start, voice stop, voice cancel, capture UI.
        chatJsBridge =
            StgAndroidChatBridge(
                wv,
                { surface, channelId -> onJsChatBridgeSurface(surface, channelId) },
                { prepareMicrophoneForVoiceFromJs() },
                { startNativeVoiceFromJs() },
                { channelId, csrf, sendImmediately ->
                    stopNativeVoiceFromJs(channelId, csrf, sendImmediately)
                },
                { cancelNativeVoiceFromJs() },
                { active -> setWebViewVoiceCaptureUi(active) },
            ).also { bridge ->
                bridge.onGameSurface = { surface -> onJsGameSurface(surface) }
                bridge.onSetOrientation = { mode -> onJsSetOrientation(mode) }
                wv.addJavascriptInterface(bridge, "StgAndroid")
            }

        // A determinate 0–100 bar, matching WebChromeClient progress values.
        binding.loadProgress.max = 100
        binding.loadProgress.isIndeterminate = false

        wv.webChromeClient =
            object : WebChromeClient() {
                // Ignored while the error overlay is shown. Any pending hide is cancelled first;
                // for example, 40 shows the bar at 40, and 100 fills it and schedules the hide 180
                // ms later.
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    if (binding.webErrorOverlay.isVisible) return
                    val bar = binding.loadProgress
                    mainHandler.removeCallbacks(hideLoadProgressRunnable)
                    if (newProgress < 100) {
                        bar.show()
                        bar.setProgressCompat(newProgress, true)
                    } else {
                        bar.setProgressCompat(100, true)
                        mainHandler.postDelayed(hideLoadProgressRunnable, 180L)
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    callback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    filePathCallback?.onReceiveValue(null)
                    if (callback == null) return false
                    filePathCallback = callback
                    val intent = try {
                        fileChooserParams?.createIntent()
                    } catch (e: Exception) {
                        null
                    } ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    return try {
                        fileChooserLauncher.launch(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = null
                        false
                    }
                }

                override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                }

                // The popup WebView is handed to the transport and never added to the layout; its
                // OnCreateWindowWebViewClient decides what happens to the navigation it receives.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message,
                ): Boolean {
                    val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                    val popup = WebView(this@MainActivity).apply {
                        settings.cacheMode = WebSettings.LOAD_DEFAULT
                        settings.javaScriptEnabled = true
                        webViewClient = OnCreateWindowWebViewClient(this@MainActivity)
                    }
                    transport.webView = popup
                    resultMsg.sendToTarget()
                    return true
                }

                // An existing fullscreen view is closed first. The new view is detached from any
                // parent before it is added full-size to fullscreenCustomView.
                override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                    if (view == null || callback == null) return
                    if (fullscreenCustomViewCallback != null) {
                        exitFullscreenVideo()
                    }
                    fullscreenCustomViewCallback = callback
                    (view.parent as? ViewGroup)?.removeView(view)
                    binding.fullscreenCustomView.addView(
                        view,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        ),
                    )
                    binding.fullscreenCustomView.isVisible = true
                }

                override fun onHideCustomView() {
                    exitFullscreenVideo()
                }

                override fun onPermissionRequest(request: PermissionRequest?) {
                    handleWebViewPermissionRequest(request)
                }

                // The held request is forgotten only if it is the one being cancelled, and the
                // request is then denied.
                override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                    if (pendingWebPermissionRequest === request) {
                        pendingWebPermissionRequest = null
                    }
                    request?.deny()
                }
            }

        wv.webViewClient = SetupWebViewClient(this)
    }

    /**
     * The overlay is hidden before reloading, so onProgressChanged is no longer blocked by it.
     */
    private fun setupErrorRetry() {
        binding.btnRetryWeb.setOnClickListener {
            val target = urlToRetry ?: lastLoadedUrl
            hideWebError()
            loadUrlInWebViewRespectingSession(binding.webview, target)
        }
    }

    /**
     * The progress bar is hidden and its pending hide removed, so only the overlay shows the
     * failure.
     */
    internal fun showWebError(message: String) {
        mainHandler.removeCallbacks(hideLoadProgressRunnable)
        binding.loadProgress.hide()
        binding.webErrorMessage.text = message
        binding.webErrorOverlay.isVisible = true
    }

    internal fun hideWebError() {
        binding.webErrorOverlay.isGone = true
    }

    internal fun refreshChatUnreadBadge() {
        chatUnreadManager.refresh()
    }

    /**
     * The total is stored as the last known count. Zero dismisses all chat notifications, and each
     * chat with no unread has its notification and history cleared. The badge caps its text, for
     * example 150 shows "99+" and 7 shows "7", and 0 hides it.
     */
    private fun applyChatUnreadBadge(state: UnreadBadgeState) {
        val shown = state.unreadNotifyTotal
        // последнее известное число непрочитанных
        UnreadCountPrefs.setLastKnown(this, shown)
        if (shown <= 0) {
            ChatNotificationHistory.dismissAllChatNotifications(this)
        }
        for (c in state.chats) {
            if (c.unread <= 0) {
                val cid = c.channelId.toString()
                ChatNotificationHistory.dismissChannelNotification(this, cid)
                ChatNotificationHistory.clear(this, cid)
            }
        }
        ChatLauncherBadge.update(this, state)
        val badge = binding.navChatBadge
        if (shown <= 0) {
            badge.isGone = true
        } else {
            badge.isVisible = true
            badge.text = if (shown > 99) "99+" else shown.toString()
        }
    }

    /**
     * Access flags are taken from cache here so the menu works at once; refreshPlayAccess updates
     * them later.
     */
    private fun setupBottomNavigation() {
        binding.navChat.setOnClickListener { v ->
            StgMessengerHaptics.perform(v, "light")
            loadInAppWebView(URL_CHAT)
            refreshChatUnreadBadge()
        }
        binding.navCabinet.setOnClickListener { v ->
            StgMessengerHaptics.perform(v, "light")
            loadInAppWebView(URL_CABINET_EXPLICIT)
        }
        binding.navJets.setOnClickListener { v ->
            StgMessengerHaptics.perform(v, "light")
            loadInAppWebView(URL_JETS)
        }
        // The menu reads playAllowed only when it opens, so there are no views to update here.
        applyPlayAccess(PlayAccess.cached(this))
        cloudAllowed = CloudAccess.cached(this)
        binding.navMenu.setOnClickListener { v ->
            StgMessengerHaptics.perform(v, "light")
            showPageMenuSheet()
        }
    }

    private fun applyPlayAccess(allowed: Boolean) {
        playAllowed = allowed
    }

    /**
     * The timestamp is set before the work starts, so a failed refresh also waits the full
     * interval: a call at 0 runs, one at 5 minutes is skipped, one at 10 minutes runs. A null
     * result keeps the previous value.
     */
    internal fun refreshPlayAccess() {
        val now = System.currentTimeMillis()
        if (now - playAccessCheckedAt < PLAY_ACCESS_RECHECK_MS) return
        playAccessCheckedAt = now
        val appContext = applicationContext
        ioExecutor.execute {
            val cloud = CloudAccess.refresh(appContext)
            if (cloud != null) {
                mainHandler.post { cloudAllowed = cloud }
            }
            val play = PlayAccess.refresh(appContext)
            if (play != null) {
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        applyPlayAccess(play)
                    }
                }
            }
        }
    }

    /**
     * The sheet receives a snapshot of both flags; a refresh that finishes later does not change a
     * sheet that is already open.
     */
    private fun showPageMenuSheet() {
        val sheet = PageMenuBottomSheet()
        sheet.arguments = Bundle().apply {
            putBoolean("play_allowed", playAllowed)
            putBoolean("cloud_allowed", cloudAllowed)
        }
        sheet.onAction = { action -> handlePageMenuAction(action) }
        sheet.onSearch = { query -> loadInAppWebView(URL_SEARCH + Uri.encode(query)) }
        sheet.show(supportFragmentManager, "page_menu_sheet")
    }

    private fun showPandoraStatsSheet() {
        PandoraStatsBottomSheet().show(supportFragmentManager, "pandora_stats_sheet")
    }

    /**
     * On the login page the bar is disabled, dimmed to 0.48 and hidden; leaving login re-enables
     * it and restores full opacity without showing it here.
     */
    private fun applyBottomNavLoginSurface(onLogin: Boolean) {
        binding.bottomNav.isEnabled = !onLogin
        binding.bottomNav.alpha = if (onLogin) 0.48f else 1f
        if (onLogin) {
            setBottomNavOverlayVisible(visible = false, animate = false)
        }
    }

    /**
     * Every path ends in ChatWebDockInset.sync, either immediately or from the animation's end
     * action. An animated show slides 56 px up from alpha 0 over 180 ms; an animated hide slides
     * 48 px down over 160 ms and then sets GONE, restoring alpha and translation so the next show
     * starts from rest.
     */
    private fun setBottomNavOverlayVisible(visible: Boolean, animate: Boolean) {
        val nav = binding.bottomNavContainer

        fun onNavVisibilitySettled() {
            ChatWebDockInset.sync(binding)
        }

        if (visible) {
            if (nav.visibility == View.VISIBLE && nav.alpha >= 0.99f) {
                onNavVisibilitySettled()
                return
            }
            // Cancelling stops a running hide, whose end action would otherwise set GONE after
            // this show.
            nav.animate().cancel()
            nav.visibility = View.VISIBLE
            if (!animate) {
                nav.alpha = 1f
                nav.translationY = 0f
                onNavVisibilitySettled()
                return
            }
            nav.alpha = 0f
            nav.translationY = 56f
            nav.animate().alpha(1f).translationY(0f).setDuration(180L)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    if (!isDestroyed) onNavVisibilitySettled()
                }
                .start()
            return
        }
        if (nav.visibility == View.GONE) {
            onNavVisibilitySettled()
            return
        }
        nav.animate().cancel()
        if (!animate) {
            nav.visibility = View.GONE
            nav.alpha = 1f
            nav.translationY = 0f
            onNavVisibilitySettled()
            return
        }
        nav.animate().alpha(0f).translationY(48f).setDuration(160L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                if (!isDestroyed) {
                    nav.visibility = View.GONE
                    nav.alpha = 1f
                    nav.translationY = 0f
                    onNavVisibilitySettled()
                }
            }
            .start()
    }

    /**
     * Applies only on game pages; "landscape" picks sensor landscape, "portrait" picks portrait,
     * and any other mode is ignored. The orientation is written only when it changes.
     */
    private fun onJsSetOrientation(mode: String) {
        val url = binding.webview.url ?: lastLoadedUrl
        if (!SgWebContentInsets.isGamePage(url)) return
        val requested = when (mode) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> return
        }
        if (requestedOrientation != requested) {
            requestedOrientation = requested
        }
    }

    internal fun releaseGameOrientation() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * "game" means the player is inside the world; any other value counts as the lobby. Only a
     * change of state animates the bar, so repeated signals do nothing.
     */
    private fun onJsGameSurface(surface: String) {
        val url = binding.webview.url ?: lastLoadedUrl
        if (!SgWebContentInsets.isGamePage(url)) return
        val inWorld = surface == "game"
        if (inWorld == gameInWorld) return
        gameInWorld = inWorld
        setBottomNavOverlayVisible(visible = !inWorld, animate = true)
    }

    /**
     * The shared state wins over the last bridge signal. With neither known, a non-blank
     * open_channel_id query hides the bar: for example "?open_channel_id=5" hides it and no query
     * shows it.
     */
    private fun shouldHideBottomNavForChat(uri: Uri, url: String): Boolean {
        if (!isChatWebSection(uri)) return false
        val surface = ChatSurfaceState.surface ?: lastChatBridgeSurface
        if (surface == "room") return true
        if (surface == "list") return false
        val openChannel = uri.getQueryParameter("open_channel_id")
        return openChannel != null && openChannel.isNotBlank()
    }

    /**
     * An empty or unparsable URL only restores the enabled, visible-on-demand login state. The
     * login page stops after dimming. Outside chat, fast polling and the shared surface are reset;
     * then the highlight and both inset helpers are updated.
     */
    internal fun syncBottomNavForUrl(url: String?) {
        val trimmed = url?.trim().orEmpty()
        val uri = if (trimmed.isNotEmpty()) runCatching { Uri.parse(trimmed) }.getOrNull() else null
        if (uri == null) {
            applyBottomNavLoginSurface(false)
            return
        }
        val onLogin = isLoginSurface(uri)
        applyBottomNavLoginSurface(onLogin)
        if (onLogin) return
        if (!isChatWebSection(uri)) {
            chatUnreadManager.setFastPolling(false)
            ChatSurfaceState.surface = null
            ChatSurfaceState.channelId = 0L
            // Outside chat the bar is hidden only while gameInWorld is set and the URL is a game
            // page.
            setBottomNavOverlayVisible(
                visible = !(gameInWorld && SgWebContentInsets.isGamePage(trimmed)),
                animate = false,
            )
        } else {
            setBottomNavOverlayVisible(visible = !shouldHideBottomNavForChat(uri, trimmed), animate = false)
        }
        // 0 matches no item, so all three tabs are shown as inactive.
        setBottomNavSelectedItemId(navMenuItemIdForPage(uri) ?: 0)
        ChatWebDockInset.sync(binding)
        SgWebContentInsets.syncPageInsets(binding)
    }

    /**
     * Exact path match after lowercasing, on the app's own hosts only.
     */
    private fun isLoginSurface(uri: Uri): Boolean {
        if (!isOurSite(uri)) return false
        val path = uri.path?.lowercase(Locale.ROOT) ?: return false
        return path == "/app/login"
    }

    /**
     * Order matters: "/cabinet/chat" is matched with contains before the general "/cabinet"
     * prefix, so "/cabinet/chat/x" selects chat, "/cabinet/payment/y" selects jets, and
     * "/cabinet/settings" selects the cabinet tab.
     */
    private fun navMenuItemIdForPage(uri: Uri): Int? {
        if (!isOurSite(uri)) return null
        val path = uri.path?.lowercase(Locale.ROOT) ?: return null
        return when {
            path.contains("/cabinet/chat") -> R.id.nav_chat
            path.startsWith("/cabinet/payment") -> R.id.nav_jets
            path.startsWith("/cabinet/ratings") -> R.id.nav_cabinet
            path.startsWith("/cabinet") -> R.id.nav_cabinet
            else -> null
        }
    }

    /**
     * The menu button opens a sheet rather than a page, so it is never shown as active.
     */
    private fun setBottomNavSelectedItemId(itemId: Int) {
        binding.navChat.isActivated = itemId == R.id.nav_chat
        binding.navCabinet.isActivated = itemId == R.id.nav_cabinet
        binding.navJets.isActivated = itemId == R.id.nav_jets
        binding.navMenu.isActivated = false
    }

    /**
     * Page actions go through loadInAppWebView, so they are also saved as the last tab; the chat
     * action also refreshes the badge.
     */
    private fun handlePageMenuAction(action: PageMenuBottomSheet.Action) {
        when (action) {
            PageMenuBottomSheet.Action.SETTINGS ->
                settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
            PageMenuBottomSheet.Action.CHECK_UPDATES -> checkForAppUpdatesFromMenu()
            PageMenuBottomSheet.Action.PANDORA_PLAY ->
                startActivity(Intent(this, PandoraGameActivity::class.java))
            PageMenuBottomSheet.Action.PANDORA_STATS,
            PageMenuBottomSheet.Action.PANDORA_LEADERBOARD,
            -> showPandoraStatsSheet()
            PageMenuBottomSheet.Action.RATINGS -> loadInAppWebView(URL_RATINGS)
            PageMenuBottomSheet.Action.OPEN_ENCYCLOPEDIA -> loadInAppWebView(URL_ENCYCLOPEDIA)
            PageMenuBottomSheet.Action.OPEN_CABINET -> loadInAppWebView(URL_CABINET_EXPLICIT)
            PageMenuBottomSheet.Action.OPEN_ACCOUNT_SETTINGS -> loadInAppWebView(URL_ACCOUNT_SETTINGS)
            PageMenuBottomSheet.Action.OPEN_PLAY -> loadInAppWebView(URL_PLAY)
            PageMenuBottomSheet.Action.OPEN_ACCOUNTS -> loadInAppWebView(URL_ACCOUNTS)
            PageMenuBottomSheet.Action.OPEN_FAQ -> loadInAppWebView(URL_FAQ)
            PageMenuBottomSheet.Action.OPEN_NEWS -> loadInAppWebView(URL_NEWS)
            PageMenuBottomSheet.Action.OPEN_GUIDES -> loadInAppWebView(URL_GUIDES)
            PageMenuBottomSheet.Action.OPEN_SUPPORT -> loadInAppWebView(URL_SUPPORT)
            PageMenuBottomSheet.Action.OPEN_JETS -> loadInAppWebView(URL_JETS)
            PageMenuBottomSheet.Action.OPEN_CHAT -> {
                loadInAppWebView(URL_CHAT)
                refreshChatUnreadBadge()
            }
            PageMenuBottomSheet.Action.RELOAD -> binding.webview.reload()
            PageMenuBottomSheet.Action.OPEN_BROWSER -> tryOpenExternal(Uri.parse(currentPageUrl()))
            PageMenuBottomSheet.Action.COPY_LINK -> copyPageUrlToClipboard()
            PageMenuBottomSheet.Action.PUSH_STATUS -> {
                showPushDiagnosticsDialog()
                registerFcmTokenIfReady()
            }
            PageMenuBottomSheet.Action.BATTERY ->
                BatteryOptimizationHelper.openOptimizationSettingsOrRequest(this)
            PageMenuBottomSheet.Action.LOGOUT ->
                StgDialogs.show(
                    this,
                    title = getString(R.string.logout_dialog_title),
                    message = getString(R.string.logout_dialog_message),
                    positiveText = R.string.logout_confirm,
                    negativeText = android.R.string.cancel,
                    onPositive = { performLogout() },
                )
        }
    }

    /**
     * Current page address, or lastLoadedUrl when the WebView has none yet.
     */
    private fun currentPageUrl(): String =
        binding.webview.url?.takeIf { it.isNotEmpty() } ?: lastLoadedUrl

    private fun copyPageUrlToClipboard() {
        val url = currentPageUrl()
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("url", url))
        Toast.makeText(this, R.string.toast_link_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * A click with no offered newer update does nothing.
     */
    private fun setupUpdateBanner() {
        binding.updateBanner.setOnClickListener {
            val offer = appUpdateManager.offeredNewerUpdate ?: return@setOnClickListener
            appUpdateManager.startUpdate(offer)
        }
    }

    /**
     * The banner shows only for a version code above the installed one; any other manifest, or
     * null, hides it.
     */
    private fun refreshUpdateOfferBanner(manifest: AppUpdateManifest?) {
        if (manifest != null && manifest.versionCode > BuildConfig.VERSION_CODE) {
            binding.updateBanner.isVisible = true
            binding.updateBannerText.text = getString(R.string.update_banner_text, manifest.versionName)
            return
        }
        binding.updateBanner.isGone = true
    }

    private fun checkForAppUpdatesFromMenu() {
        appUpdateManager.checkFromMenu()
    }

    /**
     * The view is removed and hidden before onCustomViewHidden runs, so if that call leads back
     * into onHideCustomView the visibility check returns early.
     */
    internal fun exitFullscreenVideo() {
        if (!binding.fullscreenCustomView.isVisible) return
        val callback = fullscreenCustomViewCallback
        fullscreenCustomViewCallback = null
        binding.fullscreenCustomView.removeAllViews()
        binding.fullscreenCustomView.isGone = true
        callback?.onCustomViewHidden()
    }

    /**
     * The push token is removed on the IO thread while the session cookie still exists; its
     * failure is ignored. Cookies are then cleared on the main thread, and the UI reset runs only
     * after removal completes.
     */
    private fun performLogout() {
        ioExecutor.execute {
            runCatching { unregisterPushTokenBeforeCookieClear() }
            mainHandler.post {
                CookieManager.getInstance().removeAllCookies {
                    CookieManager.getInstance().flush()
                    finishLogoutUi()
                }
            }
        }
    }

    /** Снимаем push-токен на сервере, пока cookie сессии ещё есть. */
    @Throws(IOException::class)
    private fun unregisterPushTokenBeforeCookieClear() {
        // Flushed first so the cookie read reflects what the WebView last stored; with no cookie
        // there is no session to unregister.
        runCatching { CookieManager.getInstance().flush() }
        val cookie = CookieManager.getInstance().getCookie(BASE_ORIGIN).orEmpty()
        if (cookie.isBlank()) return
        val request = Request.Builder()
            .url("$BASE_ORIGIN/api/chat/mobile/push-token")
            .delete()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .build()
        // The response is closed without reading its status; any IOException is caught by the
        // caller's runCatching.
        httpClient.newCall(request).execute().close()
    }

    /**
     * Clears web storage, cache, history, form data, notification history and badges. All pending
     * microphone and voice state is reset and denied, and the app then returns to the login page
     * with a zero badge.
     */
    private fun finishLogoutUi() {
        getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit().remove(KEY_LAST_TAB_URL).apply()
        hideWebError()
        runCatching { WebStorage.getInstance().deleteAllData() }
        binding.webview.clearCache(true)
        binding.webview.clearHistory()
        binding.webview.clearFormData()
        ChatPushDisplayCache.clear(this)
        ChatNotificationHistory.clearAll(this)
        UnreadCountPrefs.setLastKnown(this, 0)
        ChatLauncherBadge.update(this, 0)
        NotificationManagerCompat.from(this).cancelAll()
        askedCabinetNotificationPermission = false
        askedChatMicrophonePermission = false
        awaitingMicPrepareCallback = false
        awaitingNativeVoiceStart = false
        nativeVoiceCaptureRequested = false
        nativeVoiceRecorder.cancel()
        pendingWebPermissionRequest?.deny()
        pendingWebPermissionRequest = null
        lastLoadedUrl = LAUNCH_URL
        syncBottomNavForUrl(LAUNCH_URL)
        loadUrlInWebViewRespectingSession(binding.webview, LAUNCH_URL)
        applyChatUnreadBadge(UnreadBadgeState(0, 0, emptyList()))
    }

    /**
     * A site URL counts as bare root when its path is empty or "/", unless stg_no_app_home=1 is
     * present; for example "/?stg_no_app_home=1" returns false.
     */
    internal fun isBareSiteRoot(uri: Uri): Boolean {
        if (!isOurSite(uri)) return false
        if (uri.getQueryParameter("stg_no_app_home") == "1") return false
        val path = uri.path
        return path.isNullOrBlank() || path == "/"
    }

    /**
     * True only for the login path with stg_open_chat equal to "1" or "true"; any other value or a
     * missing parameter gives false.
     */
    internal fun isAppLoginWithStgOpenChatParam(uri: Uri): Boolean {
        if (!isOurSite(uri)) return false
        val path = uri.path?.lowercase(Locale.ROOT) ?: return false
        if (path != "/app/login") return false
        val value = uri.getQueryParameter(QUERY_STG_OPEN_CHAT) ?: return false
        return value == "1" || value == "true"
    }

    /**
     * Tries the cookie for the exact URL first and falls back to the site origin; blank results
     * count as missing, and exceptions return null.
     */
    private fun readOurSiteSessionCookieString(preferredUrl: String): String? {
        val preferred = runCatching { CookieManager.getInstance().getCookie(preferredUrl) }
            .getOrNull()
            ?.trim()
        if (!preferred.isNullOrEmpty()) return preferred
        return runCatching { CookieManager.getInstance().getCookie(BASE_ORIGIN) }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /** Для кабинета на нашем сайте явно передаём cookie сессии в заголовке загрузки. */
    internal fun loadUrlInWebViewRespectingSession(webView: WebView, url: String) {
        // A cabinet page is any page on the app's own hosts with "/cabinet" anywhere in the path,
        // case-insensitive. Only such pages get the explicit Cookie header, and only when a cookie
        // is found.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        val isCabinet = uri != null && isOurSite(uri) &&
            uri.path?.contains("/cabinet", ignoreCase = true) == true
        runCatching { CookieManager.getInstance().flush() }
        if (isCabinet) {
            val cookie = readOurSiteSessionCookieString(url)
            if (!cookie.isNullOrEmpty()) {
                webView.loadUrl(url, mapOf("Cookie" to cookie))
                return
            }
        }
        webView.loadUrl(url)
    }

    /**
     * Unlike onNewIntent, this saves the URL as the last tab, which onCreate reopens on the next
     * cold start.
     */
    internal fun loadInAppWebView(url: String) {
        chatListExitArmAfterCleanPageFinish = false
        chatListReadyForAppExitBack = false
        getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit().putString(KEY_LAST_TAB_URL, url).apply()
        lastLoadedUrl = url
        clearChatNotificationHistoryForUrl(url)
        syncBottomNavForUrl(url)
        SgWebContentInsets.syncPageInsets(binding)
        loadUrlInWebViewRespectingSession(binding.webview, url)
    }

    /**
     * Works only for URLs from which ChatNotificationHistory can read a channel id; it then drops
     * that channel's stored history and its shown notification.
     */
    private fun clearChatNotificationHistoryForUrl(url: String) {
        val channelId = ChatNotificationHistory.channelIdFromChatUrl(url) ?: return
        ChatNotificationHistory.clear(this, channelId)
        ChatNotificationHistory.dismissChannelNotification(this, channelId)
    }

    /**
     * Same checks as the first-launch prompt but with no stored flag, so it can ask on every call
     * until the permission is granted.
     */
    internal fun requestPostNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        mainHandler.post {
            if (isFinishing || isDestroyed) return@post
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    internal fun registerFcmTokenIfReady() {
        FcmPushTokenRegistrar.requestCurrentTokenAndRegisterAsync(this)
    }

    /**
     * Runs once per install because the flag is stored before showing, and is skipped if the app
     * is already exempt. The dialog appears after 1800 ms.
     */
    internal fun maybeShowBatteryOptimizationPrompt() {
        if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(this)) return
        val prefs = getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_BATTERY_OPT_PROMPTED, false)) return
        prefs.edit().putBoolean(KEY_BATTERY_OPT_PROMPTED, true).apply()
        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            StgDialogs.show(
                this,
                title = getString(R.string.battery_prompt_title),
                message = getString(R.string.battery_prompt_message),
                positiveText = R.string.battery_prompt_positive,
                negativeText = R.string.battery_prompt_negative,
                onPositive = { BatteryOptimizationHelper.openOptimizationSettingsOrRequest(this) },
            )
        }, 1800L)
    }

    /**
     * Substring match after lowercasing, so any path containing "/cabinet/chat" counts as the chat
     * section.
     */
    internal fun isChatWebSection(uri: Uri): Boolean {
        if (!isOurSite(uri)) return false
        val path = uri.path?.lowercase(Locale.ROOT) ?: return false
        return path.contains("/cabinet/chat")
    }

    /**
     * True only on the bare list path ("/cabinet/chat" with or without the trailing slash) when
     * the only query name is CHAT_NAV_BUSTER_QUERY.
     */
    internal fun isChatNavBusterQueryOnly(uri: Uri): Boolean {
        if (!isChatWebSection(uri)) return false
        val path = uri.path?.lowercase(Locale.ROOT) ?: return false
        if (path != "/cabinet/chat" && path != "/cabinet/chat/") return false
        val names = uri.queryParameterNames
        return names.size == 1 && names.contains(CHAT_NAV_BUSTER_QUERY)
    }

    /**
     * Any channel id in the URL, a deeper chat path, a fragment, or a query other than the buster
     * alone means the clean list was left, which disarms both exit flags.
     */
    internal fun clearChatListExitOfferIfUserLeftListSurface(parsed: Uri, url: String) {
        if (!isChatWebSection(parsed)) return
        val path = parsed.path?.lowercase(Locale.ROOT).orEmpty()
        val names = parsed.queryParameterNames
        val leftListSurface =
            ChatNotificationHistory.channelIdFromChatUrl(url) != null ||
                (path.startsWith("/cabinet/chat") && path != "/cabinet/chat" && path != "/cabinet/chat/") ||
                !parsed.fragment.isNullOrEmpty() ||
                (names.isNotEmpty() && (names.size != 1 || !names.contains(CHAT_NAV_BUSTER_QUERY)))
        if (leftListSurface) {
            chatListExitArmAfterCleanPageFinish = false
            chatListReadyForAppExitBack = false
        }
    }

    /**
     * Rebuilds the query without open_channel_id and keeps repeated values of the other names: for
     * example "?open_channel_id=5&tab=a&tab=b" becomes "?tab=a&tab=b". It returns false when there
     * is no such parameter or the URL is unchanged.
     */
    private fun tryNavigateChatListRemovingOpenChannel(uri: Uri): Boolean {
        if (!isChatWebSection(uri)) return false
        val openChannel = uri.getQueryParameter("open_channel_id")?.trim().orEmpty()
        if (openChannel.isEmpty()) return false
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name == "open_channel_id") continue
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
        val stripped = builder.build().toString()
        if (stripped == uri.toString()) return false
        lastBackPressedAt = 0L
        lastLoadedUrl = stripped
        loadUrlInWebViewRespectingSession(binding.webview, stripped)
        return true
    }

    /**
     * Clean list: bare list path, no query names at all and no fragment.
     */
    internal fun isChatListHomeUri(uri: Uri): Boolean {
        if (!isChatWebSection(uri)) return false
        val path = uri.path?.lowercase(Locale.ROOT) ?: return false
        if (path != "/cabinet/chat" && path != "/cabinet/chat/") return false
        if (uri.queryParameterNames.isNotEmpty()) return false
        return uri.fragment.isNullOrEmpty()
    }

    /**
     * Loads plain URL_CHAT for any other chat URL, but leaves the clean list and the buster-only
     * list to the caller's own branches.
     */
    private fun trySnapWebViewToChatListHome(uri: Uri): Boolean {
        if (!isChatWebSection(uri)) return false
        if (isChatListHomeUri(uri)) return false
        if (isChatNavBusterQueryOnly(uri)) return false
        lastBackPressedAt = 0L
        lastLoadedUrl = URL_CHAT
        loadUrlInWebViewRespectingSession(binding.webview, URL_CHAT)
        return true
    }

    /**
     * The chat section is excluded because runNativeChatBackChain handles it; for example
     * "/cabinet/payment" and "/app/x" return true, while "/cabinet/chat/5" returns false.
     */
    internal fun shouldTrySpaHistoryBack(uri: Uri): Boolean {
        if (!isOurSite(uri)) return false
        val path = uri.path?.lowercase(Locale.ROOT) ?: return false
        if (path == "/cabinet/chat" || path.startsWith("/cabinet/chat/")) return false
        return path.startsWith("/cabinet") || path.startsWith("/app/")
    }

    /**
     * evaluateJavascript can return the value JSON-encoded, so both 1 and "1" count as success.
     */
    internal fun isJsSpaBackSuccess(evalResult: String?): Boolean {
        val trimmed = evalResult?.trim() ?: return false
        return trimmed == "1" || trimmed == "\"1\""
    }

    /**
     * Delayed so the page has time to render; skipped once the activity is closing.
     */
    internal fun probeChatSurfaceFromWebView(delayMs: Long) {
        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            binding.webview.evaluateJavascript(CHAT_SURFACE_PROBE_JS, null)
        }, delayMs)
    }

    /**
     * Surface names are normalized to lowercase, and blank becomes "unknown". Only a list↔room
     * change animates. For example, going from list to room 12 slides the content, hides the bar,
     * clears channel 12's notifications and remembers 12; going back to the list clears 12 again
     * and forgets it. Any other value resyncs the bar from the URL.
     */
    private fun onJsChatBridgeSurface(surface: String, channelId: Long) {
        val normalized = surface.trim().lowercase(Locale.ROOT).ifBlank { "unknown" }
        val wasList = lastChatBridgeSurface == "list"
        val wasRoom = lastChatBridgeSurface == "room"
        val transition = (wasList && normalized == "room") || (wasRoom && normalized == "list")
        if (transition) {
            runChatSurfaceTransition(normalized)
        }
        lastChatBridgeSurface = normalized
        ChatSurfaceState.surface = normalized
        ChatSurfaceState.channelId = if (normalized == "room") channelId else 0L
        // Fast unread polling stays on while either chat surface is open.
        chatUnreadManager.setFastPolling(normalized == "room" || normalized == "list")
        when (normalized) {
            "room" -> setBottomNavOverlayVisible(visible = false, animate = transition)
            "list" -> setBottomNavOverlayVisible(visible = true, animate = transition)
            else -> syncBottomNavForUrl(binding.webview.url ?: lastLoadedUrl)
        }
        // Posted so the inset sync runs after the visibility change above has been laid out.
        binding.root.post { ChatWebDockInset.sync(binding) }
        when (normalized) {
            "room" -> {
                prepareChatInputForTyping()
                if (channelId > 0L) {
                    lastChatRoomChannelId = channelId
                    val roomUrl = Uri.parse(URL_CHAT).buildUpon()
                        .appendQueryParameter("open_channel_id", channelId.toString())
                        .build()
                        .toString()
                    clearChatNotificationHistoryForUrl(roomUrl)
                }
            }
            "list" -> {
                if (lastChatRoomChannelId > 0L) {
                    val roomUrl = Uri.parse(URL_CHAT).buildUpon()
                        .appendQueryParameter("open_channel_id", lastChatRoomChannelId.toString())
                        .build()
                        .toString()
                    clearChatNotificationHistoryForUrl(roomUrl)
                    lastChatRoomChannelId = 0L
                }
            }
            else -> Unit
        }
        refreshChatUnreadBadge()
    }

    /**
     * Calls the page helper only when it exists, so pages without the chat input ignore it.
     */
    internal fun prepareChatInputForTyping() {
        binding.webview.evaluateJavascript(
            "(function(){if(typeof __stgEnsureChatInputEditable==='function')__stgEnsureChatInputEditable();})();",
            null,
        )
    }

    /**
     * The room enters from 26 px to the right and the list from 22 px to the left, both from alpha
     * 0.94 to full over 200 ms; any other surface keeps the content still.
     */
    private fun runChatSurfaceTransition(surface: String) {
        val content = binding.webContent
        content.animate().cancel()
        when (surface) {
            "room" -> {
                content.translationX = 26f
                content.alpha = 0.94f
            }
            "list" -> {
                content.translationX = -22f
                content.alpha = 0.94f
            }
            else -> return
        }
        content.animate().translationX(0f).alpha(1f).setDuration(200L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /** Нативное «назад» в чате: комната → список → чистый список → выход. */
    internal fun runNativeChatBackChain(pageUri: Uri) {
        // First step: an open room is closed by dropping open_channel_id from the URL.
        if (tryNavigateChatListRemovingOpenChannel(pageUri)) {
            chatListExitArmAfterCleanPageFinish = false
            chatListReadyForAppExitBack = false
            return
        }
        // The buster-only list reloads as the clean list and asks the page-finish handler to arm
        // the exit once that load completes.
        if (isChatNavBusterQueryOnly(pageUri)) {
            lastBackPressedAt = 0L
            lastLoadedUrl = URL_CHAT
            chatListExitArmAfterCleanPageFinish = true
            loadUrlInWebViewRespectingSession(binding.webview, URL_CHAT)
            return
        }
        // Any other non-clean chat URL snaps straight to the clean list.
        if (trySnapWebViewToChatListHome(pageUri)) {
            chatListExitArmAfterCleanPageFinish = false
            chatListReadyForAppExitBack = false
            return
        }
        if (isChatListHomeUri(pageUri)) {
            // The clean list stays armed, so the second press within the double-tap window exits.
            if (chatListReadyForAppExitBack) {
                handleBackExitDoubleTap()
                return
            }
            // First press on the clean list: loads the list URL with CHAT_NAV_BUSTER_QUERY and the
            // current time added, so the URL differs from the current one. The next back then
            // takes the buster-only branch above.
            lastBackPressedAt = 0L
            chatListExitArmAfterCleanPageFinish = false
            loadUrlInWebViewRespectingSession(
                binding.webview,
                URL_CHAT + CHAT_NAV_BUSTER_QUERY + System.currentTimeMillis(),
            )
            return
        }
        // Fallback: not a chat URL at all, so the user is sent to the clean list with all exit
        // state cleared.
        chatListExitArmAfterCleanPageFinish = false
        chatListReadyForAppExitBack = false
        lastBackPressedAt = 0L
        lastLoadedUrl = URL_CHAT
        loadUrlInWebViewRespectingSession(binding.webview, URL_CHAT)
    }

    /**
     * Two presses within 2000 ms close the activity. For example, a press at 0 shows the toast,
     * one at 1.5 s finishes, and one at 2.5 s shows the toast again and restarts the window.
     */
    internal fun handleBackExitDoubleTap() {
        val now = System.currentTimeMillis()
        if (now - lastBackPressedAt > 2000L) {
            lastBackPressedAt = now
            Toast.makeText(this, R.string.exit_press_back_again, Toast.LENGTH_SHORT).show()
            return
        }
        finish()
    }

    /**
     * The host is lowercased before the AppConfig.ALLOWED_HOSTS lookup; a URI without a host is
     * never ours.
     */
    internal fun isOurSite(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return AppConfig.ALLOWED_HOSTS.contains(host)
    }

    /**
     * Redirects only the bare "/cabinet" or "/cabinet/" path to "/cabinet/chat", keeping the
     * query. A URL with app_nav=cabinet, as URL_CABINET_EXPLICIT has, returns null so the cabinet
     * tab stays on the cabinet.
     */
    internal fun cabinetHomeToChatUrl(uri: Uri): String? {
        if (!isOurSite(uri)) return null
        if (uri.getQueryParameter(QUERY_APP_NAV) == APP_NAV_CABINET) return null
        val path = uri.path ?: return null
        if (path != "/cabinet" && path != "/cabinet/") return null
        return uri.buildUpon().path("/cabinet/chat").build().toString()
    }

    /**
     * If no activity handles the parsed intent and it names a package, that package's store page
     * is opened instead. Parse and launch exceptions are swallowed, and true is always returned,
     * so the URL counts as handled either way.
     */
    internal fun handleIntentScheme(url: String): Boolean {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // Только активности, открываемые из браузера, без явного компонента.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val pkg = intent.`package`
                if (!pkg.isNullOrBlank()) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$pkg"),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Always returns true, even when no app can open the URI and the exception is swallowed.
     */
    internal fun tryOpenExternal(uri: Uri): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Shown 1200 ms after launch, and only when FirebaseSetupCheck reports a placeholder
     * configuration.
     */
    private fun maybeWarnFirebaseMisconfiguration() {
        if (!FirebaseSetupCheck.isMisconfiguredPlaceholder(this)) return
        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            StgDialogs.showInfo(
                this,
                R.string.firebase_misconfig_title,
                getString(R.string.firebase_misconfig_message),
            )
        }, 1200L)
    }

    /**
     * The dialog's action asks for notification permission if needed and re-registers the push
     * token; the menu action also registers once when it opens the dialog.
     */
    private fun showPushDiagnosticsDialog() {
        PushDiagnosticsHelper.show(this) {
            requestPostNotificationPermissionIfNeeded()
            registerFcmTokenIfReady()
        }
    }

    /**
     * Preference keys carry a version suffix; renaming one resets the stored value it guards.
     */
    companion object {
        const val EXTRA_OPEN_URL = "open_url"
        const val EXTRA_PROMPT_APP_UPDATE = "prompt_app_update"
        private const val PREFS_APP = "velrelin_app_prefs"
        private const val KEY_NOTIFY_PROMPT_DONE = "notification_permission_prompt_done_v1"
        private const val KEY_MIC_PROMPT_VERSION = "microphone_permission_prompt_version_v1"
        private const val KEY_BATTERY_OPT_PROMPTED = "battery_opt_prompted_v1"
        private const val KEY_LAST_TAB_URL = "last_tab_url_v1"
        /**
         * 10 × 60,000 ms = 600,000 ms, which is ten minutes between access refreshes.
         */
        private const val PLAY_ACCESS_RECHECK_MS = 10 * 60_000L
        /**
         * A getter, so every access returns AppHttpClient.api rather than a copy kept here.
         */
        private val httpClient: OkHttpClient get() = AppHttpClient.api
        private const val BASE_ORIGIN = "https://game-portal.example"
        /**
         * The login page: the start page when there is no deep link or saved tab, and the page
         * shown after logout.
         */
        const val LAUNCH_URL: String = "$BASE_ORIGIN/app/login"
        const val URL_CHAT: String = "$BASE_ORIGIN/cabinet/chat"
        private const val QUERY_STG_OPEN_CHAT = "stg_open_chat"
        /** Явная вкладка кабинета в нашем нативном shell - не перенаправляем /cabinet в чат. */
        private const val QUERY_APP_NAV = "app_nav"
        private const val APP_NAV_CABINET = "cabinet"
        /**
         * Used both to build the list URL loaded on back and to recognise it again in
         * isChatNavBusterQueryOnly, so the two must stay in step.
         */
        private const val CHAT_NAV_BUSTER_QUERY = ""
        /**
         * Carries app_nav=cabinet so cabinetHomeToChatUrl leaves the cabinet tab alone.
         */
        private val URL_CABINET_EXPLICIT: String =
            "$BASE_ORIGIN/cabinet".toUri().buildUpon()
                .appendQueryParameter(QUERY_APP_NAV, APP_NAV_CABINET)
                .build()
                .toString()
        /** JS: «назад» внутри SPA чата; 1 — обработано страницей. */
        internal const val CHAT_WEB_GO_BACK_JS =
            "(function(){try{if(typeof window.__STG_ANDROID_GO_BACK__==='function'){return __STG_ANDROID_GO_BACK__()?1:0;}return 0;}catch(e){return 0;}})()"
        /** JS: сообщить в мост текущую поверхность чата (список / комната) и id канала. */
        private const val CHAT_SURFACE_PROBE_JS =
        """(function(){try{if(typeof window.__STG_NOTIFY_ANDROID_CHAT_SURFACE__!=='function')return 0;var app=document.getElementById('chatApp');if(!app)return 0;var room=app.classList.contains('is-room');var id=0;try{if(room&&typeof currentChannel!=='undefined'&&currentChannel&&currentChannel.id){id=Number(currentChannel.id)||0;}}catch(e){}__STG_NOTIFY_ANDROID_CHAT_SURFACE__(room?'room':'list',id);return 1;}catch(e){return 0;}})()"""
        /** Следим за #gcLink (data-state on/off) → onGameSurface, чтобы скрывать/показывать нижнюю навигацию в игре. */
        internal const val GAME_SURFACE_WATCH_JS =
        """(function(){try{if(!window.StgAndroid||typeof StgAndroid.onGameSurface!=='function')return 0;var el=document.getElementById('gcLink');if(!el)return 0;var send=function(){try{StgAndroid.onGameSurface(el.getAttribute('data-state')==='on'?'game':'lobby');}catch(e){}};if(!window.__stgGameSurfaceWatch){window.__stgGameSurfaceWatch=new MutationObserver(send);window.__stgGameSurfaceWatch.observe(el,{attributes:true,attributeFilter:['data-state']});}send();return 1;}catch(e){return 0;}})()"""
        /**
         * Passed through the Uri builder without changes, so the value is the base path as
         * written.
         */
        private val URL_JETS: String =
            "$BASE_ORIGIN/cabinet/payment".toUri().buildUpon()
                .build()
                .toString()
        private val URL_RATINGS: String =
            "$BASE_ORIGIN/cabinet/ratings".toUri().buildUpon()
                .build()
                .toString()
        private val URL_ACCOUNT_SETTINGS: String =
            "$BASE_ORIGIN/cabinet/settings".toUri().buildUpon()
                .build()
                .toString()
        private const val URL_PLAY: String = "$BASE_ORIGIN/play"
        private const val URL_NEWS: String = "$BASE_ORIGIN/universe/news"
        private const val URL_GUIDES: String = "$BASE_ORIGIN/guides"
        private const val URL_SUPPORT: String = "$BASE_ORIGIN/support"
        private const val URL_FAQ: String = "$BASE_ORIGIN/faq"
        private const val URL_ACCOUNTS: String = "$BASE_ORIGIN/cabinet/launcher-cloud"
        /**
         * The query is appended after Uri.encode in showPageMenuSheet; for example "a b" becomes
         * "a%20b".
         */
        private const val URL_SEARCH = "$BASE_ORIGIN/search?q="
        private const val URL_ENCYCLOPEDIA: String = "$BASE_ORIGIN/encyclopedia"
    }
}
