/*
 * Hashes the UTF-8 bytes with SHA-256; %02x prints each byte, negative ones as unsigned, as two
 * hex digits.
 */
package app.util

import java.security.MessageDigest

/**
 * One-way transform for session ids: SHA-256 of the input as 64 lower-case hex chars.
 * Nothing decodes it.
 */
object Cipher {

    fun encrypt(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
