/*
 * Checks under Robolectric that the app starts as KonsolApplication with Sentry enabled, and that
 * the package's launcher Intent opens WelcomeActivity with its login button visible. The launcher
 * activity is looked up from the manifest rather than named, so changing the launcher entry
 * changes what this test starts.
 */
package com.allara.app

import android.app.Activity
import android.view.View
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    @Test
    fun launcherIntentStartsApplicationAndWelcomeScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is KonsolApplication)
        assertTrue(Sentry.isEnabled())

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()

        assertTrue(activity is WelcomeActivity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginButton).visibility)
    }
}
