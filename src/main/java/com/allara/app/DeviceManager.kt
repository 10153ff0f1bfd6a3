/*
 * Keeps a per-install identifier, a diagnostic code and a cached device description in the private
 * "device_prefs" preferences, and turns them into a JavaScript snippet for a web page. getDeviceId
 * and getDiagnosticCode create and store their values on first read. generateNewDeviceId replaces
 * the id and rotates the diagnostic code to one that differs from the stored code. getDeviceInfo
 * rebuilds the description from stored JSON and rewrites the cache when the app name or version
 * changed; if there is no usable cache, it uses Build values. createInjectedJavaScript calls all
 * three getters, so its first call may write preferences.
 */
package com.allara.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import org.json.JSONObject

object DeviceManager {
    private const val DEVICE_ID_KEY = "device_id"
    private const val DEVICE_INFO_KEY = "device_info"
    private const val DIAGNOSTIC_CODE_KEY = "diagnostic_code"
    private const val PREFS_NAME = "device_prefs"

    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing value marks first use: a random UUID is stored and returned, and later calls
        // return that stored id.
        var id = prefs.getString(DEVICE_ID_KEY, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(DEVICE_ID_KEY, id).apply()
        }
        return id
    }

    fun generateNewDeviceId(context: Context): String {
        val id = UUID.randomUUID().toString()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The old code is read so the rotated one is certain to differ from it; a null previous
        // code accepts the first generated code.
        val previousCode = prefs.getString(DIAGNOSTIC_CODE_KEY, null)
        val nextCode = DiagnosticCode.generateDifferentFrom(previousCode)
        // The id and the code are written in one editor, so they are committed together.
        prefs.edit()
            .putString(DEVICE_ID_KEY, id)
            .putString(DIAGNOSTIC_CODE_KEY, nextCode)
            .apply()
        return id
    }

    /**
     * Locking on the object keeps two callers from both finding no valid code and each storing a
     * different one.
     */
    @Synchronized
    fun getDiagnosticCode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedCode = prefs.getString(DIAGNOSTIC_CODE_KEY, null)
        // Null or any value not matching the XXXX-XXXX alphabet pattern is replaced by a freshly
        // generated code.
        if (DiagnosticCode.isValid(storedCode)) {
            return storedCode!!
        }

        val code = DiagnosticCode.generate()
        prefs.edit().putString(DIAGNOSTIC_CODE_KEY, code).apply()
        return code
    }

    fun getDeviceInfo(context: Context): DeviceInfo {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val infoJson = prefs.getString(DEVICE_INFO_KEY, null)
        val applicationName = getCurrentApplicationName()

        if (infoJson != null) {
            // Invalid JSON or a missing manufacturer, os or model key throws, and the catch falls
            // through to rebuilding from Build values, which overwrites the cache.
            try {
                val obj = JSONObject(infoJson)
                val info = DeviceInfo(
                    manufacturer = obj.getString("manufacturer"),
                    os = obj.getString("os"),
                    model = obj.getString("model"),
                    version = BuildConfig.VERSION_NAME,
                    applicationName = applicationName
                )

                // Manufacturer, os and model come from the cache, but version and application name
                // always come from the current build. The cache is rewritten only when the stored
                // copies differ, for example after an update changes VERSION_NAME.
                if (
                    obj.optString("applicationName") == applicationName &&
                    obj.optString("version") == info.version
                ) {
                    return info
                }

                saveDeviceInfo(prefs, info)
                return info
            } catch (e: Exception) {}
        }

        val deviceInfo = DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            os = "Android",
            model = Build.MODEL,
            version = BuildConfig.VERSION_NAME,
            applicationName = applicationName
        )
        saveDeviceInfo(prefs, deviceInfo)
        return deviceInfo
    }

    private fun getCurrentApplicationName(): String {
        // A blank APPLICATION_NAME becomes "konsol", so the name compared with the cache is never
        // blank.
        return BuildConfig.APPLICATION_NAME.ifBlank { "konsol" }
    }

    private fun saveDeviceInfo(
        prefs: SharedPreferences,
        deviceInfo: DeviceInfo
    ) {
        val obj = JSONObject()
        obj.put("manufacturer", deviceInfo.manufacturer)
        obj.put("os", deviceInfo.os)
        obj.put("model", deviceInfo.model)
        obj.put("version", deviceInfo.version)
        obj.put("applicationName", deviceInfo.applicationName)
        prefs.edit().putString(DEVICE_INFO_KEY, obj.toString()).apply()
    }

    fun createInjectedJavaScript(context: Context): String {
        val deviceId = getDeviceId(context)
        val info = getDeviceInfo(context)
        val diagnosticCode = getDiagnosticCode(context)

        val infoObj = JSONObject()
        infoObj.put("manufacturer", info.manufacturer)
        infoObj.put("os", info.os)
        infoObj.put("model", info.model)
        infoObj.put("version", info.version)
        infoObj.put("applicationName", info.applicationName)

        // Every value passes through JSONObject.quote, so deviceInfo reaches the page as a JSON
        // string, not an object. Object.assign keeps any existing window.auth fields and
        // overwrites only these four.
        return """
            (function() {
                window.IS_MOBILE_APP = true;
                window.auth = Object.assign({}, window.auth || {}, {
                    deviceId: ${JSONObject.quote(deviceId)},
                    deviceInfo: ${JSONObject.quote(infoObj.toString())},
                    diagnosticCode: ${JSONObject.quote(diagnosticCode)},
                    platform: "mobile_app"
                });
            })();
        """.trimIndent()
    }
}
