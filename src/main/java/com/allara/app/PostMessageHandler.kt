/*
 * Bridges a WebView page to native Android code. The page calls postMessage through a JavaScript
 * interface, and each message is handled on the main thread. There its log prefix is stripped and
 * it is mapped to an action, repeated auth messages are dropped, and a handler runs that mostly
 * forwards to the constructor callbacks. PinManager state decides whether authorized and user_name
 * messages lead to onAuthorized/onUserName or to a single onPinRequired, guarded by
 * hasShownPinSetup, which logout resets. Token requests are answered through sendToWebView, which
 * injects a script that window.postMessages an {action, payload} object. Downloads are enqueued in
 * DownloadManager; a completion receiver and a 500 ms poll share one AtomicBoolean so at most one
 * result toast appears, and release unregisters receivers still waiting.
 */
package com.allara.app

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Every handler is reached through mainHandler, so these callbacks are invoked from the main
 * looper; only onLogout, onAuthorized and onUserName must be supplied, and the rest default to
 * no-ops.
 */
class PostMessageHandler(
    private val context: Context,
    private val webView: WebView,
    private val onLogout: (traceId: String, source: String) -> Unit,
    private val onAuthorized: () -> Unit,
    private val onUserName: (String) -> Unit,
    private val onWebBootstrapStarted: () -> Unit = {},
    private val onWebReady: () -> Unit = {},
    private val onWebBootstrapFailed: () -> Unit = {},
    private val onPinRequired: () -> Unit = {},
    private val onPushOpenContextRequested: () -> Unit = {},
    private val onPushOpenTracked: (deviceNotificationId: String?) -> Unit = {}
) {
    // JavascriptInterface methods are called by WebView on a background thread, so postMessage
    // hops here before touching any of the mutable fields below.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Becomes true once onPinRequired has fired, so later authorized/user_name messages without a
    // PIN don't open PIN setup again; handleLogout clears it.
    private var hasShownPinSetup = false
    // The URL of the last enqueued download and when it was accepted; the same URL again within
    // downloadDebounceMs (2000 ms) is dropped.
    private var lastDownloadKey: String? = null
    private var lastDownloadAtMs = 0L
    private val downloadDebounceMs = 2000L
    // Key is "action|message text", so only byte-identical repeats of the same lifecycle message
    // inside 750 ms are skipped.
    private var lastLifecycleMessageKey: String? = null
    private var lastLifecycleMessageAtMs = 0L
    private val lifecycleMessageDebounceMs = 750L
    // Receivers registered for downloads whose completion broadcast has not arrived yet; each
    // removes itself on completion, and release clears whatever is left.
    private val downloadReceivers = mutableSetOf<BroadcastReceiver>()
    
    // Returns at once and queues the work, so the page gets no result value and messages are
    // processed in the order they arrive.
    @JavascriptInterface
    fun postMessage(message: String) {
        mainHandler.post { handlePostMessage(message) }
    }
    
    private fun handlePostMessage(message: String) {
        try {
            // Messages may carry a log prefix before the JSON body
            val cleanMessage = when {
                // Example: "Sending to Android: {\"action\":\"logout\"}" is cut to start at the
                // first "{"; if the text has no brace, it is kept whole.
                message.contains("Sending to Android:") -> {
                    val startIndex = message.indexOf("{")
                    if (startIndex != -1) {
                        message.substring(startIndex)
                    } else {
                        message
                    }
                }
                else -> message
            }
            
            // When the message is not JSON with an action, guess the action from its text
            val action = try {
                // getString throws when the text is not JSON or has no action, and the fallback
                // then tests substrings in the order listed, so the first match wins: a text
                // holding both "authorized" and "logout" becomes "authorized". Unmatched text
                // becomes the action itself, so a bare string equal to a PostMessageType value is
                // still dispatched.
                JSONObject(cleanMessage).getString("action")
            } catch (e: Exception) {
                when {
                    cleanMessage.contains("authorized") -> "authorized"
                    cleanMessage.contains("user_name") -> "user_name"
                    cleanMessage.contains("logout") -> "logout"
                    cleanMessage.contains("fcmToken") -> "fcmToken"
                    cleanMessage.contains("webBootstrapStarted") -> "webBootstrapStarted"
                    cleanMessage.contains("webReady") -> "webReady"
                    cleanMessage.contains("webBootstrapFailed") -> "webBootstrapFailed"
                    cleanMessage.contains("getPushOpenContext") -> "getPushOpenContext"
                    cleanMessage.contains("getLaunchSource") -> "getLaunchSource"
                    cleanMessage.contains("pushOpenTracked") -> "pushOpenTracked"
                    cleanMessage.contains("pushOpenContextAck") -> "pushOpenContextAck"
                    cleanMessage.contains("downloadUrl") || cleanMessage.contains("download") -> "downloadUrl"
                    else -> cleanMessage
                }
            }

            // Only authorized and user_name messages are debounced; all other actions always pass.
            if (shouldSkipDuplicateLifecycleMessage(action, cleanMessage)) {
                Log.d("PostMessageHandler", "Skip duplicate lifecycle message: $action")
                return
            }

            Log.d("PostMessageHandler", "Bridge action=$action")
            
            // This when has no else, so an action matching none of the values is ignored without a
            // log.
            when (action) {
                PostMessageType.LOGOUT.value -> handleLogout(cleanMessage)
                PostMessageType.AUTHORIZED.value -> handleAuthorized()
                PostMessageType.USER_NAME.value -> handleUserName(cleanMessage)
                PostMessageType.GET_FCM.value -> handleGetFCM()
                // The page can relay back the fcmToken message that sendTokenToWebView posts on
                // window; it is only logged, so it does not trigger another token fetch.
                PostMessageType.FCM_TOKEN.value -> Log.d("PostMessageHandler", "Ignoring outbound fcmToken echo")
                PostMessageType.WEB_BOOTSTRAP_STARTED.value -> handleWebBootstrapStarted()
                PostMessageType.WEB_READY.value -> handleWebReady()
                PostMessageType.WEB_BOOTSTRAP_FAILED.value -> handleWebBootstrapFailed()
                PostMessageType.GET_PUSH_OPEN_CONTEXT.value, PostMessageType.GET_LAUNCH_SOURCE.value -> handlePushOpenContextRequested()
                PostMessageType.PUSH_OPEN_TRACKED.value, PostMessageType.PUSH_OPEN_CONTEXT_ACK.value -> handlePushOpenTracked(cleanMessage)
                PostMessageType.DOWNLOAD.value -> handleDownload(cleanMessage)
            }
        } catch (e: Exception) {
            // Swallows any failure, so one malformed message cannot break later bridge calls;
            // several handlers also catch their own errors.
            e.printStackTrace()
        }
    }

    // Example: "authorized" at t=0 passes and records t=0; the same text at t=500 is skipped (500
    // < 750) without updating the time; at t=800, 800 - 0 ≥ 750, so it passes. Any different text
    // replaces the key and passes.
    private fun shouldSkipDuplicateLifecycleMessage(action: String, cleanMessage: String): Boolean {
        val isLifecycleAction =
            action == PostMessageType.AUTHORIZED.value ||
                action == PostMessageType.USER_NAME.value
        if (!isLifecycleAction) return false

        val now = System.currentTimeMillis()
        val messageKey = "$action|$cleanMessage"
        if (messageKey == lastLifecycleMessageKey && now - lastLifecycleMessageAtMs < lifecycleMessageDebounceMs) {
            return true
        }
        lastLifecycleMessageKey = messageKey
        lastLifecycleMessageAtMs = now
        return false
    }
    
    // The trace id goes to onLogout so its later steps can be correlated with this log; resetting
    // hasShownPinSetup lets the next login without a PIN prompt for setup again.
    private fun handleLogout(cleanMessage: String) {
        val traceId = LogoutDebug.newTraceId("webview_postMessage_logout")
        LogoutDebug.log(
            traceId,
            "PostMessageHandler.handleLogout",
            "receivedLogout action=logout webViewUrl=${webView.url} hasPin=${PinManager.hasPin(context)} hasShownPinSetup=$hasShownPinSetup context=${context.javaClass.simpleName}"
        )
        hasShownPinSetup = false
        onLogout(traceId, "webview_postMessage")
    }
    
    // With a PIN, onAuthorized runs on every call. Without one, onPinRequired runs only once per
    // handler instance until the next logout.
    private fun handleAuthorized() {
        Log.d("PostMessageHandler", "handleAuthorized called")
        val hasPin = PinManager.hasPin(context)
        Log.d("PostMessageHandler", "Has PIN: $hasPin, hasShownPinSetup: $hasShownPinSetup")
        
        if (hasPin) {
            Log.d("PostMessageHandler", "Calling onAuthorized")
            onAuthorized()
        } else {
            if (!hasShownPinSetup) {
                Log.d("PostMessageHandler", "Calling onPinRequired")
                // The in-progress flag is stored before hasShownPinSetup is set and the callback
                // runs.
                PinManager.setPinSetupInProgress(context, true)
                hasShownPinSetup = true
                onPinRequired()
            } else {
                Log.d("PostMessageHandler", "PIN setup already shown, skipping")
            }
        }
    }

    private fun handleWebBootstrapStarted() {
        Log.d("PostMessageHandler", "handleWebBootstrapStarted called")
        onWebBootstrapStarted()
    }

    private fun handleWebReady() {
        Log.d("PostMessageHandler", "handleWebReady called")
        onWebReady()
    }

    private fun handleWebBootstrapFailed() {
        Log.d("PostMessageHandler", "handleWebBootstrapFailed called")
        onWebBootstrapFailed()
    }

    private fun handlePushOpenContextRequested() {
        PushOpenDebug.log("PostMessageHandler:received getPushOpenContext/getLaunchSource")
        onPushOpenContextRequested()
    }

    // The extracted id may be null; the callback is invoked either way.
    private fun handlePushOpenTracked(cleanMessage: String) {
        val ackId = extractDeviceNotificationId(cleanMessage)
        PushOpenDebug.log("PostMessageHandler:received pushOpenTracked ack_id=${ackId ?: "none"}")
        onPushOpenTracked(ackId)
    }
    
    // Reads payload as a string and parses it again, so the expected shape is
    // {"action":"user_name","payload":"{\"user_name\":\"...\"}"}. Any missing key or parse error
    // lands in the catch, and nothing is saved or called.
    private fun handleUserName(cleanMessage: String) {
        try {
            Log.d("PostMessageHandler", "handleUserName called")
            val jsonObject = JSONObject(cleanMessage)
            val payloadString = jsonObject.getString("payload")
            val payload = JSONObject(payloadString)
            val userName = payload.getString("user_name")
            Log.d("PostMessageHandler", "User name received, length=${userName.length}")
            // The name is saved before the PIN check, so it is stored even when PIN setup is
            // required instead of onUserName.
            PinManager.saveUserName(context, userName)
            
            val hasPin = PinManager.hasPin(context)
            Log.d("PostMessageHandler", "Has PIN: $hasPin, hasShownPinSetup: $hasShownPinSetup")
            
            if (hasPin) {
                Log.d("PostMessageHandler", "Calling onUserName")
                onUserName(userName)
            } else {
                if (!hasShownPinSetup) {
                    Log.d("PostMessageHandler", "Calling onPinRequired from handleUserName")
                    PinManager.setPinSetupInProgress(context, true)
                    hasShownPinSetup = true
                    onPinRequired()
                } else {
                    Log.d("PostMessageHandler", "PIN setup already shown, skipping")
                }
            }
        } catch (e: Exception) {
            Log.e("PostMessageHandler", "Error in handleUserName", e)
            e.printStackTrace()
        }
    }
    
    private fun handleGetFCM() {
        Log.d("PostMessageHandler", "handleGetFCM called")
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that the
        // check is treated as granted.
        val hasPushPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (hasPushPermission) {
            // The token arrives asynchronously; on success or failure the page always gets an
            // fcmToken reply, and the outcome is stored first.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    savePrevPushStatus(true)
                    sendTokenToWebView(token)
                } else {
                    Log.e("PostMessageHandler", "FCM token fetch failed", task.exception)
                    savePrevPushStatus(false)
                    sendTokenToWebView(null)
                }
            }
        } else {
            (context as? MainActivity)?.requestPushPermissionIfNeeded()
        }
    }

    private fun sendTokenToWebView(token: String?) {
        // A missing token is sent as an empty string, so the payload always carries a string token
        // field.
        sendToWebView(PostMessageType.FCM_TOKEN.value, JSONObject().put("token", token ?: ""))
    }

    /**
     * Posts {action, payload} to the page as a native outbound message. JSON text is a valid JS
     * literal, and JSONObject escapes "/" so the payload can't close a script.
     */
    fun sendToWebView(action: String, payload: JSONObject) {
        // The payload is inlined as JSON text and the action is quoted by JSONObject.quote. The
        // window flag is set before posting and cleared in a later task through setTimeout; the
        // finally block schedules that clear even when postMessage throws.
        val js = """
            (function() {
                var message = JSON.stringify({
                    action: ${JSONObject.quote(action)},
                    payload: $payload,
                    __konsolNativeSource: "android"
                });
                window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = true;
                try {
                    window.postMessage(message, "*");
                } finally {
                    setTimeout(function() {
                        window.__KONSOL_ANDROID_OUTBOUND_MESSAGE__ = false;
                    }, 0);
                }
            })();
        """.trimIndent()
        // evaluateJavascript must run on the WebView's thread, and sendToWebView is public, so it
        // posts there rather than assuming the caller's thread.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    // Stores whether the last token fetch succeeded under "prevPushStatus" in the "konsol"
    // preferences; apply writes asynchronously.
    private fun savePrevPushStatus(enabled: Boolean) {
        context.getSharedPreferences("konsol", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("prevPushStatus", enabled)
            .apply()
    }

    // Tries keys in this order: top-level device_notification_id, top-level deviceNotificationId,
    // the same two inside a payload object, then inside a payload string parsed as JSON. The first
    // non-blank value wins, and the `return it` inside the inline runCatching returns from the
    // whole function. Example: {"payload":"{\"deviceNotificationId\":42}"} gives "42"; unparseable
    // text gives null.
    private fun extractDeviceNotificationId(message: String): String? {
        return runCatching {
            val json = JSONObject(message)
            json.opt("device_notification_id")?.let(::normalizeDeviceNotificationId)?.let { return it }
            json.opt("deviceNotificationId")?.let(::normalizeDeviceNotificationId)?.let { return it }
            val payload = json.opt("payload")
            when (payload) {
                is JSONObject -> {
                    payload.opt("device_notification_id")?.let(::normalizeDeviceNotificationId)?.let { return it }
                    payload.opt("deviceNotificationId")?.let(::normalizeDeviceNotificationId)?.let { return it }
                }
                is String -> {
                    if (payload.isNotBlank()) {
                        val payloadJson = runCatching { JSONObject(payload) }.getOrNull()
                        payloadJson?.opt("device_notification_id")?.let(::normalizeDeviceNotificationId)?.let { return it }
                        payloadJson?.opt("deviceNotificationId")?.let(::normalizeDeviceNotificationId)?.let { return it }
                    }
                }
            }
            null
        }.getOrNull()
    }

    // Numbers are cut to whole values (42.9 becomes "42"); strings are trimmed, and blank results
    // become null.
    private fun normalizeDeviceNotificationId(value: Any?): String? {
        return when (value) {
            null -> null
            is Number -> value.toLong().toString()
            is String -> value.trim().takeIf { it.isNotBlank() }
            else -> value.toString().trim().takeIf { it.isNotBlank() }
        }
    }
    
    // Takes downloadUrl, else url, then debounces it and builds a DownloadManager request with
    // WebView cookies, a resolved MIME type and a safe file name. It then enqueues the request and
    // watches for the result. Any exception before the receiver is registered ends in one failure
    // toast.
    private fun handleDownload(cleanMessage: String) {
        try {
            Log.d("PostMessageHandler", "handleDownload called")
            val json = JSONObject(cleanMessage)
            val url = when {
                json.has("downloadUrl") -> json.getString("downloadUrl")
                json.has("url") -> json.getString("url")
                else -> null
            }

            if (url.isNullOrBlank()) {
                Log.e("PostMessageHandler", "Download URL is missing in message")
                return
            }

            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)

            val now = System.currentTimeMillis()
            // Unlike the lifecycle debounce, this compares the exact URL string; a skipped repeat
            // does not refresh the timestamp.
            if (url == lastDownloadKey && now - lastDownloadAtMs < downloadDebounceMs) {
                Log.d("PostMessageHandler", "Skip duplicate download: ${redactUrlForLog(url)}")
                return
            }
            lastDownloadKey = url
            lastDownloadAtMs = now

            // Copies the WebView's cookies and user agent so the download is made with the page's
            // session; if either lookup fails, the download proceeds without the headers.
            try {
                val cookie = CookieManager.getInstance().getCookie(url)
                if (cookie != null) {
                    request.addRequestHeader("Cookie", cookie)
                }
                val ua = webView.settings.userAgentString
                if (ua != null) {
                    request.addRequestHeader("User-Agent", ua)
                }
            } catch (_: Exception) {
            }

            // A response-content-type query parameter takes priority, with parameters cut off:
            // "application/pdf; charset=x" becomes "application/pdf". Otherwise the URL's file
            // extension is looked up, and application/octet-stream is the fallback.
            val responseContentType = try {
                uri.getQueryParameter("response-content-type")
            } catch (_: Exception) {
                null
            }

            val resolvedMimeType = if (!responseContentType.isNullOrBlank()) {
                responseContentType.trim().substringBefore(";")
            } else {
                val guessedExt = MimeTypeMap.getFileExtensionFromUrl(url)
                if (!guessedExt.isNullOrBlank()) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(guessedExt.lowercase(Locale.ROOT))
                        ?: "application/octet-stream"
                } else {
                    "application/octet-stream"
                }
            }

            val contentDisposition = try {
                uri.getQueryParameter("response-content-disposition")
            } catch (_: Exception) {
                null
            }

            // A file name from a response-content-disposition query parameter wins; otherwise
            // URLUtil guesses one from the URL and MIME type.
            val fileNameFromHeader = parseFileNameFromContentDisposition(contentDisposition)
            
            val fileName = fileNameFromHeader ?: URLUtil.guessFileName(url, null, resolvedMimeType)

            var finalName = sanitizeFileName(fileName)
            // A name without a dot gets an extension from the MIME type: "report" with
            // application/pdf becomes "report.pdf", and an unlisted type gives "report.bin".
            if (!finalName.contains('.')) {
                finalName = "$finalName.${extensionByMime(resolvedMimeType)}"
            }
            request.setTitle(finalName)
            request.setDescription("Загрузка файла")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            request.setMimeType(resolvedMimeType)
            // The file is written to the public Downloads directory under the sanitized name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalName)
            
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val enqueueId = downloadManager.enqueue(request)

            Log.d("PostMessageHandler", "Download enqueued: ${redactUrlForLog(url)} -> $finalName ($resolvedMimeType)")

            // Shared by the immediate check, the poll and the receiver, so whichever sees the end
            // first shows the only toast.
            val toastShown = AtomicBoolean(false)

            // Checks right away in case the download has already finished before any broadcast or
            // poll tick.
            maybeShowDownloadToast(downloadManager, enqueueId, toastShown)

            pollDownloadUntilDone(downloadManager, enqueueId, toastShown)
            
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // ACTION_DOWNLOAD_COMPLETE fires for every download, so other ids are ignored;
                    // a missing extra becomes -1 and never matches.
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                    if (id == enqueueId) {
                        try {
                            maybeShowDownloadToast(downloadManager, enqueueId, toastShown)
                        } catch (e: Exception) {
                            Log.e("PostMessageHandler", "Error checking download status", e)
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(context.applicationContext, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
                            }
                        } finally {
                            // The receiver unregisters itself after its own download, whether the
                            // status check succeeded or threw; an error here is ignored.
                            try {
                                downloadReceivers.remove(this)
                                context.unregisterReceiver(this)
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
            }

            // Kept in downloadReceivers so release can unregister it if the completion broadcast
            // never comes.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            downloadReceivers.add(receiver)
        } catch (e: Exception) {
            Log.e("PostMessageHandler", "Error in handleDownload", e)
            e.printStackTrace()
            try {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Unregisters the download receivers whose download has not completed when the screen is destroyed.
     */
    fun release() {
        // Each unregister is attempted separately, and failures are ignored, so one stale receiver
        // doesn't stop the rest; the set is then emptied.
        downloadReceivers.forEach { receiver -> try { context.unregisterReceiver(receiver) } catch (_: Exception) {} }
        downloadReceivers.clear()
    }

    // A non-null downloaded-file URI counts as success. Otherwise the status column decides:
    // SUCCESSFUL or FAILED shows a toast, while pending, running or unknown shows nothing and
    // leaves the flag unset for a later check. compareAndSet keeps the poll and the receiver from
    // both showing one.
    private fun maybeShowDownloadToast(downloadManager: DownloadManager, downloadId: Long, toastShown: AtomicBoolean) {
        if (toastShown.get()) return

        val downloadedUri = try {
            downloadManager.getUriForDownloadedFile(downloadId)
        } catch (_: Exception) {
            null
        }

        if (downloadedUri != null) {
            if (toastShown.compareAndSet(false, true)) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, "Файл загружен", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        val status = try {
            val query = DownloadManager.Query().setFilterById(downloadId)
            // use closes the cursor; a missing row or status column yields null, which shows no
            // toast.
            downloadManager.query(query)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (statusIndex >= 0) cursor.getInt(statusIndex) else null
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }

        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                if (toastShown.compareAndSet(false, true)) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context.applicationContext, "Файл загружен", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            DownloadManager.STATUS_FAILED -> {
                if (toastShown.compareAndSet(false, true)) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context.applicationContext, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
            }
        }
    }

    // The first check comes at 500 ms, and up to 30 checks run, about 15 seconds in all; after
    // that only the completion receiver can show the toast.
    private fun pollDownloadUntilDone(downloadManager: DownloadManager, downloadId: Long, toastShown: AtomicBoolean) {
        val handler = Handler(Looper.getMainLooper())
        val maxAttempts = 30
        val delayMs = 500L

        // Re-checks the download until a toast was shown or the attempts run out
        fun tick(attempt: Int) {
            if (toastShown.get()) return
            maybeShowDownloadToast(downloadManager, downloadId, toastShown)
            if (toastShown.get()) return
            // Example: attempt 30 checks once more and then stops without scheduling attempt 31.
            if (attempt >= maxAttempts) return
            handler.postDelayed({ tick(attempt + 1) }, delayMs)
        }

        handler.postDelayed({ tick(1) }, delayMs)
    }

    // Example: `attachment; filename="a b.pdf"; filename*=UTF-8''a%20b.pdf` gives "a b.pdf",
    // because filename* wins over filename. The charset prefix up to '' is dropped, and the rest
    // is URL-decoded. A blank or null input returns null.
    private fun parseFileNameFromContentDisposition(contentDisposition: String?): String? {
        if (contentDisposition.isNullOrBlank()) return null

        val items = contentDisposition
            .split(";")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        var fileName: String? = null
        var fileNameStar: String? = null

        for (item in items) {
            val lower = item.lowercase(Locale.ROOT)
            when {
                lower.startsWith("filename*=") -> fileNameStar = item.substringAfter("filename*=").trim()
                lower.startsWith("filename=") -> fileName = item.substringAfter("filename=").trim()
            }
        }

        if (fileNameStar != null) {
            val raw = fileNameStar
            val idx = raw.indexOf("''")
            val encodedPart = if (idx >= 0) raw.substring(idx + 2) else raw
            return try {
                // If decoding fails, the still-encoded text is returned as the name.
                URLDecoder.decode(encodedPart.trim(), "UTF-8")
            } catch (_: Exception) {
                encodedPart.trim()
            }
        }

        // A quoted value (filename="a.pdf") loses its quotes.
        return fileName?.trim()?.removeSurrounding("\"")
    }

    private fun sanitizeFileName(name: String): String {
        // Replaces backslash, slash, the characters :*?"<>| and control characters with '_':
        // "a/b:c.pdf" becomes "a_b_c.pdf". A result made only of dots, or an empty one, becomes
        // "_".
        val sanitized = name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_").trim()
        return if (sanitized.all { it == '.' }) "_" else sanitized
    }

    // Maps a MIME type to the extension added to dot-less file names; unlisted types fall back to
    // "bin".
    private fun extensionByMime(mime: String): String {
        return when (mime.lowercase(Locale.ROOT)) {
            "image/png" -> "png"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/gif" -> "gif"
            "image/webp" -> ""
            "application/pdf" -> "pdf"
            "application/zip" -> "zip"
            "text/csv" -> "csv"
            "text/plain" -> "txt"
            "text/html" -> "html"
            "text/xml", "application/xml" -> "xml"
            "application/json" -> "json"
            "application/msword" -> "doc"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ""
            "application/vnd.ms-excel" -> ""
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ""
            "application/vnd.ms-powerpoint" -> ""
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ""
            else -> "bin"
        }
    }

    private fun redactSensitiveLogValue(value: String): String {
        var sanitized = value
        sanitized = sanitized.replace(Regex("(\\\\?\"user_name\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*(\\\\?\")")) { matchResult ->
            "${matchResult.groupValues[1]}<redacted>${matchResult.groupValues[2]}"
        }
        sanitized = sanitized.replace(Regex("(\\\\?\"downloadUrl\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*(\\\\?\")")) { matchResult ->
            "${matchResult.groupValues[1]}<redacted>${matchResult.groupValues[2]}"
        }
        sanitized = sanitized.replace(Regex("(\\\\?\"url\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*(\\\\?\")")) { matchResult ->
            "${matchResult.groupValues[1]}<redacted>${matchResult.groupValues[2]}"
        }
        sanitized = sanitized.replace(Regex("(\"token\"\\s*:\\s*\")[^\"]*")) { matchResult ->
            "${matchResult.groupValues[1]}<redacted>"
        }
        sanitized = sanitized.replace(Regex("(token=)[^,\\s}]+", RegexOption.IGNORE_CASE)) { matchResult ->
            "${matchResult.groupValues[1]}<redacted>"
        }
        return sanitized
    }

    private fun redactUrlForLog(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            val host = uri.host
            if (scheme.isNullOrBlank() || host.isNullOrBlank()) {
                "<redacted-url>"
            } else {
                uri.buildUpon()
                    .encodedQuery(if (uri.query.isNullOrBlank()) null else "redacted")
                    .fragment(if (uri.fragment.isNullOrBlank()) null else "redacted")
                    .build()
                    .toString()
            }
        } catch (_: Exception) {
            "<redacted-url>"
        }
    }
}
