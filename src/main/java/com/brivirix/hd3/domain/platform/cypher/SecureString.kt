/*
 * Copies the given text into a private char array and exposes it as a CharSequence. Equality and
 * hashing compare the contents.
 */
package com.brivirix.hd3.domain.platform.cypher

/**
 * A secret kept as a char array rather than a pooled String, read back with [toInsecureString].
 */
class SecureString(value: CharSequence) : CharSequence {
    private val chars: CharArray = CharArray(value.length) { value[it] }

    override val length: Int get() = chars.size

    override fun get(index: Int): Char = chars[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        SecureString(String(chars, startIndex, endIndex - startIndex))

    fun toInsecureString(): String = String(chars)

    override fun equals(other: Any?): Boolean = other is SecureString && chars.contentEquals(other.chars)

    override fun hashCode(): Int = chars.contentHashCode()

    /**
     * Prints only the length, for example "SecureString(8)" for an eight-character secret, so
     * logging the object leaves the secret out.
     */
    override fun toString(): String = "SecureString(${chars.size})"
}

/**
 * A null receiver gives null rather than an empty secret.
 */
fun String?.toSecureString(): SecureString? = this?.let { SecureString(it) }
