/*
 * Tests how LaunchSourceLogger labels an Intent's launch source and how copyLaunchContext moves
 * that context onto another Intent. The source is chosen in a fixed order. A non-blank explicit
 * extra comes first, then a push marker extra, then a data URI, then the launcher category. If
 * none applies, the result is unknown.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchSourceLoggerTest {

    private val link = Uri.parse("https://hrm.app.example/public/tasks/1")

    @Test
    fun sourceIsExplicitThenPushThenDeeplinkThenLauncher() {
        assertEquals("unknown", LaunchSourceLogger.resolveSource(null))
        // The explicit "sms" wins even though the intent also carries a pushId marker and a link.
        assertEquals("sms", LaunchSourceLogger.resolveSource(
            Intent(Intent.ACTION_VIEW, link).putExtra(LaunchSourceLogger.EXTRA_NATIVE_LAUNCH_SOURCE, "sms").putExtra("pushId", "1")
        ))
        // A blank explicit value counts as absent, so the gcm.n.e marker decides.
        assertEquals("push", LaunchSourceLogger.resolveSource(
            Intent(Intent.ACTION_VIEW, link).putExtra(LaunchSourceLogger.EXTRA_NATIVE_LAUNCH_SOURCE, " ").putExtra("gcm.n.e", "1")
        ))
        assertEquals("push", LaunchSourceLogger.resolveSource(Intent().putExtra("Notification_ID", "1")))
        // A data URI gives deeplink even when the action and category look like a launcher start.
        assertEquals("deeplink", LaunchSourceLogger.resolveSource(
            Intent(Intent.ACTION_MAIN, link).addCategory(Intent.CATEGORY_LAUNCHER)
        ))
        assertEquals("launcher", LaunchSourceLogger.resolveSource(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ))
        // MAIN with no launcher category and no data matches none of the rules.
        assertEquals("unknown", LaunchSourceLogger.resolveSource(Intent(Intent.ACTION_MAIN)))
    }

    @Test
    fun copyCarriesTheLaunchContextAndItsSource() {
        val from = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE).putExtra("google.message_id", "m1")
        val to = LaunchSourceLogger.copyLaunchContext(from, Intent())

        assertEquals(Intent.ACTION_VIEW, to.action)
        assertEquals(link, to.data)
        assertTrue(to.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("m1", to.getStringExtra("google.message_id"))
        // Besides action, data, categories and extras, the copy gains the resolved source and a
        // from-push flag.
        assertEquals("push", to.getStringExtra(LaunchSourceLogger.EXTRA_NATIVE_LAUNCH_SOURCE))
        assertTrue(to.getBooleanExtra(LaunchSourceLogger.EXTRA_NATIVE_LAUNCH_FROM_PUSH, false))

        // A source already set explicitly survives a second copy rather than being worked out
        // again from the push marker.
        val again = LaunchSourceLogger.copyLaunchContext(to.putExtra(LaunchSourceLogger.EXTRA_NATIVE_LAUNCH_SOURCE, "sms"), Intent())
        assertEquals("sms", again.getStringExtra(LaunchSourceLogger.EXTRA_NATIVE_LAUNCH_SOURCE))
    }
}
