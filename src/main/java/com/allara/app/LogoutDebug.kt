package com.allara.app

import android.util.Log
import android.webkit.CookieManager
import java.util.concurrent.atomic.AtomicInteger

/**
 * Logout tracing helper.
 *
 * Enable with:
 *   Set tag "LOGOUT_TRACE" log level to DEBUG, e.g.
 *   adb shell setprop log.tag.LOGOUT_TRACE DEBUG
 *
 * Notes:
 * - Never prints cookie values (prints length only); identifiers are shortened by idSummary.
 * - All Log calls are gated by Log.isLoggable.
 */
object LogoutDebug {
  const val TAG = "LOGOUT_TRACE"
  private val counter = AtomicInteger(0)

  private fun enabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

  /**
   * Returns "" when tracing is disabled. Origin is cut to 24 characters. With origin "logout" and
   * counter 26, the id reads "logout-<millis in hex>-1a".
   */
  fun newTraceId(origin: String): String {
    if (!enabled()) return ""
    val id = counter.incrementAndGet()
    val t = System.currentTimeMillis().toString(16)
    return "${origin.take(24)}-$t-${id.toString(16)}"
  }

  fun threadLabel(): String = "${Thread.currentThread().name}#${Thread.currentThread().id}"

  /**
   * Logs only the cookie length. CookieManager exceptions become text instead of propagating.
   */
  fun cookieSummary(url: String?): String {
    if (!enabled()) return "disabled"
    if (url.isNullOrBlank()) return "url=null"
    return try {
      val c = CookieManager.getInstance().getCookie(url)
      if (c.isNullOrBlank()) "url=$url cookie=empty"
      else "url=$url cookieLen=${c.length}"
    } catch (e: Exception) {
      "url=$url cookie=error:${e::class.java.simpleName}"
    }
  }

  fun idSummary(value: String?): String {
    if (value.isNullOrBlank()) return "<empty>"
    // Keep short, avoid leaking real identifiers fully.
    if (value.length <= 4) return "<redacted>"
    // For example, "abcd1234wxyz" becomes "abcd...wxyz".
    return value.take(4) + "..." + value.takeLast(4)
  }

  fun log(traceId: String, tag: String, message: String) {
    if (!enabled()) return
    Log.d(TAG, "[$traceId][$tag][${threadLabel()}] $message")
  }
}
