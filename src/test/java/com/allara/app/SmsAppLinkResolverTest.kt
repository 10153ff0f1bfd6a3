/*
 * Checks that SmsAppLinkResolver accepts only task routes on its fixed host and maps them onto a
 * chosen base URL. extractRoute takes the route from a Uri, without its leading slash but with its
 * query and fragment. resolveUrl applies that route to a base according to the route's kind, and
 * returns null for a non-VIEW intent or an unusable base.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsAppLinkResolverTest {

    private fun route(link: String) = SmsAppLinkResolver.extractRoute(Uri.parse(link))

    @Test
    fun taskRoutesOnTheHostAreAccepted() {
        // Pins HOST to the literal that the accepted links use.
        assertEquals("hrm.app.example", SmsAppLinkResolver.HOST)
        assertEquals("public/tasks/1?a=b#c", route("https://hrm.app.example/public/tasks/1?a=b#c"))
        // Host matching ignores case, and an explicit default port 443 is accepted.
        assertEquals("scenario_tasks/2", route("https://HRM.app.example:443/scenario_tasks/2"))
    }

    @Test
    fun otherSchemesPortsUsersHostsAndPathsAreRejected() {
        // Rejected cases are plain http, another port, user info, a parent domain, a non-task
        // path, dot segments, and an encoded slash, backslash, double-encoded slash or newline
        // inside a segment.
        listOf(
            "http://hrm.app.example/public/tasks/1",
            "https://hrm.app.example:8443/public/tasks/1",
            "https://user@hrm.app.example/public/tasks/1",
            "https://app.example/public/tasks/1",
            "https://hrm.app.example/public/profile/1",
            "https://hrm.app.example/public/tasks/../../admin",
            "https://hrm.app.example/public/tasks/a%2Fb",
            "https://hrm.app.example/public/tasks/a%5Cb",
            "https://hrm.app.example/public/tasks/a%252Fb",
            "https://hrm.app.example/public/tasks/a%0Ab"
        ).forEach { assertNull(it, route(it)) }
        // A null Uri gives null.
        assertNull(SmsAppLinkResolver.extractRoute(null))
    }

    @Test
    fun taskRouteReplacesTheBaseAndOtherRoutesGoAsUrlParameter() {
        fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // A public/tasks route replaces the base's path, query and fragment, keeping only the
        // base's scheme and host plus the link's own query.
        assertEquals(
            "https://qa.example/public/tasks/1?a=b",
            SmsAppLinkResolver.resolveUrl("https://qa.example/base?x=1#f", view("https://hrm.app.example/public/tasks/1?a=b"))
        )
        // Any other accepted route keeps the base path but drops its query and fragment. It goes
        // as the url parameter, along with a date parameter that must be a positive number.
        val scenario = Uri.parse(SmsAppLinkResolver.resolveUrl("https://qa.example/base?x=1#f", view("https://hrm.app.example/scenario_tasks/2")))
        assertEquals("/base", scenario.path)
        assertNull(scenario.getQueryParameter("x"))
        assertNull(scenario.fragment)
        assertEquals("scenario_tasks/2", scenario.getQueryParameter("url"))
        assertTrue(scenario.getQueryParameter("date")!!.toLong() > 0)

        val link = view("https://hrm.app.example/public/tasks/1")
        // An ftp base or an ACTION_SEND intent gives null, even with a valid link.
        assertNull(SmsAppLinkResolver.resolveUrl("ftp://qa.example", link))
        assertNull(SmsAppLinkResolver.resolveUrl("https://qa.example", Intent(Intent.ACTION_SEND, link.data)))
    }
}
