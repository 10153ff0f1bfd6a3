/*
 * Reads Sentry settings from BuildConfig, validates and normalizes them into a
 * SentryRuntimeConfiguration, and starts the Android SDK from that object. configuration() returns
 * null when the DSN fails sanitizedDsn, and startIfConfigured then skips SDK init. Otherwise the
 * values are copied onto the SDK options together with fixed tracing and attachment switches, and
 * every outgoing event passes through scrubSensitiveSdkContext.
 */
package com.allara.app

import android.content.Context
import android.util.Log
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User

object SentryConfigurationProvider {

    private const val TAG = "SentryConfig"

    /**
     * Returns null only when the DSN is rejected; every other setting falls back or is clamped.
     * Blank proxy values become null here, so later code sees either a non-blank string or null.
     */
    fun configuration(): SentryRuntimeConfiguration? {
        val dsn = sanitizedDsn("https://SENTRY_PUBLIC_KEY@sentry.example/26") ?: run {
            Log.i(TAG, "Sentry startup skipped: missing DSN")
            return null
        }

        val environment = BuildConfig.SENTRY_ENVIRONMENT
            .takeIf { it.isNotBlank() }
            ?: "production"
        // Clamped into [0, 1]: a build value of 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val errorSampleRate = BuildConfig.SENTRY_ERROR_SAMPLE_RATE.coerceIn(0.0, 1.0)
        // Zero or negative gives null, and startIfConfigured then leaves the SDK's traces rate
        // untouched; 2.0 is clamped to 1.0.
        val tracesSampleRate = BuildConfig.SENTRY_TRACES_SAMPLE_RATE
            .takeIf { it > 0.0 }
            ?.coerceIn(0.0, 1.0)
        val proxyHost = BuildConfig.SENTRY_PROXY_HOST.takeIf { it.isNotBlank() }
        val proxyPort = BuildConfig.SENTRY_PROXY_PORT.takeIf { it.isNotBlank() }

        return SentryRuntimeConfiguration(
            dsn = dsn,
            environment = environment,
            releaseName = "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}",
            dist = BuildConfig.VERSION_CODE.toString(),
            errorSampleRate = errorSampleRate,
            tracesSampleRate = tracesSampleRate,
            sendDefaultPii = BuildConfig.SENTRY_SEND_DEFAULT_PII,
            debug = BuildConfig.SENTRY_DEBUG,
            proxyHost = proxyHost,
            proxyPort = proxyPort
        )
    }

    /**
     * Returns true only when a configuration exists and SentryAndroid.init returned without
     * throwing; any Throwable is logged and reported as false rather than propagated.
     */
    fun startIfConfigured(context: Context): Boolean {
        val configuration = configuration() ?: return false
        return try {
            SentryAndroid.init(context) { options ->
                options.dsn = configuration.dsn
                options.environment = configuration.environment
                options.release = configuration.releaseName
                options.dist = configuration.dist
                options.sampleRate = configuration.errorSampleRate
                configuration.tracesSampleRate?.let { options.tracesSampleRate = it }
                options.isSendDefaultPii = configuration.sendDefaultPii
                options.isDebug = configuration.debug
                options.isEnableAutoSessionTracking = true
                options.isEnableAutoActivityLifecycleTracing = true
                options.isEnableActivityLifecycleTracingAutoFinish = true
                options.isEnableStandaloneAppStartTracing = true
                options.isEnableFramesTracking = true
                options.isEnablePerformanceV2 = true
                options.isEnableAppStartProfiling = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
                // The callback always returns the event, so it strips fields but never drops an
                // event.
                options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                    scrubSensitiveSdkContext(event)
                    event
                }
                // A proxy is set only when both host and port are present; a host without a port
                // leaves it unset.
                if (!configuration.proxyHost.isNullOrBlank() && !configuration.proxyPort.isNullOrBlank()) {
                    options.proxy = SentryOptions.Proxy(configuration.proxyHost, configuration.proxyPort)
                }
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Sentry startup failed", t)
            false
        }
    }

    fun sanitizedDsn(rawValue: String?): String? {
        val value = rawValue?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (value.contains("$(")) return null
        if (value.contains("example.ingest.sentry.io")) return null
        if (value.contains("project-id")) return null
        if (!value.startsWith("http://", ignoreCase = true) &&
            !value.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }
        return value
    }

    private fun scrubSensitiveSdkContext(event: SentryEvent) {
        // Rebuilds the user from a non-blank id alone, dropping every other user field; a missing
        // or blank id removes the user entirely. The device context keeps everything except its
        // id.
        val userId = event.user?.id?.takeIf { it.isNotBlank() }
        event.user = userId?.let { User().apply { id = it } }
        event.contexts.device?.apply {
            id = null
        }
    }
}
