/*
 * Holds the validated Sentry settings that startIfConfigured copies onto SDK options; null fields
 * stay unset.
 */
package com.allara.app

data class SentryRuntimeConfiguration(
    val dsn: String,
    val environment: String,
    val releaseName: String,
    val dist: String,
    val errorSampleRate: Double,
    val tracesSampleRate: Double?,
    val sendDefaultPii: Boolean,
    val debug: Boolean,
    val proxyHost: String?,
    val proxyPort: String?
)
