/*
 * Collects native Android and WebView diagnostics, sanitizes them and forwards them to Sentry as
 * breadcrumbs or, for serious cases, as captured events. The public hooks build a data map,
 * usually starting from webViewContext's build and device fields. Each hook then picks
 * recordBreadcrumb or captureEvent, and both feed into record. record adds the diagnostic code,
 * stores the result as lastRecord and talks to Sentry only when Sentry is enabled. configureScope
 * should run first: it stores the application context that record uses to look up the diagnostic
 * code, and it sets the scope tags and user. Shared state lives in volatile fields, and the
 * WebView version is cached after its first lookup.
 */
package com.allara.app

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import io.sentry.protocol.User
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object NativeSentryDiagnostics {
    private const val TAG = "NativeSentryDiagnostics"
    private const val CATEGORY = "android-native"

    /**
     * Length cap applied to every sanitized value and to sanitizedUrl's fallback path; a
     * 250-character console message is sent as its first 200 characters.
     */
    private const val MAX_STRING_LENGTH = 200

    /**
     * Set by the first currentWebViewVersion call and reused afterwards. Two threads racing on the
     * first call may both compute it, which only repeats the lookup.
     */
    @Volatile
    private var cachedWebViewVersion: String? = null

    /**
     * Holds the most recent enriched record, even when Sentry is disabled; read only through
     * lastRecordedForTests.
     */
    @Volatile
    private var lastRecord: NativeSentryDiagnosticRecord? = null

    /**
     * Stays null until configureScope runs; while null, records get no diagnostic_code.
     */
    @Volatile
    private var applicationContext: Context? = null

    fun configureScope(context: Context) {
        // Stored before the enabled check, so records can still be enriched with the diagnostic
        // code when Sentry is off.
        applicationContext = context.applicationContext
        if (!Sentry.isEnabled()) {
            return
        }
        // The raw device id is reduced to a 16-hex-character fingerprint, so the scope user id
        // looks like "device:" followed by that hash.
        val sessionDeviceId = fingerprint(DeviceManager.getDeviceId(context))
        val diagnosticCode = DeviceManager.getDiagnosticCode(context)
        Sentry.configureScope { scope ->
            setCommonDiagnosticTags(scope)
            scope.setTag("session_device_id", sessionDeviceId)
            scope.setTag("diagnostic_code", diagnosticCode)
            scope.setContexts(
                "diagnostics",
                mapOf("diagnostic_code" to diagnosticCode)
            )
            scope.setUser(User().apply {
                id = "device:$sessionDeviceId"
            })
        }
    }

    fun activityCreated(activityName: String) {
        recordBreadcrumb(
            name = "activity_created",
            data = mapOf("activity" to activityName)
        )
    }

    /**
     * The webView* hooks below all attach device, build and sanitized-URL fields from
     * webViewContext; those without an explicit level use INFO.
     */
    fun webViewCreated(url: String?) {
        recordBreadcrumb(
            name = "webview_created",
            data = webViewContext(url)
        )
    }

    fun webViewLoadStarted(url: String?) {
        recordBreadcrumb(
            name = "webview_url_load_start",
            data = webViewContext(url)
        )
    }

    fun webViewPageStarted(url: String?) {
        recordBreadcrumb(
            name = "webview_page_started",
            data = webViewContext(url)
        )
    }

    fun webViewPageFinished(url: String?, loadDurationMs: Long?) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        // The duration key is added only when known, so a null duration leaves it out rather than
        // sending an empty value.
        loadDurationMs?.let { data["load_duration_ms"] = it }
        recordBreadcrumb(name = "webview_page_finished", data = data)
    }

    fun webViewBootstrapStarted(url: String?) {
        recordBreadcrumb(
            name = "webview_bootstrap_started",
            data = webViewContext(url)
        )
    }

    fun webViewReady(url: String?, loadDurationMs: Long?, source: String) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        loadDurationMs?.let { data["load_duration_ms"] = it }
        // ready_source is always present, unlike load_duration_ms.
        data["ready_source"] = source
        recordBreadcrumb(name = "webview_ready", data = data)
    }

    fun webViewBootstrapFailed(url: String?) {
        recordBreadcrumb(
            name = "webview_bootstrap_failed",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = webViewContext(url)
        )
    }

    fun webViewHttpError(statusCode: Int, url: String?) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        data["status_code"] = statusCode
        // Only server-side statuses escalate: 503 becomes an ERROR event, while 404 or 499 stay
        // WARNING breadcrumbs.
        if (statusCode >= 500) {
            captureEvent(
                name = "webview_http_error",
                level = NativeSentryDiagnosticRecord.Level.ERROR,
                data = data
            )
            return
        }
        recordBreadcrumb(
            name = "webview_http_error",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = data
        )
    }

    fun webViewNavigationFailure(errorCode: Int?, description: String?, url: String?) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        errorCode?.let { data["error_code"] = it }
        // A null or blank description is left out so sanitizedData does not carry an empty entry.
        if (!description.isNullOrBlank()) {
            data["error_description"] = description
        }
        // Network-level failures stay breadcrumbs; see shouldCaptureWebViewNavigationFailure for
        // the rule.
        if (shouldCaptureWebViewNavigationFailure(errorCode, description)) {
            captureEvent(
                name = "webview_navigation_failure",
                level = NativeSentryDiagnosticRecord.Level.ERROR,
                data = data
            )
            return
        }
        recordBreadcrumb(
            name = "webview_navigation_failure",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = data
        )
    }

    fun webViewSslError(
        errorCode: Int?,
        url: String?,
        isMainFrameFailure: Boolean = true
    ) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        errorCode?.let { data["error_code"] = it }
        data["error_description"] = "ssl_error"
        data["is_main_frame_failure"] = isMainFrameFailure
        if (isMainFrameFailure) {
            captureEvent(
                name = "webview_ssl_error",
                level = NativeSentryDiagnosticRecord.Level.ERROR,
                data = data
            )
            return
        }
        recordBreadcrumb(
            name = "webview_ssl_error",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = data
        )
    }

    fun webViewRenderProcessGone(didCrash: Boolean?, url: String?) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        didCrash?.let { data["did_crash"] = it }
        // Only an explicit true escalates; false or null gives a WARNING breadcrumb, and null also
        // omits did_crash.
        if (didCrash == true) {
            captureEvent(
                name = "webview_render_process_gone",
                level = NativeSentryDiagnosticRecord.Level.ERROR,
                data = data
            )
            return
        }
        recordBreadcrumb(
            name = "webview_render_process_gone",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = data
        )
    }

    fun webViewRecoveryAction(
        action: String,
        reason: String,
        url: String?,
        attempt: Int? = null,
        didCrash: Boolean? = null
    ) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        data["action"] = action
        data["reason"] = reason
        attempt?.let { data["attempt"] = it }
        didCrash?.let { data["did_crash"] = it }
        // Recovery actions are never escalated; they are always WARNING breadcrumbs.
        recordBreadcrumb(
            name = "webview_recovery_action",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = data
        )
    }

    fun webViewConsoleError(message: String?, sourceId: String?, lineNumber: Int?) {
        // Unlike the other WebView hooks this map skips webViewContext, so it has no device, build
        // or url fields. source_id is not URL-stripped because only the key "url" gets that
        // treatment.
        val data = mutableMapOf<String, Any?>(
            "console_message" to message,
            "source_id" to sourceId
        )
        lineNumber?.let { data["line_number"] = it }
        if (shouldCaptureWebViewConsoleError(message, sourceId)) {
            captureEvent(
                name = "webview_console_error",
                level = NativeSentryDiagnosticRecord.Level.ERROR,
                data = data
            )
            return
        }
        recordBreadcrumb(
            name = "webview_console_error",
            level = NativeSentryDiagnosticRecord.Level.WARNING,
            data = data
        )
    }

    fun webViewBlankScreenTimeout(url: String?, timeoutSeconds: Long, diagnostics: Map<String, Any?> = emptyMap()) {
        val data = webViewContext(url).toMutableMap<String, Any?>()
        data["timeout_seconds"] = timeoutSeconds
        // Added last, so a diagnostics key such as "timeout_seconds" or "url" overwrites the value
        // set above; a "url" entry is still re-sanitized by sanitizedValue.
        data.putAll(diagnostics)
        captureEvent(
            name = "webview_blank_screen_timeout",
            level = NativeSentryDiagnosticRecord.Level.ERROR,
            data = data
        )
    }

    fun pinLifecycle(name: String, route: String? = null, webViewReady: Boolean? = null) {
        val data = mutableMapOf<String, Any?>()
        // Blank routes are dropped rather than sent as empty tags.
        route?.takeIf { it.isNotBlank() }?.let { data["pin_route"] = it }
        webViewReady?.let { data["webview_ready_proxy"] = it }
        recordBreadcrumb(name = name, data = data)
    }

    fun biometricLifecycle(
        name: String,
        webViewReady: Boolean? = null,
        errorCode: Int? = null,
        errorDescription: CharSequence? = null
    ) {
        val data = mutableMapOf<String, Any?>()
        webViewReady?.let { data["webview_ready_proxy"] = it }
        errorCode?.let { data["error_code"] = it }
        errorDescription?.takeIf { it.isNotBlank() }?.let { data["error_description"] = it }
        // Level is derived from the name suffix: "x_failed", "x_error" and "x_cancelled" give
        // WARNING, and any other name gives INFO.
        val level = when {
            name.endsWith("_failed") || name.endsWith("_error") || name.endsWith("_cancelled") ->
                NativeSentryDiagnosticRecord.Level.WARNING
            else -> NativeSentryDiagnosticRecord.Level.INFO
        }
        recordBreadcrumb(name = name, level = level, data = data)
    }

    /**
     * Every surviving value becomes a string. Entries whose value is null, empty or an
     * unparseable-to-nothing url are dropped, so {"status_code" to 503, "x" to null} becomes
     * {"status_code" to "503"}.
     */
    fun sanitizedData(data: Map<String, Any?>): Map<String, String> =
        data.mapNotNull { (key, value) ->
            sanitizedValue(value, key)?.let { key to it }
        }.toMap()

    fun sanitizedUrl(rawUrl: String?): String? {
        // Trims first, so an all-whitespace url is treated like null.
        val raw = rawUrl?.trim().orEmpty()
        if (raw.isEmpty()) return null

        return try {
            val uri = URI(raw)
            URI(
                uri.scheme,
                null,
                uri.host,
                uri.port,
                uri.path,
                null,
                null
            ).toString()
        } catch (_: Exception) {
            // Reached when parsing fails, for example on unescaped spaces; it cuts at the first
            // "?" and then the first "#", keeping any user info.
            raw.substringBefore("?")
                .substringBefore("#")
                .take(MAX_STRING_LENGTH)
        }
    }

    // Hex of the first 8 bytes of the SHA-256 digest.
    fun fingerprint(value: String): String {
        // Empty input returns the fixed marker "empty" without hashing.
        if (value.isEmpty()) return "empty"
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Masking with 0xff keeps negative bytes as two hex digits, so byte -1 formats as "ff";
        // eight bytes give 16 characters.
        return digest.take(8).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    internal fun lastRecordedForTests(): NativeSentryDiagnosticRecord? = lastRecord

    /**
     * Filters run in order and any match returns false, so the message stays a breadcrumb. Only a
     * message that passes them all and contains a capture marker returns true. For example,
     * "Uncaught TypeError" from an app bundle is captured, while a bare "failed to fetch" has no
     * marker and is not.
     */
    internal fun shouldCaptureWebViewConsoleError(message: String?, sourceId: String?): Boolean {
        val normalizedMessage = message.orEmpty().lowercase(Locale.ROOT)
        val normalizedSource = sourceId.orEmpty().lowercase(Locale.ROOT)
        // Blank messages are never escalated, whatever the source.
        if (normalizedMessage.isBlank()) return false

        if (isKnownExternalConsoleNoise(normalizedSource, normalizedMessage)) {
            return false
        }

        // Fetch, CORS, CSP or Sentry-related messages from the app's own vendor-sentry chunk are
        // not escalated.
        val appSentryChunk =
            (normalizedSource.contains("/vendor-sentry-") ||
                normalizedSource.contains("/static/js/vendor-sentry-")) &&
                (
                    normalizedMessage.contains("failed to fetch") ||
                        normalizedMessage.contains("cors") ||
                        normalizedMessage.contains("content security policy") ||
                        normalizedMessage.contains("sentry") ||
                        normalizedMessage.contains("не нашли экземпляр")
                    )
        if (appSentryChunk) return false

        // Matches only when all three phrases appear in one message.
        val knownYandexCspNoise =
            normalizedMessage.contains("content security policy") &&
                normalizedMessage.contains("pusher") &&
                normalizedMessage.contains("sockjs")
        if (knownYandexCspNoise) return false

        // Messages already carrying a "[filtered]" placeholder are not escalated.
        if (normalizedMessage == "[filtered]" || normalizedMessage.contains("[filtered]")) {
            return false
        }

        // Connection-related fetch errors are kept as breadcrumbs only.
        if (
            normalizedMessage.contains("fetcherror") &&
            (
                normalizedMessage.contains("проверьте соединение") ||
                    normalizedMessage.contains("check your connection") ||
                    normalizedMessage.contains("check your internet")
                )
        ) {
            return false
        }

        val knownVendorBundleNamespaceNoise =
            normalizedSource.contains("smartcaptcha.cloud.yandex.ru") &&
                normalizedMessage.contains("react is not defined")
        if (knownVendorBundleNamespaceNoise) return false

        // Plain substring checks against the lowercased message, so "Uncaught ReferenceError"
        // matches both "uncaught" and "referenceerror".
        val captureMarkers = listOf(
            "uncaught",
            "typeerror",
            "referenceerror",
            "syntaxerror",
            "rangeerror",
            "chunkloaderror",
            "script error",
            "has been blocked by cors policy",
            "access to fetch",
            "maximum call stack",
            "maximum update depth"
        )
        return captureMarkers.any { normalizedMessage.contains(it) }
    }

    internal fun shouldCaptureWebViewNavigationFailure(errorCode: Int?, description: String?): Boolean {
        val normalizedDescription = description.orEmpty().lowercase(Locale.ROOT)
        // A null errorCode is not in the set, so it falls through to the description checks.
        if (errorCode in setOf(
                WebViewClient.ERROR_HOST_LOOKUP,
                WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_IO,
                WebViewClient.ERROR_TIMEOUT
            )
        ) {
            return false
        }

        // Matched as substrings of the lowercased description, so "net::ERR_NAME_NOT_RESOLVED"
        // becomes "net::err_name_not_resolved", matches, and returns false.
        val ignoredByDescription = listOf(
            "err_internet_disconnected",
            "err_name_not_resolved",
            "err_timed_out",
            "err_connection_timed_out",
            "err_connection_reset",
            "err_connection_closed",
            "err_network_changed",
            "err_address_unreachable",
            "err_connection_refused",
            "err_proxy_connection_failed"
        )
        if (ignoredByDescription.any { normalizedDescription.contains(it) }) return false

        // Anything not recognized as a network failure is escalated, including a null code with a
        // blank description.
        return true
    }

    private fun isKnownExternalConsoleNoise(source: String, message: String): Boolean {
        val knownNoisySources = listOf(
            "id.sber.ru",
            "online.sberbank.ru",
            "mc.yandex.ru",
            "yastatic.net",
            "smartcaptcha.cloud.yandex.ru",
            "captcha-api.yandex.ru",
            "pusher.com",
            "sockjs"
        )
        val commonNoiseMessages = listOf(
            "cors",
            "has been blocked by cors policy",
            "access to fetch",
            "failed to fetch",
            "failed to load resource",
            "unable to load",
            "could not load",
            "clickstream",
            "logo",
            "theme"
        )
        // Host matching is by substring, so a source URL that only contains "yastatic.net"
        // somewhere still counts.
        val sourceMatches = knownNoisySources.any { source.contains(it) }
        val messageMatches = knownNoisySources.any { message.contains(it) }
        if (sourceMatches && commonNoiseMessages.any { message.contains(it) }) return true
        // Any non-blank source that matches a listed host is treated as noise, whatever the
        // message says.
        if (sourceMatches && source.isNotBlank()) return true
        // Covers an empty source when the message itself names a listed host. For example, "failed
        // to load resource: mc.yandex.ru" returns true.
        return messageMatches && commonNoiseMessages.any { message.contains(it) }
    }

    /**
     * recordBreadcrumb and captureEvent differ only in the record kind; both sanitize data before
     * building the record.
     */
    private fun recordBreadcrumb(
        name: String,
        level: NativeSentryDiagnosticRecord.Level = NativeSentryDiagnosticRecord.Level.INFO,
        data: Map<String, Any?> = emptyMap()
    ) {
        record(
            NativeSentryDiagnosticRecord(
                kind = NativeSentryDiagnosticRecord.Kind.BREADCRUMB,
                name = name,
                category = CATEGORY,
                level = level,
                data = sanitizedData(data)
            )
        )
    }

    private fun captureEvent(
        name: String,
        level: NativeSentryDiagnosticRecord.Level,
        data: Map<String, Any?> = emptyMap()
    ) {
        record(
            NativeSentryDiagnosticRecord(
                kind = NativeSentryDiagnosticRecord.Kind.EVENT,
                name = name,
                category = CATEGORY,
                level = level,
                data = sanitizedData(data)
            )
        )
    }

    private fun record(record: NativeSentryDiagnosticRecord) {
        // Looked up on every record rather than cached, so a changed diagnostic code shows up at
        // once.
        val diagnosticCode = currentDiagnosticCode()
        // Added after sanitization, so the code is neither truncated nor redacted, and it goes
        // into both data and tags.
        val enrichedRecord = diagnosticCode?.let { code ->
            record.copy(
                data = record.data + ("diagnostic_code" to code),
                tags = record.tags + ("diagnostic_code" to code)
            )
        } ?: record
        // Set before the enabled check so tests can inspect records when Sentry is off.
        lastRecord = enrichedRecord
        if (!Sentry.isEnabled()) return

        try {
            // Every record, including events, is first added as a breadcrumb; data values are
            // already strings at this point.
            val breadcrumb = Breadcrumb().apply {
                type = "navigation"
                category = enrichedRecord.category
                message = enrichedRecord.name
                level = enrichedRecord.level.toSentryLevel()
                enrichedRecord.data.forEach { (key, value) -> setData(key, value) }
            }
            Sentry.addBreadcrumb(breadcrumb)

            if (enrichedRecord.kind == NativeSentryDiagnosticRecord.Kind.EVENT) {
                val event = SentryEvent().apply {
                    level = enrichedRecord.level.toSentryLevel()
                    message = Message().apply {
                        formatted = enrichedRecord.name
                    }
                }
                // Events get the common tags directly as well as through the scope set in
                // configureScope.
                setCommonDiagnosticTags(event)
                event.setTag("diagnostic_event", "true")
                event.setTag("diagnostic_name", enrichedRecord.name)
                // Record tags are applied after the fixed tags, so a record tag with the same key
                // wins.
                enrichedRecord.tags.forEach { (key, value) -> event.setTag(key, value) }
                diagnosticCode?.let {
                    event.contexts["diagnostics"] = mapOf("diagnostic_code" to it)
                }
                enrichedRecord.data.forEach { (key, value) -> event.setExtra(key, value) }
                Sentry.captureEvent(event)
            }
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to record native Sentry diagnostic", error)
        }
    }

    private fun currentDiagnosticCode(): String? =
        applicationContext?.let { DeviceManager.getDiagnosticCode(it) }

    private fun webViewContext(url: String?): MutableMap<String, Any?> {
        // android_version and os_version hold the same value, as do version_code and build_number;
        // a null release becomes an empty string, which sanitizedValue then drops.
        val context = mutableMapOf<String, Any?>(
            "android_version" to (Build.VERSION.RELEASE ?: ""),
            "os_version" to (Build.VERSION.RELEASE ?: ""),
            "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "webview_context" to "Android WebView",
            "webview_version" to currentWebViewVersion(),
            "wl" to BuildConfig.APPLICATION_NAME,
            "application_id" to BuildConfig.APPLICATION_ID,
            "store" to BuildConfig.STORE,
            "app_version" to BuildConfig.VERSION_NAME,
            "version_code" to BuildConfig.VERSION_CODE,
            "build_number" to BuildConfig.VERSION_CODE
        )
        // url is added only when the input is non-blank after trimming.
        sanitizedUrl(url)?.let { context["url"] = it }
        return context
    }

    /**
     * The scope and event overloads set the same tags and must be kept in sync.
     */
    private fun setCommonDiagnosticTags(scope: IScope) {
        scope.setTag("platform", "android-native")
        scope.setTag("wl", BuildConfig.APPLICATION_NAME)
        scope.setTag("application_id", BuildConfig.APPLICATION_ID)
        scope.setTag("app_version", BuildConfig.VERSION_NAME)
        scope.setTag("version_code", BuildConfig.VERSION_CODE.toString())
        scope.setTag("build_number", BuildConfig.VERSION_CODE.toString())
        scope.setTag("build_type", BuildConfig.BUILD_TYPE)
        scope.setTag("store", BuildConfig.STORE)
        scope.setTag("android_version", Build.VERSION.RELEASE ?: "")
        scope.setTag("os_version", Build.VERSION.RELEASE ?: "")
        scope.setTag("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        scope.setTag("webview_version", currentWebViewVersion())
    }

    private fun setCommonDiagnosticTags(event: SentryEvent) {
        event.setTag("platform", "android-native")
        event.setTag("wl", BuildConfig.APPLICATION_NAME)
        event.setTag("application_id", BuildConfig.APPLICATION_ID)
        event.setTag("app_version", BuildConfig.VERSION_NAME)
        event.setTag("version_code", BuildConfig.VERSION_CODE.toString())
        event.setTag("build_number", BuildConfig.VERSION_CODE.toString())
        event.setTag("build_type", BuildConfig.BUILD_TYPE)
        event.setTag("store", BuildConfig.STORE)
        event.setTag("android_version", Build.VERSION.RELEASE ?: "")
        event.setTag("os_version", Build.VERSION.RELEASE ?: "")
        event.setTag("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        event.setTag("webview_version", currentWebViewVersion())
    }

    private fun currentWebViewVersion(): String {
        // Returns the cached value, including a cached "unknown", so a failed lookup is never
        // retried.
        cachedWebViewVersion?.let { return it }
        // The WebView package API needs Android O or newer; older devices and any thrown error
        // fall back to "unknown".
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { WebView.getCurrentWebViewPackage()?.versionName }.getOrNull()
        } else {
            null
        } ?: "unknown"
        cachedWebViewVersion = version
        return version
    }

    private fun sanitizedValue(value: Any?, key: String): String? {
        if (value == null) return null
        val lowerKey = key.lowercase(Locale.ROOT)
        // Checks run in order: sensitive key substrings first, so "auth_token" or "Set-Cookie"
        // become "redacted". Only the exact key "pin" is redacted, so "pin_route" passes through.
        if (
            lowerKey.contains("cookie") ||
            lowerKey.contains("authorization") ||
            lowerKey.contains("password") ||
            lowerKey.contains("secret") ||
            lowerKey.contains("token") ||
            lowerKey == "pin"
        ) {
            return "redacted"
        }
        // Device-id keys are hashed rather than dropped, giving "fingerprint:" plus 16 hex
        // characters.
        if (lowerKey.contains("device_id") || lowerKey.contains("deviceid")) {
            return "fingerprint:${fingerprint(value.toString())}"
        }

        // For the key "url", a value that sanitizes to null drops the whole entry.
        val normalized = if (lowerKey == "url") sanitizedUrl(value.toString()) ?: return null else value.toString()
        // Empty strings are dropped so they never reach Sentry as blank data.
        if (normalized.isEmpty()) return null
        return normalized.take(MAX_STRING_LENGTH)
    }

    /**
     * Maps each record level one-to-one onto the Sentry level of the same name.
     */
    private fun NativeSentryDiagnosticRecord.Level.toSentryLevel(): SentryLevel =
        when (this) {
            NativeSentryDiagnosticRecord.Level.INFO -> SentryLevel.INFO
            NativeSentryDiagnosticRecord.Level.WARNING -> SentryLevel.WARNING
            NativeSentryDiagnosticRecord.Level.ERROR -> SentryLevel.ERROR
        }
}
