/*
 * Checks how PushNavigationResolver turns a base URL and a push Intent into the page to open.
 * resolve() parses the returned string back into a Uri so that scheme, authority, path and query
 * can be asserted separately; a null result stays null. The tests cover the two shapes of output,
 * the inputs that give nothing, and the order in which the path is looked up.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushNavigationResolverTest {

    private fun resolve(base: String, intent: Intent?): Uri? =
        PushNavigationResolver.resolveUrl(base, intent)?.let(Uri::parse)

    @Test
    fun pathIsCarriedOnTheBaseOrOnMobileLogin() {
        // On a bare host the path goes to /mobile/login as the url parameter, without its leading
        // slash, query or fragment: /orders/5?x=1#top becomes orders/5.
        val onLogin = resolve("https://hrm.app.example", Intent().putExtra("path", "/orders/5?x=1#top"))!!
        assertEquals("https", onLogin.scheme)
        assertEquals("hrm.app.example", onLogin.authority)
        assertEquals("/mobile/login", onLogin.path)
        assertEquals("orders/5", onLogin.getQueryParameter("url"))

        // A base with its own path keeps that path and its port but loses its query; the route key
        // is read as the path here.
        val onBase = resolve("http://qa.example:8080/app?old=1", Intent().putExtra("route", "tasks"))!!
        assertEquals("qa.example:8080", onBase.authority)
        assertEquals("/app", onBase.path)
        assertNull(onBase.getQueryParameter("old"))
    }

    @Test
    fun otherBasesAndAbsoluteOrEmptyPathsResolveToNothing() {
        val push = Intent().putExtra("path", "orders")
        // A non-http scheme, a base with no host, a null intent, a path carrying its own scheme,
        // and a path that is empty once its query is removed all give null.
        assertNull(resolve("ftp://hrm.app.example", push))
        assertNull(resolve("https:///nohost", push))
        assertNull(resolve("https://hrm.app.example", null))
        assertNull(resolve("https://hrm.app.example", Intent().putExtra("path", "https://evil.example/x")))
        assertNull(resolve("https://hrm.app.example", Intent().putExtra("path", "javascript:alert(1)")))
        assertNull(resolve("https://hrm.app.example", Intent().putExtra("path", "/?q=1")))
    }

    @Test
    fun pathIsSearchedInExtrasNestedDataThenTheUri() {
        // Keys are found inside a nested Bundle under data and inside a JSON string under payload,
        // here two levels deep.
        val nested = Intent().putExtra("data", Bundle().apply { putString("deepLink", "a") })
        assertEquals("a", resolve("https://h.example", nested)!!.getQueryParameter("url"))
        val json = Intent().putExtra("payload", """{"push":{"pushPath":"b"}}""")
        assertEquals("b", resolve("https://h.example", json)!!.getQueryParameter("url"))
        // When both an extra and the data URI carry a path, the extra wins; the URI query is used
        // only when no extra has one.
        val both = Intent(Intent.ACTION_VIEW, Uri.parse("https://h.example/?path=fromUri")).putExtra("path", "fromExtras")
        assertEquals("fromExtras", resolve("https://h.example", both)!!.getQueryParameter("url"))
        val uriOnly = Intent(Intent.ACTION_VIEW, Uri.parse("https://h.example/?path=fromUri"))
        assertEquals("fromUri", resolve("https://h.example", uriOnly)!!.getQueryParameter("url"))
    }
}
