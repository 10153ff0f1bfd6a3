/*
 * Produces and checks codes shaped XXXX-XXXX from a 31-character alphabet that leaves out 0, 1, I,
 * L and O. The public calls draw from SecureRandom. The internal overloads take the randomness as
 * a function parameter. generateDifferentFrom keeps drawing until the result differs from the
 * previous code.
 */
package com.allara.app

import java.security.SecureRandom

object DiagnosticCode {
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    private val pattern = Regex("^[$ALPHABET]{4}-[$ALPHABET]{4}$")
    private val secureRandom = SecureRandom()

    fun generate(): String = generate { secureRandom.nextInt(it) }

    fun generateDifferentFrom(previous: String?): String {
        return generateDifferentFrom(previous) { generate() }
    }

    fun isValid(value: String?): Boolean =
        value != null && pattern.matches(value)

    internal fun generate(nextIndex: (Int) -> Int): String {
        val raw = (1..8)
            .map { ALPHABET[nextIndex(ALPHABET.length)] }
            .joinToString("")

        // Eight characters are split four and four, e.g. "ABCD2345" becomes "ABCD-2345".
        return "${raw.take(4)}-${raw.drop(4)}"
    }

    internal fun generateDifferentFrom(
        previous: String?,
        nextCode: () -> String
    ): String {
        var next = nextCode()
        while (next == previous) {
            next = nextCode()
        }
        return next
    }
}
