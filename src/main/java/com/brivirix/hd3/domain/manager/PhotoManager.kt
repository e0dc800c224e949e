package com.brivirix.hd3.domain.manager

/**
 * The app's contact and account photos.
 */
interface PhotoManager {
    /**
     * Stores the base64 photo for [email]; returns the key it is kept under.
     */
    fun updateAccountPhoto(email: String, base64: String): String?
}
