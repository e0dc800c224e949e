/*
 * Each call runs one signature operation and answers with a Boolean for success. The exception is
 * addItem, which returns the new signature's server id, or null when none was created. Every
 * signature is addressed by its SignatureServerId.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.signature.SignatureContentData
import com.brivirix.hd3.domain.model.signature.SignatureServerId

/**
 * Keeps the user's signatures in step with the server.
 */
interface SignatureSyncManager {
    fun syncItems(): Boolean
    fun changeDefaultSignature(signatureServerId: SignatureServerId, isDefault: Boolean): Boolean
    fun refreshItem(serverId: SignatureServerId): Boolean
    fun updateTitleItem(serverId: SignatureServerId, title: String): Boolean
    fun addItem(title: String, content: SignatureContentData): SignatureServerId?
    fun updateItem(serverId: SignatureServerId, title: String, content: SignatureContentData): Boolean
    fun deleteItem(serverId: SignatureServerId): Boolean
}
