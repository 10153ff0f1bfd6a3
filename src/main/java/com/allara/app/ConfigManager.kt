package com.allara.app

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Where the web front end lives. A release build always uses production; a dev build uses the
 * deployment saved by DevDeploymentActivity, kept in the private "config_prefs" file.
 */
object ConfigManager {
    private const val PREFS_NAME = "config_prefs"
    private const val KEY_DEV_WEB_VIEW_URL = "dev_web_view_url"

    /**
     * apiBaseUrl is null unless a deployment gives one; callers then use webViewUrl.
     */
    data class Config(
        val webViewUrl: String,
        val apiBaseUrl: String?
    )

    fun isDevBuild(context: Context): Boolean {
        return context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun hasSavedDevDeployment(context: Context): Boolean {
        return savedDevWebViewUrl(context) != null
    }

    fun saveDevDeployment(context: Context, webViewUrl: String) {
        prefs(context).edit().putString(KEY_DEV_WEB_VIEW_URL, webViewUrl).apply()
    }

    fun loadConfig(context: Context): Config {
        val devUrl = if (isDevBuild(context)) savedDevWebViewUrl(context) else null
        return Config(
            webViewUrl = devUrl ?: "https://${SmsAppLinkResolver.HOST}",
            apiBaseUrl = null
        )
    }

    private fun savedDevWebViewUrl(context: Context): String? {
        return prefs(context).getString(KEY_DEV_WEB_VIEW_URL, null)?.takeIf { it.isNotBlank() }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
