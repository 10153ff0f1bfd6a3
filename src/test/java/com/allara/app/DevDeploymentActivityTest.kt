/*
 * Drives the dev deployment selector end to end under Robolectric. Each test first marks the app
 * debuggable, since ConfigManager counts only debuggable builds as dev builds. The helper then
 * requires a fresh WelcomeActivity to start the selector, picks the QA option, types a URL and
 * saves. One test checks that a valid URL becomes the loaded config and returns to the welcome
 * screen with the skip flag. The other checks that a URL without a scheme leaves an error, saves
 * nothing and keeps the screen open.
 */
package com.allara.app

import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevDeploymentActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun makeDevBuild() {
        // This is set in @Before, so it is in place before WelcomeActivity decides whether to open
        // the selector.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    private fun selectorWithQaUrl(url: String): DevDeploymentActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val selectorIntent = shadowOf(welcome).nextStartedActivity
        assertEquals(DevDeploymentActivity::class.java.name, selectorIntent.component!!.className)

        val selector = Robolectric.buildActivity(DevDeploymentActivity::class.java, selectorIntent).setup().get()
        selector.findViewById<View>(R.id.qaOption).performClick()
        assertEquals(View.VISIBLE, selector.findViewById<View>(R.id.qaUrlContainer).visibility)
        selector.findViewById<EditText>(R.id.qaUrlInput).setText(url)
        selector.findViewById<View>(R.id.saveButton).performClick()
        return selector
    }

    @Test
    fun savedQaUrlIsServedByLoadConfigAndWelcomeSkipsSelector() {
        val selector = selectorWithQaUrl("https://qa7.front.example")

        assertEquals("https://qa7.front.example", ConfigManager.loadConfig(app).webViewUrl)
        val next = shadowOf(selector).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(WelcomeActivity.EXTRA_SKIP_DEPLOYMENT_SELECTOR, false))
        assertTrue(selector.isFinishing)
    }

    @Test
    fun qaUrlWithoutSchemeShowsErrorAndSavesNothing() {
        // Uri.parse finds no scheme in this text, so save returns before anything is stored.
        val selector = selectorWithQaUrl("qa7.front.example")

        assertEquals(selector.getString(R.string.qa_url_error), selector.findViewById<EditText>(R.id.qaUrlInput).error)
        assertFalse(ConfigManager.hasSavedDevDeployment(app))
        assertFalse(selector.isFinishing)
    }
}
