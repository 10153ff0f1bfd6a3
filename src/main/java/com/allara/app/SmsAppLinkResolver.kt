/*
 * Turns incoming https links for the app's host into WebView URLs. extractRoute validates a link
 * and reduces it to a relative route, and resolveUrl joins that route to a base WebView URL,
 * either as a direct path or as a url query parameter. HOST depends on the build's application id.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri
import java.net.URI

object SmsAppLinkResolver {
    const val EXTRA_APP_LINK = "konsol_app_link"
    private const val KONSOL_HOST = "app.example"
    private const val HRM_HOST = "hrm.app.example"
    private val HRM_APPLICATION_IDS = setOf(
        "com.konsolru.hrm",
        "com.konsolru.hrm.rustore",
    )

    /**
     * Builds with an HRM application id, as this one, use HRM_HOST.
     */
    val HOST: String
        get() = if (HRM_APPLICATION_IDS.contains(BuildConfig.APPLICATION_ID)) HRM_HOST else KONSOL_HOST

    const val DEBUG_MASTER_HOST = "master.front.example"

    fun isAppLinkIntent(intent: Intent?): Boolean {
        return intent?.getBooleanExtra(EXTRA_APP_LINK, false) == true
    }

    fun extractRoute(uri: Uri?): String? {
        return try {
            if (uri == null) return null
            val parsed = URI(uri.toString())
            if (
                parsed.scheme != "https" ||
                parsed.port !in listOf(-1, 443) ||
                parsed.rawUserInfo != null ||
                !HOST.equals(parsed.host, ignoreCase = true)
            ) {
                return null
            }
            val rawPath = parsed.rawPath ?: return null
            val isTasksPath = rawPath.startsWith("/public/tasks/") ||
                rawPath.startsWith("/scenario_tasks/")
            if (!isTasksPath) return null
            val routePath = rawPath.removePrefix("/")
            if (routePath.startsWith('/')) return null
            // Segments are checked after decoding, so %2F, %5C or %2E%2E inside a segment are
            // caught, and %25 is rejected because it decodes to a percent sign.
            val segments = routePath.split('/').map { segment -> Uri.decode(segment) }
            // Отсекаем обход пути и закодированные разделители в сегментах
            if (segments.any { segment ->
                    segment == "." ||
                    segment == ".." ||
                    segment.any { char ->
                        char == '/' || char == '\\' || char == '%' || Character.isISOControl(char)
                    }
                }
            ) {
                return null
            }
            if (segments.first().contains(':')) return null
            buildString {
                append(routePath)
                parsed.rawQuery?.let { query ->
                    append('?')
                    append(query)
                }
                parsed.rawFragment?.let { fragment ->
                    append('#')
                    append(fragment)
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun resolveUrl(baseWebViewUrl: String, intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val route = extractRoute(intent.data) ?: return null
        val baseUri = Uri.parse(baseWebViewUrl)
        val scheme = baseUri.scheme.orEmpty()
        if (scheme !in listOf("https", "http") || baseUri.host.isNullOrBlank()) return null
        // Public task routes replace the base URL's path, query and fragment while keeping its
        // scheme, host and port; a route without a query clears the base query.
        return if (route.startsWith("public/tasks/")) {
            val routeUri = Uri.parse("/$route")
            baseUri
                .buildUpon()
                .encodedPath(routeUri.encodedPath)
                .encodedQuery(routeUri.encodedQuery)
                .encodedFragment(routeUri.encodedFragment)
                .build()
                .toString()
        } else {
            // Other routes keep the base path, drop its query and fragment, and pass the route
            // encoded in the url parameter plus the current time in milliseconds as date.
            baseUri
                .buildUpon()
                .clearQuery()
                .fragment(null)
                .appendQueryParameter("url", route)
                .appendQueryParameter("date", System.currentTimeMillis().toString())
                .build()
                .toString()
        }
    }

    fun isDebugMasterLink(uri: Uri?): Boolean {
        return false
    }
}
