/*
 * Hosts the web front end in a WebView and ties the page to native PIN locking, logout, push-open
 * context and error recovery. The start URL comes from an app-link or push Intent, or else from
 * the configured base URL. PostMessageHandler is exposed to the page under BRIDGE_NAME and turns
 * page messages into the callbacks wired in createWebView. Loading is tracked by loadStartedAtMs,
 * webReady and a 30-second blank-screen timer; a ready signal or a finished page cancels the
 * timer, and an error overlay replaces the loading overlay. pinScreenShown and the saved exit time
 * connect onStart, onStop and onActivityResult, so returning after a timeout asks for the PIN
 * once.
 */
package com.allara.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.allara.app.databinding.ActivityMainBinding
import org.json.JSONObject

/**
 * The web screen: a WebView on the configured web front end, joined to the native PIN, logout,
 * push-open, app-link and download handling through PostMessageHandler.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /** The page posts to window.ReactNativeWebView, the name its earlier shell used. */
        const val BRIDGE_NAME = "ReactNativeWebView"
        /**
         * Request codes let the result callbacks tell apart PIN setup, PIN entry and the
         * notification permission; onActivityResult treats setup and entry results differently.
         */
        private const val REQUEST_CODE_PIN_SETUP = 1001
        private const val REQUEST_CODE_PIN_ENTER = 1002
        private const val REQUEST_CODE_PUSH_PERMISSION = 1003
        /**
         * This is how long the loading overlay may stay before the error overlay replaces it;
         * showLoading multiplies by 1000 for the handler, so 30 becomes 30,000 ms.
         */
        private const val BLANK_SCREEN_TIMEOUT_SECONDS = 30L
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var webView: WebView
    private lateinit var postMessageHandler: PostMessageHandler
    /**
     * This is the single window the page opened through window.open, if any; it sits in the same
     * container above the main WebView, and Back closes it first.
     */
    private var popupWebView: WebView? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the timer that showLoading posted.
     */
    private val blankScreenTimeout = Runnable { onBlankScreenTimeout() }
    /**
     * Holds the elapsedRealtime of the last startLoading and is the base for loadDuration.
     */
    private var loadStartedAtMs = 0L
    /**
     * markReady sets this and startLoading clears it; a bootstrap-start message re-shows the
     * overlay only while it is false.
     */
    private var webReady = false
    // True while a PIN screen started from here is open, so it is started once and leaving for it
    // does not count as leaving the app.
    private var pinScreenShown = false
    /**
     * Makes a second logout request, from the page or from a PIN result, do nothing while the
     * first is already leaving the screen.
     */
    private var logoutInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeSentryDiagnostics.activityCreated("MainActivity")
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // IME insets keep the keyboard from covering the page's inputs.
        setupWhiteStatusBar(includeImeInsets = true)
        // Hands the launch Intent to PushOpenContextStore, whose takeForWeb later supplies
        // sendPushOpenContext.
        PushOpenContextStore.captureLaunchIntent(this, intent)

        binding.webErrorRetryButton.setOnClickListener { retry() }
        binding.webErrorDiagnosticCode.setOnClickListener { copyDiagnosticCode() }

        // An app-link or push URL in the launch Intent takes precedence over the configured
        // front-end address.
        val startUrl = resolveIntentUrl(intent) ?: baseUrl()
        createWebView(startUrl)
        loadUrl(startUrl)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // setIntent keeps getIntent current, and sendPushOpenContext reads the launch source
            // from it.
            setIntent(intent)
        }
        PushOpenContextStore.captureLaunchIntent(this, intent)
        // An Intent with no resolvable URL leaves the current page as it is.
        resolveIntentUrl(intent)?.let { loadUrl(it) }
    }

    override fun onStart() {
        super.onStart()
        // Skipped while a PIN screen from here is already open, so coming back from it does not
        // stack a second one.
        if (!pinScreenShown && PinManager.shouldRequirePinDueToTimeout(this)) {
            openPinScreen(PinActivity.MODE_ENTER, REQUEST_CODE_PIN_ENTER)
        }
    }

    override fun onStop() {
        super.onStop()
        // The exit time is stored only when a PIN exists and the stop is a real exit, not a
        // rotation and not the jump to the PIN screen, so the timeout checked in onStart counts
        // from actually leaving.
        if (!pinScreenShown && !isChangingConfigurations && PinManager.hasPin(this)) {
            PinManager.saveLastExitTime(this)
        }
    }

    override fun onDestroy() {
        // The timer, popup, bridge and WebView are released before super; the isInitialized checks
        // cover a destroy that comes before createWebView ran.
        mainHandler.removeCallbacks(blankScreenTimeout)
        popupWebView?.destroy()
        if (::postMessageHandler.isInitialized) postMessageHandler.release()
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        val popup = popupWebView
        when {
            // Back closes an open popup first, then walks the main WebView's history, and only
            // after that leaves the screen.
            popup != null -> destroyPopupWebView(popup)
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_PIN_SETUP && requestCode != REQUEST_CODE_PIN_ENTER) return

        // Branches are tried in order: success, an explicit logout extra, an entry screen that
        // returned with the PIN gone, a cancelled entry screen, and finally a cancelled setup
        // screen, which only clears the flag so the next need can open it again.
        when {
            resultCode == RESULT_OK -> pinScreenShown = false
            data?.getBooleanExtra("logout", false) == true ->
                logout(LogoutDebug.newTraceId("pin_result_logout"), "pin_screen")
            // The attempt limit cleared the PIN.
            requestCode == REQUEST_CODE_PIN_ENTER && !PinManager.hasPin(this) ->
                logout(LogoutDebug.newTraceId("pin_attempt_limit"), "pin_attempt_limit")
            // Back on unlock closes the app; pinScreenShown stays set so that leaving does not
            // store a new exit time, and the app stays locked.
            requestCode == REQUEST_CODE_PIN_ENTER -> finish()
            else -> pinScreenShown = false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this request's own code with a first grant triggers the resend; a denial posts
        // nothing to the page.
        if (
            requestCode == REQUEST_CODE_PUSH_PERMISSION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            // The page gets its token as if it had asked again.
            postMessageHandler.postMessage(JSONObject().put("action", PostMessageType.GET_FCM.value).toString())
        }
    }

    /**
     * Below Android 13 (TIRAMISU), or when the permission is already granted, nothing is
     * requested.
     */
    fun requestPushPermissionIfNeeded() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_PUSH_PERMISSION
            )
        }
    }

    /**
     * Detaches the popup from the shared container and destroys it. popupWebView is cleared only
     * if it still refers to this popup, so closing an older popup leaves a newer one tracked.
     */
    fun destroyPopupWebView(popup: WebView) {
        binding.webView.removeView(popup)
        popup.destroy()
        if (popupWebView === popup) {
            popupWebView = null
        }
    }

    private fun baseUrl(): String = ConfigManager.loadConfig(this).webViewUrl

    private fun resolveIntentUrl(intent: Intent?): String? {
        val base = baseUrl()
        // SMS app links are tried before push navigation; the result is null when neither resolver
        // finds a URL.
        return SmsAppLinkResolver.resolveUrl(base, intent)
            ?: PushNavigationResolver.resolveUrl(base, intent)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(url: String?) {
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Multiple-window support combined with automatic window opening sends window.open calls
        // to MainChromeClient.onCreateWindow.
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.webViewClient = MainWebViewClient()
        webView.webChromeClient = MainChromeClient()
        // Index 0 keeps a recreated WebView below a popup that is already in the container.
        binding.webView.addView(webView, 0, matchParent())

        // A new handler is built for each WebView, so after a render-process loss the bridge
        // points at the replacement view.
        postMessageHandler = PostMessageHandler(
            context = this,
            webView = webView,
            onLogout = { traceId, source -> logout(traceId, source) },
            // Both come with a PIN already set: nothing more is due.
            onAuthorized = {},
            onUserName = {},
            onWebBootstrapStarted = {
                NativeSentryDiagnostics.webViewBootstrapStarted(webView.url)
                if (!webReady) showLoading()
            },
            onWebReady = {
                NativeSentryDiagnostics.webViewReady(webView.url, loadDuration(), "web_ready")
                markReady()
            },
            onWebBootstrapFailed = {
                NativeSentryDiagnostics.webViewBootstrapFailed(webView.url)
                showWebError(getString(R.string.web_error_load_failed))
            },
            onPinRequired = { openPinScreen(PinActivity.MODE_INSTALLATION, REQUEST_CODE_PIN_SETUP) },
            onPushOpenContextRequested = { sendPushOpenContext() },
            onPushOpenTracked = { id -> PushOpenContextStore.confirmTracked(this, id) }
        )
        // The bridge is registered here, and callers run loadUrl right after, so the page finds it
        // on that first load.
        webView.addJavascriptInterface(postMessageHandler, BRIDGE_NAME)
        NativeSentryDiagnostics.webViewCreated(url)
    }

    private fun matchParent() = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    private fun loadUrl(url: String) {
        // startLoading runs before the load so that the timer and the measured duration cover the
        // whole navigation.
        startLoading()
        NativeSentryDiagnostics.webViewLoadStarted(url)
        webView.loadUrl(url)
    }

    private fun startLoading() {
        loadStartedAtMs = SystemClock.elapsedRealtime()
        webReady = false
        showLoading()
    }

    /**
     * Returns milliseconds since startLoading; elapsedRealtime does not jump when the wall clock
     * is changed.
     */
    private fun loadDuration(): Long = SystemClock.elapsedRealtime() - loadStartedAtMs

    private fun showLoading() {
        binding.loadingOverlay.visibility = View.VISIBLE
        // Removing first keeps exactly one pending timer, so a repeated call moves the deadline to
        // 30 s from now instead of adding a second timer.
        mainHandler.removeCallbacks(blankScreenTimeout)
        mainHandler.postDelayed(blankScreenTimeout, BLANK_SCREEN_TIMEOUT_SECONDS * 1000)
    }

    /**
     * Loading ends either when a page finishes or when the page posts its ready message; whichever
     * comes second changes nothing further.
     */
    private fun markReady() {
        webReady = true
        mainHandler.removeCallbacks(blankScreenTimeout)
        binding.loadingOverlay.visibility = View.GONE
    }

    /**
     * Reports whether the page had said ready, then shows the generic load error.
     */
    private fun onBlankScreenTimeout() {
        NativeSentryDiagnostics.webViewBlankScreenTimeout(
            webView.url,
            BLANK_SCREEN_TIMEOUT_SECONDS,
            mapOf("web_ready" to webReady)
        )
        showWebError(getString(R.string.web_error_load_failed))
    }

    private fun showWebError(message: String) {
        // Cancels the timer so that a pending timeout cannot later overwrite this more specific
        // message.
        mainHandler.removeCallbacks(blankScreenTimeout)
        binding.loadingOverlay.visibility = View.GONE
        binding.webErrorTitle.setText(R.string.web_error_title)
        binding.webErrorMessage.text = message
        binding.webErrorDescription.setText(R.string.web_error_description)
        binding.webErrorDiagnosticCode.text =
            getString(R.string.diagnostic_code_value, DeviceManager.getDiagnosticCode(this))
        binding.webErrorOverlay.visibility = View.VISIBLE
    }

    /**
     * Connect, I/O and timeout codes read as no connection; DNS and TLS failures get their own
     * texts; any other code gets the generic load error.
     */
    private fun navigationErrorMessage(errorCode: Int): String {
        val messageRes = when (errorCode) {
            WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_IO,
            WebViewClient.ERROR_TIMEOUT -> R.string.web_error_no_connection
            WebViewClient.ERROR_HOST_LOOKUP -> R.string.web_error_host_lookup
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> R.string.web_error_secure_connection
            else -> R.string.web_error_load_failed
        }
        return getString(messageRes)
    }

    /**
     * Hides the error overlay and reloads the current page under a fresh timer, instead of going
     * back to the start URL.
     */
    private fun retry() {
        binding.webErrorOverlay.visibility = View.GONE
        NativeSentryDiagnostics.webViewRecoveryAction("reload", "retry_button", webView.url)
        startLoading()
        webView.reload()
    }

    private fun copyDiagnosticCode() {
        val code = DeviceManager.getDiagnosticCode(this)
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.diagnostic_code_label), code))
        Toast.makeText(this, R.string.diagnostic_code_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * A second request does nothing until onActivityResult clears pinScreenShown.
     */
    private fun openPinScreen(mode: String, requestCode: Int) {
        if (pinScreenShown) return
        pinScreenShown = true
        NativeSentryDiagnostics.pinLifecycle("pin_screen_opened", mode, webReady)
        val pinIntent = Intent(this, PinActivity::class.java).putExtra(PinActivity.EXTRA_MODE, mode)
        startActivityForResult(pinIntent, requestCode)
    }

    private fun sendPushOpenContext() {
        // takeForWeb may return null; the page then receives explicit JSON nulls for both fields
        // rather than missing keys.
        val pending = PushOpenContextStore.takeForWeb(this)
        val payload = JSONObject()
            .put("device_notification_id", pending?.deviceNotificationId ?: JSONObject.NULL)
            .put("opened_at", pending?.openedAt ?: JSONObject.NULL)
            .put("launch_source", LaunchSourceLogger.resolveSource(intent))
        postMessageHandler.sendToWebView("pushOpenContext", payload)
    }

    private fun logout(traceId: String, source: String) {
        if (logoutInProgress) return
        logoutInProgress = true
        // Config is read again here, so the session delete goes to the API base when one is set
        // and to the web front end otherwise.
        val config = ConfigManager.loadConfig(this)
        val baseUrl = config.apiBaseUrl ?: config.webViewUrl
        LogoutDebug.log(traceId, "MainActivity.logout", "start source=$source ${LogoutDebug.cookieSummary(baseUrl)}")

        // deleteSession reads the device id and cookies before they are rotated and cleared below.
        DeviceSessionApi.deleteSession(this, baseUrl)
        // The device id is rotated after deleteSession has already read the old one, and
        // configureScope runs right after the rotation.
        val newDeviceId = DeviceManager.generateNewDeviceId(this)
        NativeSentryDiagnostics.configureScope(this)
        PinManager.clearPin(this)
        // With a null callback nothing waits for the removal; flush then writes the cookie store
        // to disk.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        LogoutDebug.log(
            traceId,
            "MainActivity.logout",
            "done deviceIdAfter=${LogoutDebug.idSummary(newDeviceId)} ${LogoutDebug.cookieSummary(baseUrl)} -> WelcomeActivity"
        )

        val welcomeIntent = Intent(this, WelcomeActivity::class.java).apply {
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back from the
            // welcome screen cannot return to the signed-out page.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(welcomeIntent)
        finish()
    }

    private inner class MainWebViewClient : WebViewClient() {
        /**
         * This is reset at each page start, and the page-finished report measures its duration
         * from it.
         */
        private var pageStartedAtMs = 0L

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageStartedAtMs = SystemClock.elapsedRealtime()
            NativeSentryDiagnostics.webViewPageStarted(url)
            // The device script is injected at every page start, so each navigation or reload
            // receives it again.
            view.evaluateJavascript(DeviceManager.createInjectedJavaScript(this@MainActivity), null)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            NativeSentryDiagnostics.webViewPageFinished(url, SystemClock.elapsedRealtime() - pageStartedAtMs)
            // A finished main page ends loading even if the page never posts its ready message.
            markReady()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Subresource failures are ignored; only a failing main document brings up the error
            // overlay.
            if (!request.isForMainFrame) return
            NativeSentryDiagnostics.webViewNavigationFailure(
                error.errorCode,
                error.description?.toString(),
                request.url?.toString()
            )
            showWebError(navigationErrorMessage(error.errorCode))
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            if (!request.isForMainFrame) return
            NativeSentryDiagnostics.webViewHttpError(errorResponse.statusCode, request.url?.toString())
            // The HTTP status is placed into the message text; for example, 503 appears inside the
            // web_error_http_status string.
            showWebError(getString(R.string.web_error_http_status, errorResponse.statusCode))
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling refuses the certificate, so the page is not loaded over a connection that
            // failed validation.
            handler.cancel()
            NativeSentryDiagnostics.webViewSslError(error.primaryError, error.url)
            showWebError(getString(R.string.web_error_secure_connection))
        }

        /**
         * The dead WebView cannot be reused. It is removed and destroyed, and a new one with a new
         * bridge loads the last URL or the base URL. Returning true tells WebView the loss was
         * handled, so the app process is not killed.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            val url = view.url
            val didCrash = detail.didCrash()
            NativeSentryDiagnostics.webViewRenderProcessGone(didCrash, url)
            binding.webView.removeView(view)
            view.destroy()
            val reloadUrl = url ?: baseUrl()
            createWebView(reloadUrl)
            NativeSentryDiagnostics.webViewRecoveryAction(
                "recreate_webview",
                "render_process_gone",
                reloadUrl,
                didCrash = didCrash
            )
            loadUrl(reloadUrl)
            return true
        }
    }

    private inner class MainChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Only error-level console lines are reported, but every message still reaches the
            // default handler.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                NativeSentryDiagnostics.webViewConsoleError(
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber()
                )
            }
            return super.onConsoleMessage(consoleMessage)
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // Only one popup exists at a time, so a new window request replaces the old one.
            popupWebView?.let { destroyPopupWebView(it) }
            val popup = WebView(this@MainActivity)
            popup.settings.javaScriptEnabled = true
            popup.settings.domStorageEnabled = true
            // The popup gets a plain client and no bridge, so it receives neither the injected
            // device script nor PostMessageHandler.
            popup.webViewClient = WebViewClient()
            popup.webChromeClient = PopupChromeClient(this@MainActivity, popup)
            binding.webView.addView(popup, matchParent())
            popupWebView = popup
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            // Setting the transport's WebView and sending the message completes the page's
            // window.open; returning true signals that a window was created.
            resultMsg.sendToTarget()
            return true
        }
    }
}
