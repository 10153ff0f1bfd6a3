package com.allara.app

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Tells the backend that this device's session ends: DELETE {baseUrl}/api/device-sessions/{deviceId}
 * with the WebView's cookies for baseUrl.
 */
object DeviceSessionApi {
    private const val TIMEOUT_MS = 15_000

    /**
     * The device id and cookies are read on the caller's thread, before a logout rotates or clears
     * them; the request itself runs on a background thread. Nothing is thrown into the caller.
     */
    fun deleteSession(context: Context, baseUrl: String) {
        val traceId = LogoutDebug.newTraceId("deleteSession")
        try {
            val deviceId = DeviceManager.getDeviceId(context)
            val url = baseUrl.trimEnd('/') + "/api/device-sessions/" + Uri.encode(deviceId)
            val cookie = runCatching { CookieManager.getInstance().getCookie(baseUrl) }.getOrNull()
            LogoutDebug.log(
                traceId,
                "DeviceSessionApi.deleteSession",
                "start deviceId=${LogoutDebug.idSummary(deviceId)} ${LogoutDebug.cookieSummary(baseUrl)}"
            )
            thread(name = "device-session-delete") {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "DELETE"
                        connection.connectTimeout = TIMEOUT_MS
                        connection.readTimeout = TIMEOUT_MS
                        if (!cookie.isNullOrBlank()) {
                            connection.setRequestProperty("Cookie", cookie)
                        }
                        val status = connection.responseCode
                        LogoutDebug.log(traceId, "DeviceSessionApi.deleteSession", "done status=$status")
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    LogoutDebug.log(traceId, "DeviceSessionApi.deleteSession", "failed ${e::class.java.simpleName}")
                }
            }
        } catch (e: Exception) {
            LogoutDebug.log(traceId, "DeviceSessionApi.deleteSession", "not sent ${e::class.java.simpleName}")
        }
    }
}
