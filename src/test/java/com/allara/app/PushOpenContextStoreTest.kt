/*
 * Checks how PushOpenContextStore captures a notification id from a launch Intent and hands it to
 * the web layer. capture() stores from an intent and then reads the raw value from the
 * push_open_context preferences, so each assertion sees what was persisted. After a capture,
 * takeForWeb returns the pending context once, and confirmTracked clears it only for a matching or
 * blank id.
 */
package com.allara.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushOpenContextStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the preference directly, so the stored value is visible whatever takeForWeb has
     * returned.
     */
    private fun storedId(): String? =
        app.getSharedPreferences("push_open_context", Context.MODE_PRIVATE).getString("device_notification_id", null)

    private fun capture(intent: Intent): String? {
        PushOpenContextStore.captureLaunchIntent(app, intent)
        return storedId()
    }

    @Test
    fun idIsFoundInExtrasNestedBundlesJsonStringsAndTheUri() {
        // Ids come back as trimmed strings whatever their form: a Long extra, a padded string in a
        // nested Bundle, a number in a JSON string, or a query parameter on the data URI. Each
        // case uses a different key spelling.
        assertEquals("41", capture(Intent().putExtra("deviceNotificationId", 41L)))
        assertEquals("42", capture(Intent().putExtra("data", Bundle().apply { putString("push_id", " 42 ") })))
        assertEquals("43", capture(Intent().putExtra("payload", """{"meta":{"notification_id":43}}""")))
        assertEquals("44", capture(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/?pushId=44"))))
        // A key at the top level wins over a nested one.
        assertEquals("45", capture(Intent().putExtra("payload", """{"pushId":"99"}""").putExtra("pushId", "45")))
    }

    @Test
    fun appLinkIntentsAreSkipped() {
        // An intent flagged as an app link stores nothing, even though it carries pushId.
        val link = Intent().putExtra(SmsAppLinkResolver.EXTRA_APP_LINK, true).putExtra("pushId", "7")
        assertNull(capture(link))
    }

    @Test
    fun contextGoesToTheWebOncePerProcessUntilConfirmed() {
        capture(Intent().putExtra("pushId", "7"))
        val pending = PushOpenContextStore.takeForWeb(app)!!
        assertEquals("7", pending.deviceNotificationId)
        // openedAt is a UTC timestamp with milliseconds.
        assertTrue(pending.openedAt.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        // A second take in the same process returns null, although the id is still stored.
        assertNull(PushOpenContextStore.takeForWeb(app))

        // A mismatched id returns false and leaves the store alone; a match clears it, and
        // confirming again after that returns false.
        assertFalse(PushOpenContextStore.confirmTracked(app, "8"))
        assertEquals("7", storedId())
        assertTrue(PushOpenContextStore.confirmTracked(app, "7"))
        assertNull(storedId())
        assertFalse(PushOpenContextStore.confirmTracked(app, "7"))
    }

    @Test
    fun blankAcknowledgementClearsTheStoredId() {
        capture(Intent().putExtra("pushId", "9"))
        // A blank id counts as confirmation: it returns true and clears whatever was stored, so
        // takeForWeb has nothing left.
        assertTrue(PushOpenContextStore.confirmTracked(app, " "))
        assertNull(storedId())
        assertNull(PushOpenContextStore.takeForWeb(app))
    }
}
