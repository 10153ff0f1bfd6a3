/*
 * Exercises MainActivity under Robolectric through its WebView. The tests cover page load and the
 * loading overlay, messages the page posts through the JavaScript bridge, and push and app-link
 * launches. They also cover downloads, the notification permission, the error overlay, popup
 * windows and the PIN timeout on return. Messages go straight into the registered bridge object,
 * the main looper is drained, and the page's replies are read back as the last evaluated script.
 * WebView callbacks are called by hand on the clients the activity installed.
 */
package com.allara.app

import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start, resume and visible, so the activity is fully shown when
     * returned; the default intent is a plain launch.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * R.id.webView is a FrameLayout container; child 0 is the main WebView and popups are added
     * after it.
     */
    private fun webViewOf(activity: MainActivity): WebView =
        activity.findViewById<FrameLayout>(R.id.webView).getChildAt(0) as WebView

    /** Plays the page: the message goes through the interface registered under the bridge name. */
    private fun postFromPage(activity: MainActivity, json: String) {
        val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface(MainActivity.BRIDGE_NAME)
        (bridge as PostMessageHandler).postMessage(json)
        // Idling the main looper runs whatever the message queued there before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Replies to the page are evaluated JavaScript, so the last script is what the page would have
     * received.
     */
    private fun lastScript(activity: MainActivity): String =
        shadowOf(webViewOf(activity)).lastEvaluatedJavascript

    /**
     * A bare main-frame GET request; isForMainFrame true makes an error on it count as a page
     * failure.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsConfiguredUrlInjectsScriptAndHidesLoadingWhenFinished() {
        val activity = start().get()
        val webView = webViewOf(activity)
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("https://${SmsAppLinkResolver.HOST}", url)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingOverlay).visibility)

        // The script carrying the device id is injected when the page starts.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        assertTrue(lastScript(activity).contains(DeviceManager.getDeviceId(app)))
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // The overlay shown during load is hidden only once the page finishes.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingOverlay).visibility)
    }

    @Test
    fun authorizedWithoutPinOpensPinSetup() {
        val activity = start().get()
        postFromPage(activity, """{"action":"authorized"}""")

        // Started for result, so MainActivity learns when PIN setup ends.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PinActivity::class.java.name, started.component!!.className)
        assertEquals(PinActivity.MODE_INSTALLATION, started.getStringExtra(PinActivity.EXTRA_MODE))
    }

    @Test
    fun logoutFromPageClearsPinRotatesDeviceIdAndShowsWelcomeAlone() {
        PinManager.savePin(app, "1234")
        val deviceIdBefore = DeviceManager.getDeviceId(app)
        val activity = start().get()
        postFromPage(activity, """{"action":"logout"}""")

        assertFalse(PinManager.hasPin(app))
        assertNotEquals(deviceIdBefore, DeviceManager.getDeviceId(app))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, started.component!!.className)
        val taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking checks the two task flags while allowing any others.
        assertEquals(taskFlags, started.flags and taskFlags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushLaunchLoadsPushPathAndHandsContextToPageOnceUntilTracked() {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("path", "/orders/5")
            .putExtra("device_notification_id", "777")
        val activity = start(intent).get()
        val loaded = Uri.parse(shadowOf(webViewOf(activity)).lastLoadedUrl)
        // The push path is loaded through /mobile/login with the route, minus its leading slash,
        // in the url query: "/orders/5" becomes url=orders/5.
        assertEquals("/mobile/login", loaded.path)
        assertEquals("orders/5", loaded.getQueryParameter("url"))

        postFromPage(activity, """{"action":"getPushOpenContext"}""")
        assertTrue(lastScript(activity).contains("\"device_notification_id\":\"777\""))
        // The context is handed out once: a second request gets null for the id.
        postFromPage(activity, """{"action":"getPushOpenContext"}""")
        assertTrue(lastScript(activity).contains("\"device_notification_id\":null"))

        postFromPage(activity, """{"action":"pushOpenTracked","device_notification_id":"777"}""")
        // Tracking the open removes the stored id from the push_open_context preferences.
        assertNull(app.getSharedPreferences("push_open_context", 0).getString("device_notification_id", null))
    }

    @Test
    fun appLinksOpenTheirRouteAtStartAndInTheRunningScreen() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://${SmsAppLinkResolver.HOST}/public/tasks/42?step=2"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager checks that the manifest routes the verified host
        // to MainActivity.
        val target = app.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)!!
        assertEquals(MainActivity::class.java.name, target.activityInfo.name)

        val controller = start(link.setClassName(app, target.activityInfo.name))
        val webView = webViewOf(controller.get())
        // At cold start the link is loaded unchanged, query included.
        assertEquals("https://${SmsAppLinkResolver.HOST}/public/tasks/42?step=2", shadowOf(webView).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://${SmsAppLinkResolver.HOST}/scenario_tasks/7")))
        // A link reaching the running screen through newIntent is opened through the url query
        // route instead.
        assertEquals("scenario_tasks/7", Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("url"))
    }

    @Test
    fun downloadFromPageEnqueuesRequestWithFileName() {
        val activity = start().get()
        // The query asks for a PDF content type and an attachment filename of "report" with no
        // extension.
        val url = "https://files.example/f?response-content-type=application%2Fpdf" +
            "&response-content-disposition=attachment%3B%20filename%3D%22report%22"
        postFromPage(activity, """{"action":"downloadUrl","url":"$url"}""")

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The title takes its extension from the requested content type: "report" with
        // application/pdf gives report.pdf.
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
    }

    @Test
    fun getFcmAsksForNotificationPermissionThenPostsTokenToPage() {
        val activity = start().get()
        postFromPage(activity, """{"action":"getFCM"}""")
        val asked = shadowOf(activity).lastRequestedPermission
        // Asking for the token first requests POST_NOTIFICATIONS; the token reaches the page only
        // after the permission result.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastScript(activity).contains("fcmToken"))
        // The token is expected as 32 lowercase hex characters.
        assertTrue(Regex("\"token\":\"[0-9a-f]{32}\"").containsMatchIn(lastScript(activity)))
    }

    @Test
    fun mainFrameErrorShowsOverlayWithDiagnosticCodeAndRetryReloads() {
        val activity = start().get()
        val webView = webViewOf(activity)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A host lookup failure on the main frame selects the host-lookup message.
        shadowOf(webView).webViewClient.onReceivedError(webView, mainFrameRequest("https://x.example/"), error)

        val code = DeviceManager.getDiagnosticCode(app)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webErrorOverlay).visibility)
        assertEquals(activity.getString(R.string.web_error_host_lookup), activity.findViewById<TextView>(R.id.webErrorMessage).text)
        val codeView = activity.findViewById<TextView>(R.id.webErrorDiagnosticCode)
        assertEquals(activity.getString(R.string.diagnostic_code_value, code), codeView.text)
        codeView.performClick()
        // Clicking the code copies the bare code, not the formatted label text.
        assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        activity.findViewById<View>(R.id.webErrorRetryButton).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webErrorOverlay).visibility)
        // Retry hides the overlay and reloads exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun createWindowOpensPopupAndCloseWindowRemovesIt() {
        val activity = start().get()
        val webView = webViewOf(activity)
        val container = activity.findViewById<FrameLayout>(R.id.webView)
        // The WebViewTransport in message.obj is where onCreateWindow must put the new WebView for
        // the page to receive it.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, webView.WebViewTransport())

        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        val popup = (message.obj as WebView.WebViewTransport).webView
        // The popup is stacked above the main WebView in the same container.
        assertEquals(popup, container.getChildAt(1))

        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertEquals(1, container.childCount)
        // Closing removes the popup from the container and destroys it.
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun returningAfterTimeoutOpensPinUnlock() {
        PinManager.savePin(app, "1234")
        val controller = start()
        controller.pause().stop()
        // The backdated exit time is written after stop so that it is the value read on restart.
        app.getSharedPreferences("pin_prefs", 0).edit()
            .putLong("last_exit_time_ms", System.currentTimeMillis() - 11 * 60_000L)
            .commit()
        controller.restart()

        // Restart opens PinActivity in enter mode for result.
        val started = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(PinActivity::class.java.name, started.component!!.className)
        assertEquals(PinActivity.MODE_ENTER, started.getStringExtra(PinActivity.EXTRA_MODE))
    }
}
