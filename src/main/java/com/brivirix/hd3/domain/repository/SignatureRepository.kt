/*
 * Declares two signature writes, each returning a Boolean, and updateOrInsertSignature accepts
 * null content.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.model.signature.SignatureContent

/**
 * The signatures the app stores.
 */
interface SignatureRepository {
    /**
     * Replaces the stored signatures with [items].
     */
    fun syncItems(items: List<SignatureContent>): Boolean

    fun updateOrInsertSignature(content: SignatureContent?): Boolean
}
