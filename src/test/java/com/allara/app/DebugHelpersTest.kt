/*
 * Fixes the exact output of two logging helpers, one for identifier summaries and one for
 * Intent-extras summaries.
 */
package com.allara.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugHelpersTest {

    @Test
    fun idSummaryShortensOrHidesIdentifiers() {
        // A blank id reads as empty and a short id is hidden entirely; a 12-character id keeps
        // only its first and last four characters.
        assertEquals("<empty>", LogoutDebug.idSummary(" "))
        assertEquals("<redacted>", LogoutDebug.idSummary("abcd"))
        assertEquals("abcd...wxyz", LogoutDebug.idSummary("abcd1234wxyz"))
    }

    @Test
    fun extrasSummaryListsSortedKeysWithTypesOnly() {
        assertEquals("none", PushOpenDebug.summarizeExtras(Intent()))
        val intent = Intent().putExtra("pushId", 7).putExtra("path", "/secret").putExtra("empty", null as String?)
        // Keys come out sorted with only their value types, so the path value never appears; a
        // null extra reads as null.
        assertEquals("[empty:null, path:String, pushId:Integer]", PushOpenDebug.summarizeExtras(intent))
    }
}
