/*
 * Drives PostMessageHandler with raw strings and checks which callbacks fire and which downloads
 * get queued. Every callback appends a tag to calls, so each test asserts the full ordered list of
 * reactions. post() idles the main looper after each message, so main-thread work from the handler
 * has finished before the next message or assertion. Download requests are read back from the
 * DownloadManager shadow in the order they were enqueued.
 */
package com.allara.app

import android.app.DownloadManager
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PostMessageHandlerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty log and sees
     * only its own calls.
     */
    private val calls = mutableListOf<String>()
    private val handler = PostMessageHandler(
        context = app,
        webView = WebView(app),
        onLogout = { _, source -> calls += "logout:$source" },
        onAuthorized = { calls += "authorized" },
        onUserName = { calls += "user_name:$it" },
        onWebBootstrapStarted = { calls += "started" },
        onWebReady = { calls += "ready" },
        onWebBootstrapFailed = { calls += "failed" },
        onPinRequired = { calls += "pin" },
        onPushOpenContextRequested = { calls += "context" },
        onPushOpenTracked = { calls += "tracked:$it" }
    )

    private fun post(message: String) {
        handler.postMessage(message)
        // Runs main-thread work queued by postMessage; without this the callbacks could land after
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A getter rather than a stored value, so each read fetches the shadow of the application's
     * DownloadManager afresh.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Test
    fun prefixedJsonAndPlainTextMessagesReachTheirActions() {
        // The action is found after a text prefix here, and as a bare word inside plain text in
        // the next three lines. The unknown JSON action fires nothing, so only four entries are
        // expected.
        post("""Sending to Android: {"action":"webBootstrapStarted"}""")
        post("page is webReady")
        post("webBootstrapFailed")
        post("please logout")
        post("""{"action":"unknownAction"}""")
        assertEquals(listOf("started", "ready", "failed", "logout:webview_postMessage"), calls)
    }

    @Test
    fun userNameIsSavedAndRepeatedLifecycleMessagesAreSkipped() {
        PinManager.savePin(app, "1234")
        // The payload is a JSON string inside the outer JSON, so the handler has to parse it a
        // second time.
        val named = """{"action":"user_name","payload":"{\"user_name\":\"Анна\"}"}"""
        post(named)
        // The identical repeat adds nothing to calls; the changed name fires again and overwrites
        // the stored name.
        post(named)
        post(named.replace("Анна", "Олег"))
        assertEquals("Олег", PinManager.getUserName(app))
        assertEquals(listOf("user_name:Анна", "user_name:Олег"), calls)
    }

    @Test
    fun authorizedWithoutPinAsksForSetupOnce() {
        // With no PIN saved, authorized yields only the pin callback, and the later user_name
        // yields no callback at all. Setup is left flagged as in progress.
        post("""{"action":"authorized"}""")
        post("""{"action":"user_name","payload":"{\"user_name\":\"Анна\"}"}""")
        assertEquals(listOf("pin"), calls)
        assertEquals(true, PinManager.isPinSetupInProgress(app))
    }

    @Test
    fun acknowledgedIdIsReadFromItsFourPlaces() {
        // The id is read from a top-level number, a camelCase string under pushOpenContextAck, a
        // padded string in an object payload (trimmed to 7) and a number inside a string payload.
        // An empty payload still fires, with null.
        post("""{"action":"pushOpenTracked","device_notification_id":5}""")
        post("""{"action":"pushOpenContextAck","deviceNotificationId":"6"}""")
        post("""{"action":"pushOpenTracked","payload":{"device_notification_id":" 7 "}}""")
        post("""{"action":"pushOpenTracked","payload":"{\"deviceNotificationId\":8}"}""")
        post("""{"action":"pushOpenTracked","payload":{}}""")
        assertEquals(listOf("tracked:5", "tracked:6", "tracked:7", "tracked:8", "tracked:null"), calls)
    }

    @Test
    fun downloadNameComesFromContentDispositionStarFirstElseGetsMimeExtension() {
        // The disposition holds both filename and filename*. Decoding the query once leaves
        // filename* still percent-encoded, and the expected title shows that it is decoded and
        // wins over plain.txt.
        val star = "attachment%3B%20filename%3D%22plain.txt%22%3B%20filename*%3DUTF-8''%25D0%25BE%25D1%2582.pdf"
        post("""{"action":"downloadUrl","downloadUrl":"https://files.example/1?response-content-disposition=$star"}""")
        // Uses the url key instead of downloadUrl. The name report has no extension, so one comes
        // from the content type once its charset is dropped, giving report.csv and text/csv.
        post("""{"action":"downloadUrl","url":"https://files.example/2?response-content-type=text%2Fcsv%3B%20charset%3Dutf-8&response-content-disposition=inline%3B%20filename%3Dreport"}""")

        assertEquals("от.pdf", shadowOf(downloads.getRequest(0)).title)
        assertEquals("report.csv", shadowOf(downloads.getRequest(1)).title)
        assertEquals("text/csv", shadowOf(downloads.getRequest(1)).mimeType)
    }

    @Test
    fun downloadWithoutUrlEnqueuesNothing() {
        post("""{"action":"downloadUrl"}""")
        assertEquals(0, downloads.requestCount)
    }
}
