/*
 * Checks that DeviceSessionApi.deleteSession sends an HTTP DELETE for the current device id along
 * with the WebView cookies. It also checks that a refused connection does not crash a background
 * thread. The first test runs a JDK HttpServer on loopback and waits on a queue that its handler
 * fills. The second replaces the default uncaught exception handler while the worker thread named
 * device-session-delete runs to its end.
 */
package com.allara.app

import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceSessionApiTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deleteSessionSendsDeleteWithDeviceIdAndCookies() {
        val received = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which server.address.port reads back below.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            received.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Cookie")}")
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val baseUrl = "http://127.0.0.1:${server.address.port}"
            CookieManager.getInstance().setCookie(baseUrl, "session=abc")
            DeviceSessionApi.deleteSession(app, baseUrl)

            val expected = "DELETE /api/device-sessions/${DeviceManager.getDeviceId(app)} session=abc"
            // poll waits up to ten seconds because the request arrives from another thread; null
            // means nothing came in time.
            assertEquals(expected, received.poll(10, TimeUnit.SECONDS))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refusedConnectionDoesNotThrow() {
        val uncaught = LinkedBlockingQueue<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught.add(error) }
        try {
            // Binding port 0 and closing the socket at once leaves a loopback port with no
            // listener, so the connection is refused.
            val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            DeviceSessionApi.deleteSession(app, "http://127.0.0.1:$closedPort")
            // Joining the worker first means any exception it threw has reached the handler before
            // the assertion.
            Thread.getAllStackTraces().keys
                .filter { it.name == "device-session-delete" }
                .forEach { it.join(10_000) }
            assertTrue(uncaught.isEmpty())
        } finally {
            // Restoring the previous handler keeps this test's handler from swallowing errors in
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
