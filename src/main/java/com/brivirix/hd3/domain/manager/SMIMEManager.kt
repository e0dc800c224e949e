/*
 * Encrypts bytes under a server's public key, given as a string.
 */
package com.brivirix.hd3.domain.manager

/**
 * The app's S/MIME engine; this library uses its RSA-OAEP encryption with a server's public key.
 */
interface SMIMEManager {
    fun oaepEncrypt(publicKey: String, data: ByteArray): ByteArray
}
