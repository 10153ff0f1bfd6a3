/*
 * Builds the web view URL for a notification open. A path is taken from the launch Intent's
 * extras, searching nested Bundles and JSON strings too, or else from its data URI query. The path
 * is reduced to a bare relative path and sent as the url query parameter on the web view's own
 * scheme, authority and path. Any step that finds nothing usable makes resolveUrl return null.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

object PushNavigationResolver {
    private val pathKeys = setOf("path", "push_path", "pushPath", "route", "deeplink", "deepLink")

    fun resolveUrl(baseWebViewUrl: String, intent: Intent?): String? {
        val rawPath = extractPath(intent) ?: return null
        val targetPath = normalizePath(rawPath) ?: return null
        val currentUri = runCatching { Uri.parse(baseWebViewUrl) }.getOrNull() ?: return null
        val scheme = currentUri.scheme?.takeIf { it == "https" || it == "http" } ?: return null
        val authority = currentUri.encodedAuthority?.takeIf { it.isNotBlank() } ?: return null
        val basePath = currentUri.encodedPath?.takeIf { it.isNotBlank() } ?: "/mobile/login"
        return Uri.Builder()
            .scheme(scheme)
            .encodedAuthority(authority)
            .encodedPath(basePath)
            .appendQueryParameter("url", targetPath)
            .appendQueryParameter("date", System.currentTimeMillis().toString())
            .build()
            .toString()
    }

    private fun extractPath(intent: Intent?): String? {
        if (intent == null) return null

        // Extras are searched first, so a path in extras wins over one in the data URI query.
        intent.extras?.let { extras ->
            findPath(extras)?.let { return it }
        }

        intent.data?.let { uri ->
            pathKeys.firstNotNullOfOrNull { key ->
                uri.getQueryParameter(key)?.takeIf { it.isNotBlank() }
            }?.let { return it }
        }

        return null
    }

    /**
     * Direct keys at this level are checked before any descent into nested Bundles or
     * brace-wrapped strings, so a shallow match beats a deeper one. A matching key with a blank
     * value lets the search go on.
     */
    private fun findPath(bundle: Bundle): String? {
        bundle.keySet().forEach { key ->
            val value = bundle.get(key)
            if (key in pathKeys) {
                normalizeValue(value)?.let { return it }
            }
        }

        bundle.keySet().forEach { key ->
            val value = bundle.get(key)
            if (value is Bundle) {
                findPath(value)?.let { return it }
            } else if (value is String) {
                findPath(value)?.let { return it }
            }
        }

        return null
    }

    /**
     * Malformed JSON is caught by runCatching and counts as no match.
     */
    private fun findPath(rawJson: String): String? {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null

        return runCatching { findPath(JSONObject(trimmed)) }.getOrNull()
    }

    private fun findPath(json: JSONObject): String? {
        json.keys().forEach { key ->
            if (key in pathKeys) {
                normalizeValue(json.opt(key))?.let { return it }
            }
        }

        json.keys().forEach { key ->
            when (val value = json.opt(key)) {
                is JSONObject -> findPath(value)?.let { return it }
                is String -> findPath(value)?.let { return it }
            }
        }

        return null
    }

    private fun normalizeValue(value: Any?): String? {
        val text = when (value) {
            null -> null
            is String -> value
            else -> value.toString()
        }?.trim()

        return text?.takeIf { it.isNotBlank() }
    }

    /**
     * Example: " /orders/5/?tab=a#top " becomes "orders/5". An input made only of slashes gives
     * null.
     */
    private fun normalizePath(rawPath: String): String? {
        val withoutQuery = rawPath.trim().substringBefore("?").substringBefore("#")
        val normalized = withoutQuery.trim('/')
        if (normalized.isBlank()) return null
        if (normalized.startsWith("//")) return null

        // Only relative paths are accepted; anything carrying a scheme is rejected.
        val scheme = runCatching { Uri.parse(normalized).scheme }.getOrNull()
        if (scheme != null) return null

        return normalized
    }
}
