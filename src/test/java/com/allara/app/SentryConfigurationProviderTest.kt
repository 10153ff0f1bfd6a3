/*
 * A plain JUnit test, with no Robolectric runner, of how SentryConfigurationProvider cleans its
 * DSN and reports build settings.
 */
package com.allara.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SentryConfigurationProviderTest {

    @Test
    fun dsnIsTrimmedAndPlaceholdersOrOtherSchemesAreRejected() {
        assertEquals("https://k@sentry.example/1", SentryConfigurationProvider.sanitizedDsn("  https://k@sentry.example/1 "))
        // Null, blank, an unexpanded build variable, an example.ingest host, a project-id path and
        // an ftp scheme all give null. Each input doubles as the failure message.
        listOf(null, " ", "$(SENTRY_DSN)", "https://k@example.ingest.sentry.io/1", "https://k@sentry.example/project-id", "ftp://k@sentry.example/1")
            .forEach { assertNull(it, SentryConfigurationProvider.sanitizedDsn(it)) }
    }

    @Test
    fun configurationCarriesTheBuildSettings() {
        // Expects a non-null configuration in the test build, with full error sampling, a tenth of
        // traces and no proxy.
        val configuration = SentryConfigurationProvider.configuration()!!
        assertEquals("production", configuration.environment)
        assertEquals(1.0, configuration.errorSampleRate, 0.0)
        assertEquals(0.1, configuration.tracesSampleRate!!, 0.0)
        assertNull(configuration.proxyHost)
        assertNull(configuration.proxyPort)
    }
}
