/*
 * Encrypts a JSON payload with a fresh AES-256-GCM key and IV on each call, wraps that key with
 * OAEP through smimeManager, and returns the result as a JSON request body. The body carries the
 * Base64 ciphertext, wrapped key and IV, plus a lowercase hex SHA-256 of the plaintext, all
 * serialized from HybridEncryptData with Moshi.
 */
package com.brivirix.service.network

import android.util.Base64
import com.brivirix.hd3.domain.manager.SMIMEManager
import com.brivirix.service.model.HybridEncryptData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class HybridEncryptor(val smimeManager: SMIMEManager) {

    private var secureRandom = SecureRandom()

    fun createRequestBody(publicKey: String, json: String): RequestBody {
        // 32 random bytes make an AES-256 key, created per request and never kept.
        val aesKey = ByteArray(32).also {
            secureRandom.nextBytes(it)
        }
        val secretKey = SecretKeySpec(aesKey, "AES")

        // 12 bytes is the usual GCM nonce size; a new one per call keeps the key and nonce pair
        // from repeating.
        val iv = ByteArray(12).also {
            secureRandom.nextBytes(it)
        }

        val byteArray = json.toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").also {
            val gcmParameterSpec = GCMParameterSpec(128, iv)
            it.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec)
        }
        // The output is the ciphertext followed by the 128-bit (16-byte) tag; all of it is sent.
        val encryptedData = cipher.doFinal(byteArray)
        // The raw AES key is wrapped with the caller-supplied public key, so the receiver needs
        // the matching private key to decrypt the data.
        val encryptedKey = smimeManager.oaepEncrypt(publicKey, aesKey)

        // Body: GCM tag is appended to ciphertext
        val requestParamEncrypted = HybridEncryptData(
            data = Base64.encodeToString(encryptedData, Base64.DEFAULT),
            key = Base64.encodeToString(encryptedKey, Base64.DEFAULT),
            iv = Base64.encodeToString(iv, Base64.DEFAULT),
            signed = hashContent(byteArray)
        )

        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        val jsonAdapter = moshi.adapter(HybridEncryptData::class.java)
        // This shadows the json parameter; from here on it is the encrypted envelope.
        val json = jsonAdapter.toJson(requestParamEncrypted)

        return json.toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())
    }

    private fun hashContent(body: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(body)
        val hash = md.digest()
        // The hash covers the plaintext bytes, not the ciphertext.
        return String(encodeHex(hash, DIGITS_LOWER))
    }

    private fun encodeHex(data: ByteArray, toDigits: CharArray): CharArray {
        val l = data.size
        // Two hex characters per byte, so a 32-byte digest becomes 64 characters.
        val out = CharArray(l shl 1)
        var j = 0

        var i = 0
        while (i < l) {
            // The mask applies before the shift: byte 0xAB gives 0xA0 ushr 4 = 10, which is 'a',
            // and the next line picks index 11, which is 'b'.
            out[j++] = toDigits[0xF0 and data[i].toInt() ushr 4]
            out[j++] = toDigits[0x0F and data[i].toInt()]
            i++
        }
        return out
    }

    companion object {
        private val DIGITS_LOWER = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        )
    }
}
