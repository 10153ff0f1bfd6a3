/*
 * Tests DeviceManager against its private device_prefs file, seeding stored values directly to set
 * up each case. The cases cover a stable device id and its rotation together with the diagnostic
 * code, repair of a stored invalid code, and reuse of cached device info with the current version
 * written back. They also cover rebuilding a malformed cache from Build values and escaping of
 * values inside the injected script.
 */
package com.allara.app

import android.content.Context
import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same file and keys that DeviceManager reads, so writes here act as stored state;
     * commit makes each write land before the call under test.
     */
    private val prefs = app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

    @Test
    fun deviceIdIsStableUntilRotatedTogetherWithTheCode() {
        // Two reads must return the same id; rotation must change both the id and the diagnostic
        // code, and the new code must still pass DiagnosticCode.isValid.
        val id = DeviceManager.getDeviceId(app)
        assertEquals(id, DeviceManager.getDeviceId(app))
        val code = DeviceManager.getDiagnosticCode(app)

        val newId = DeviceManager.generateNewDeviceId(app)
        assertNotEquals(id, newId)
        assertEquals(newId, DeviceManager.getDeviceId(app))
        assertNotEquals(code, DeviceManager.getDiagnosticCode(app))
        assertTrue(DiagnosticCode.isValid(DeviceManager.getDiagnosticCode(app)))
    }

    @Test
    fun storedInvalidCodeIsReplaced() {
        prefs.edit().putString("diagnostic_code", "bad").commit()
        val code = DeviceManager.getDiagnosticCode(app)
        assertTrue(DiagnosticCode.isValid(code))
        assertEquals(code, prefs.getString("diagnostic_code", null))
    }

    @Test
    fun cachedInfoKeepsDeviceFieldsAndIsRewrittenWithCurrentVersion() {
        // The cache holds a stale version 0.9. The manufacturer must be kept, the version must
        // become the test build's 1.0.0, and the cache must be written back with that version.
        val cached = """{"manufacturer":"Acme","os":"Android","model":"X1","version":"0.9","applicationName":"App"}"""
        prefs.edit().putString("device_info", cached).commit()

        val info = DeviceManager.getDeviceInfo(app)
        assertEquals("Acme", info.manufacturer)
        assertEquals("1.0.0", info.version)
        assertEquals("1.0.0", JSONObject(prefs.getString("device_info", null)!!).getString("version"))
    }

    @Test
    fun malformedCacheIsRebuiltFromTheDevice() {
        // Text that is not valid JSON falls back to the Build values and overwrites the cache.
        prefs.edit().putString("device_info", "{not json").commit()
        val info = DeviceManager.getDeviceInfo(app)
        assertEquals(Build.MANUFACTURER, info.manufacturer)
        assertEquals(Build.MODEL, JSONObject(prefs.getString("device_info", null)!!).getString("model"))
    }

    @Test
    fun injectedScriptQuotesItsValues() {
        // An id with a quote and a closing script tag must appear escaped as id\"<\/script>, so it
        // can end neither the JS string nor a surrounding script element.
        prefs.edit().putString("device_id", "id\"</script>").commit()
        val script = DeviceManager.createInjectedJavaScript(app)
        assertTrue(script.contains("deviceId: \"id\\\"<\\/script>\""))
        assertTrue(script.contains("diagnosticCode: \"${DeviceManager.getDiagnosticCode(app)}\""))
    }
}
