/*
 * Checks the rules of NativeSentryDiagnostics. It covers which data keys are redacted,
 * fingerprinted or capped, and how URLs are stripped. It covers which WebView console errors and
 * navigation failures are reported, and how HTTP status and biometric event names map to record
 * kind and level. Records are read through lastRecordedForTests, so each check reads the record
 * right after the call that made it.
 */
package com.allara.app

import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeSentryDiagnosticsTest {

    /**
     * Throws a NullPointerException when nothing has been recorded.
     */
    private fun last() = NativeSentryDiagnostics.lastRecordedForTests()!!

    @Test
    fun valuesAreRedactedOrFingerprintedByKeyAndCapped() {
        val data = NativeSentryDiagnostics.sanitizedData(
            mapOf(
                "Cookie" to "a=b", "fcm_token" to "t", "pin" to "1234", "pin_route" to "enter",
                "session_device_id" to "abc", "note" to "x".repeat(300), "empty" to "", "none" to null
            )
        )
        // Cookie, fcm_token and pin all become "redacted".
        assertEquals("redacted", data["Cookie"])
        assertEquals("redacted", data["fcm_token"])
        assertEquals("redacted", data["pin"])
        // pin_route is kept, so a key that merely starts with pin is not redacted.
        assertEquals("enter", data["pin_route"])
        // Device identifiers are replaced by a fingerprint of the raw value.
        assertEquals("fingerprint:${NativeSentryDiagnostics.fingerprint("abc")}", data["session_device_id"])
        // A 300-character value is cut to 200.
        assertEquals(200, data["note"]!!.length)
        // Empty and null values are dropped rather than stored.
        assertFalse(data.containsKey("empty") || data.containsKey("none"))
    }

    @Test
    fun urlsLoseUserQueryAndFragmentAndFingerprintsAreShortHex() {
        // Whitespace is trimmed and user info, query and fragment are removed, while scheme, host,
        // port and path remain.
        assertEquals("https://h.example:8443/a/b", NativeSentryDiagnostics.sanitizedUrl(" https://u:p@h.example:8443/a/b?t=1#x "))
        // Text that is not a URL still loses everything from ? or # on.
        assertEquals("not a url", NativeSentryDiagnostics.sanitizedUrl("not a url?t=1#x"))
        assertNull(NativeSentryDiagnostics.sanitizedUrl(" "))
        assertTrue(NativeSentryDiagnostics.fingerprint("device").matches(Regex("[0-9a-f]{16}")))
        // An empty input gives the literal "empty" instead of a hash.
        assertEquals("empty", NativeSentryDiagnostics.fingerprint(""))
    }

    @Test
    fun consoleErrorsAreCapturedOnlyForAppFaults() {
        // An uncaught error from the app's own script bundle is captured.
        assertTrue(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("Uncaught TypeError: x is undefined", "https://hrm.app.example/static/js/main.js"))
        // Errors from the Sentry vendor bundle and from scripts on other hosts are ignored.
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("Uncaught TypeError", "https://mc.yandex.ru/metrika/tag.js"))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("Failed to fetch sentry", "https://h.example/static/js/vendor-sentry-1.js"))
        // Messages already marked [Filtered], network fetch errors, warnings and blank messages
        // are all skipped.
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("TypeError [Filtered]", "https://h.example/a.js"))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("FetchError: check your connection", "https://h.example/a.js"))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError("Warning: something", "https://h.example/a.js"))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewConsoleError(" ", "https://h.example/a.js"))
    }

    @Test
    fun navigationFailuresFromConnectivityAreNotCaptured() {
        // Timeouts and lost connectivity count as network conditions, not app faults.
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewNavigationFailure(WebViewClient.ERROR_TIMEOUT, null))
        assertFalse(NativeSentryDiagnostics.shouldCaptureWebViewNavigationFailure(WebViewClient.ERROR_UNKNOWN, "net::ERR_INTERNET_DISCONNECTED"))
        assertTrue(NativeSentryDiagnostics.shouldCaptureWebViewNavigationFailure(WebViewClient.ERROR_UNKNOWN, "net::ERR_FAILED"))
        // With neither code nor description the failure is still captured.
        assertTrue(NativeSentryDiagnostics.shouldCaptureWebViewNavigationFailure(null, null))
    }

    @Test
    fun serverErrorsBecomeEventsAndBiometricLevelsFollowTheSuffix() {
        // A 5xx response becomes an ERROR event, while 404 becomes a WARNING breadcrumb.
        NativeSentryDiagnostics.webViewHttpError(503, "https://h.example/")
        assertEquals(NativeSentryDiagnosticRecord.Kind.EVENT, last().kind)
        assertEquals(NativeSentryDiagnosticRecord.Level.ERROR, last().level)
        NativeSentryDiagnostics.webViewHttpError(404, "https://h.example/")
        assertEquals(NativeSentryDiagnosticRecord.Kind.BREADCRUMB, last().kind)
        assertEquals(NativeSentryDiagnosticRecord.Level.WARNING, last().level)

        // A name ending in _cancelled gives WARNING and keeps the error description in data;
        // _shown gives INFO.
        NativeSentryDiagnostics.biometricLifecycle("biometry_cancelled", errorCode = 10, errorDescription = "closed")
        assertEquals(NativeSentryDiagnosticRecord.Level.WARNING, last().level)
        assertEquals("closed", last().data["error_description"])
        NativeSentryDiagnostics.biometricLifecycle("biometry_prompt_shown")
        assertEquals(NativeSentryDiagnosticRecord.Level.INFO, last().level)
    }

    @Test
    fun recordsCarryTheCurrentDiagnosticCode() {
        val app = RuntimeEnvironment.getApplication()
        // configureScope picks up the current diagnostic code, which later records carry in both
        // data and tags.
        NativeSentryDiagnostics.configureScope(app)
        NativeSentryDiagnostics.webViewCreated("https://h.example/?token=secret")

        val code = DeviceManager.getDiagnosticCode(app)
        assertEquals(code, last().data["diagnostic_code"])
        assertEquals(code, last().tags["diagnostic_code"])
        // The url data is sanitized, so the token query is gone.
        assertEquals("https://h.example/", last().data["url"])
    }
}
