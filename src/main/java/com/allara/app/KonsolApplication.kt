/*
 * At process start, configures the native diagnostics scope only if the provider reports it
 * started.
 */
package com.allara.app

import android.app.Application

class KonsolApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (SentryConfigurationProvider.startIfConfigured(this)) {
            NativeSentryDiagnostics.configureScope(this)
        }
    }
}
