/*
 * Keeps the id of the notification that opened the app until the web layer acknowledges that it
 * tracked the open. captureLaunchIntent finds the id in the launch Intent and stores it, with a
 * UTC timestamp, in private SharedPreferences. takeForWeb hands the id out at most once per
 * process, and confirmTracked removes it when the acknowledged id matches. The
 * deliveredInThisProcess flag links the three calls: capture and confirm reset it, and take sets
 * it. An id that was handed out but never confirmed therefore stays stored and is offered again
 * after the process restarts.
 */
package com.allara.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PushOpenContextStore {
    private const val PREFS_NAME = "push_open_context"
    private const val KEY_DEVICE_NOTIFICATION_ID = "device_notification_id"
    private const val KEY_OPENED_AT = "opened_at"

    /**
     * Held only in memory, so each new process starts with it false and may deliver a still-stored
     * id again.
     */
    @Volatile
    private var deliveredInThisProcess: Boolean = false

    /**
     * Alias key names searched in extras, in nested JSON and in the URI query; the first match in
     * set order with a usable value wins.
     */
    private val deviceNotificationIdKeys = setOf(
        KEY_DEVICE_NOTIFICATION_ID,
        "deviceNotificationId",
        "deviceNotificationID",
        "notification_id",
        "notificationId",
        "push_id",
        "pushId"
    )

    /**
     * Returns early for SMS app-link intents and for builds whose application id is not listed.
     * When no id is found, any earlier stored id is left in place; a new id overwrites it.
     */
    fun captureLaunchIntent(context: Context, intent: Intent?) {
        if (SmsAppLinkResolver.isAppLinkIntent(intent)) return
        PushOpenDebug.logIntent("captureLaunchIntent:start appId=${BuildConfig.APPLICATION_ID}", intent)
        if (!isMainKonsolApplication()) {
            PushOpenDebug.log("captureLaunchIntent:skip unsupported appId=${BuildConfig.APPLICATION_ID}")
            return
        }

        val deviceNotificationId = extractDeviceNotificationId(intent)
        if (deviceNotificationId.isNullOrBlank()) {
            PushOpenDebug.log(
                "captureLaunchIntent:no device_notification_id extras=" +
                    PushOpenDebug.summarizeExtras(intent) +
                    " source=" +
                    LaunchSourceLogger.resolveSource(intent)
            )
            return
        }

        val openedAt = nowIso8601()
        prefs(context)
            .edit()
            .putString(KEY_DEVICE_NOTIFICATION_ID, deviceNotificationId)
            .putString(KEY_OPENED_AT, openedAt)
            .apply()
        // Re-arms delivery, so the new id reaches the web even if an earlier id was already handed
        // out in this process.
        deliveredInThisProcess = false
        PushOpenDebug.log("captureLaunchIntent:stored device_notification_id=$deviceNotificationId opened_at=$openedAt")
    }

    /**
     * Missing opened_at is replaced by the current time, but that time is not written back.
     */
    fun takeForWeb(context: Context): PendingPushOpenContext? {
        if (deliveredInThisProcess) {
            PushOpenDebug.log("takeForWeb:skip already delivered in this process")
            return null
        }

        val storedPrefs = prefs(context)
        val deviceNotificationId = storedPrefs.getString(KEY_DEVICE_NOTIFICATION_ID, null)
            ?.takeIf { it.isNotBlank() }
            ?: run {
                PushOpenDebug.log("takeForWeb:no pending device_notification_id")
                return null
            }

        val openedAt = storedPrefs.getString(KEY_OPENED_AT, null)?.takeIf { it.isNotBlank() } ?: nowIso8601()
        // Set before returning, so a second call in the same process returns null while the id is
        // still stored.
        deliveredInThisProcess = true
        PushOpenDebug.log("takeForWeb:deliver device_notification_id=$deviceNotificationId opened_at=$openedAt")
        return PendingPushOpenContext(deviceNotificationId, openedAt)
    }

    /**
     * A null or blank ack id clears whatever is stored. A different non-blank id leaves storage
     * alone and returns false. Example: with "77" stored, an ack of "78" gives false, and an ack
     * of null clears it and gives true.
     */
    fun confirmTracked(context: Context, deviceNotificationId: String?): Boolean {
        val storedPrefs = prefs(context)
        val storedId = storedPrefs.getString(KEY_DEVICE_NOTIFICATION_ID, null)
            ?.takeIf { it.isNotBlank() }
            ?: run {
                PushOpenDebug.log("confirmTracked:no stored id ack_id=${deviceNotificationId ?: "none"}")
                return false
            }

        if (!deviceNotificationId.isNullOrBlank() && deviceNotificationId != storedId) {
            PushOpenDebug.log("confirmTracked:id mismatch stored=$storedId ack_id=$deviceNotificationId")
            return false
        }

        prefs(context)
            .edit()
            .remove(KEY_DEVICE_NOTIFICATION_ID)
            .remove(KEY_OPENED_AT)
            .apply()
        deliveredInThisProcess = false
        PushOpenDebug.log("confirmTracked:cleared device_notification_id=$storedId ack_id=${deviceNotificationId ?: "none"}")
        return true
    }

    /**
     * Extras come first, then the data URI's query parameters. A URI value is returned untrimmed.
     */
    private fun extractDeviceNotificationId(intent: Intent?): String? {
        if (intent == null) return null

        intent.extras?.let { extras ->
            findDeviceNotificationId(extras)?.let { id ->
                PushOpenDebug.log("extractDeviceNotificationId:found in extras id=$id")
                return id
            }
        }

        intent.data?.let { uri ->
            deviceNotificationIdKeys.firstNotNullOfOrNull { key ->
                uri.getQueryParameter(key)?.takeIf { it.isNotBlank() }?.let { value -> key to value }
            }?.let { (key, value) ->
                PushOpenDebug.log("extractDeviceNotificationId:found in uri key=$key id=$value")
                return value
            }
        }

        return null
    }

    /**
     * Same two-pass order as the path lookup: direct keys at this level first, then nested Bundles
     * and brace-wrapped JSON strings.
     */
    private fun findDeviceNotificationId(bundle: Bundle): String? {
        bundle.keySet().forEach { key ->
            val value = bundle.get(key)
            if (key in deviceNotificationIdKeys) {
                normalizeId(value)?.let { return it }
            }
        }

        bundle.keySet().forEach { key ->
            when (val value = bundle.get(key)) {
                is Bundle -> findDeviceNotificationId(value)?.let { return it }
                is String -> findDeviceNotificationId(value)?.let { return it }
            }
        }

        return null
    }

    private fun findDeviceNotificationId(rawJson: String): String? {
        val trimmed = rawJson.trim()
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null

        return runCatching { findDeviceNotificationId(JSONObject(trimmed)) }.getOrNull()
    }

    private fun findDeviceNotificationId(json: JSONObject): String? {
        json.keys().forEach { key ->
            if (key in deviceNotificationIdKeys) {
                normalizeId(json.opt(key))?.let { return it }
            }
        }

        json.keys().forEach { key ->
            when (val value = json.opt(key)) {
                is JSONObject -> findDeviceNotificationId(value)?.let { return it }
                is String -> findDeviceNotificationId(value)?.let { return it }
            }
        }

        return null
    }

    /**
     * Numbers go through toLong, so 12.9 becomes "12" and 5 stays "5". Other values are trimmed,
     * and a blank value gives null.
     */
    private fun normalizeId(value: Any?): String? {
        return when (value) {
            null -> null
            is Number -> value.toLong().toString()
            else -> value.toString().trim().takeIf { it.isNotBlank() }
        }
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun isMainKonsolApplication(): Boolean {
        // Capture runs only when the build's application id exactly equals one of these values.
        return BuildConfig.APPLICATION_ID in setOf(
            "com.allara.app",
            "com.allara.allara",
            "com.allara.rustore",
            "com.konsolru.hrm",
            "com.konsolru.hrm.rustore"
        )
    }

    /**
     * Formats the current instant in UTC with milliseconds and a literal Z suffix. A new formatter
     * is made on each call, so no SimpleDateFormat instance is shared between threads.
     */
    private fun nowIso8601(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }
}
