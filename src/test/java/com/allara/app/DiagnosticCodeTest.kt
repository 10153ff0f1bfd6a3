/*
 * Pins down DiagnosticCode: codes are two groups of four characters from a 31-symbol alphabet
 * joined by a hyphen, validation rejects other shapes, and generateDifferentFrom draws again until
 * the code differs from the previous one.
 */
package com.allara.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticCodeTest {

    @Test
    fun generatedCodesUseTheAlphabetInTwoGroupsOfFour() {
        // Indices 8..11 come out as ABCD and 0..3 as 2345, so the alphabet starts with the digits
        // 2 to 9 and the letters follow.
        val picks = ArrayDeque(listOf(8, 9, 10, 11, 0, 1, 2, 3))
        assertEquals("ABCD-2345", DiagnosticCode.generate { bound -> assertEquals(31, bound); picks.removeFirst() })
        repeat(50) { assertTrue(DiagnosticCode.isValid(DiagnosticCode.generate())) }
    }

    @Test
    fun isValidRejectsOtherShapesAndLeftOutCharacters() {
        assertTrue(DiagnosticCode.isValid("AB3K-7QZ9"))
        // Each entry breaks one rule: null, empty, no hyphen, lowercase, an excluded character (0,
        // 1, I, L, O) or an extra character.
        listOf(null, "", "AB3K7QZ9", "ab3k-7qz9", "AB0K-7QZ9", "AB1K-7QZ9", "ABIK-7QZ9", "ABLK-7QZ9", "ABOK-7QZ9", "AB3K-7QZ9X")
            .forEach { assertFalse(it, DiagnosticCode.isValid(it)) }
    }

    @Test
    fun generateDifferentFromRetriesUntilTheCodeChanges() {
        // Two copies of the old code must be drawn and rejected before the third one is returned,
        // which is why the queue ends empty.
        val codes = ArrayDeque(listOf("AAAA-AAAA", "AAAA-AAAA", "BBBB-BBBB"))
        assertEquals("BBBB-BBBB", DiagnosticCode.generateDifferentFrom("AAAA-AAAA") { codes.removeFirst() })
        assertTrue(codes.isEmpty())
        assertEquals("CCCC-CCCC", DiagnosticCode.generateDifferentFrom(null) { "CCCC-CCCC" })
    }
}
