/*
 * Renders intent contents as short strings for push-open log messages. summarizeExtras lists each
 * extra's key and value type, without the value itself. summarizePushFields picks known push keys
 * from the extras and the data URI and shows their values through formatSafeValue.
 */
package com.allara.app

import android.content.Intent
import android.os.Bundle

object PushOpenDebug {
    fun log(message: String) {
    }

    fun logIntent(stage: String, intent: Intent?) {
    }

    fun summarizeExtras(intent: Intent?): String {
        val bundle = intent?.extras ?: return "none"
        return summarizeBundle(bundle)
    }

    private fun summarizeBundle(bundle: Bundle): String {
        // Example: extras {path="a", id=5} give [id:Integer, path:String]. A null value, or a get
        // that throws, shows as key:null.
        return bundle.keySet()
            .sorted()
            .joinToString(prefix = "[", postfix = "]") { key ->
                val value = runCatching { bundle.get(key) }.getOrNull()
                "$key:${value?.javaClass?.simpleName ?: "null"}"
            }
    }

    private fun summarizePushFields(intent: Intent?): String {
        val parts = mutableListOf<String>()
        val extras = intent?.extras
        if (extras != null) {
            listOf(
                "device_notification_id",
                "deviceNotificationId",
                "notification_id",
                "notificationId",
                "push_id",
                "pushId",
                "path",
                "collapse_key",
                "google.message_id",
                "google.sent_time",
                "google.ttl",
                "from"
            ).forEach { key ->
                val value = runCatching { extras.get(key) }.getOrNull()
                if (value != null) {
                    parts += "$key=${formatSafeValue(key, value)}"
                }
            }
        }

        // The URI uses a shorter key list, and its entries carry a uri. prefix to tell them apart
        // from extras.
        intent?.data?.let { uri ->
            listOf("device_notification_id", "notification_id", "push_id", "path").forEach { key ->
                val value = uri.getQueryParameter(key)?.takeIf { it.isNotBlank() }
                if (value != null) {
                    parts += "uri.$key=${formatSafeValue(key, value)}"
                }
            }
        }

        // Gives "none" when nothing matched, otherwise a list such as [push_id=9,
        // uri.path=tasks/1].
        return if (parts.isEmpty()) "none" else parts.joinToString(prefix = "[", postfix = "]")
    }

    /**
     * The key test is a case-insensitive substring match, so push_path and redirectUrl also lose
     * their query and fragment. Example: path=/a/b?token=x#f shows as /a/b. Every value is cut to
     * at most 120 characters.
     */
    private fun formatSafeValue(key: String, value: Any): String {
        val raw = value.toString()
        val safe = when {
            key.lowercase().contains("path") -> raw.substringBefore("?").substringBefore("#")
            key.lowercase().contains("url") -> raw.substringBefore("?").substringBefore("#")
            else -> raw
        }
        return safe.take(120)
    }
}
