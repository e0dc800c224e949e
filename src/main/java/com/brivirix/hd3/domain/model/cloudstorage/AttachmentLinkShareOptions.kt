/*
 * Holds the link-share settings that every storage reads from the same four fields.
 */
package com.brivirix.hd3.domain.model.cloudstorage

import com.brivirix.hd3.domain.model.drive.StorageType

/**
 * How a shared attachment link may be used: expiry date [expires] ("yyyy-MM-dd", null = never),
 * [downloadLimit] (0 = unlimited), [password] and the DirectCloud [viewOption].
 */
data class AttachmentLinkShareOptions(
    val expires: String? = null,
    val downloadLimit: Int = 0,
    val password: String? = null,
    val viewOption: String? = null,
) {
    /**
     * expireDate, expirationDate and getExpirationDate all return expires unchanged, and
     * visitLimit returns downloadLimit, so the default 0 means unlimited under either name.
     */
    val expireDate: String? get() = expires

    val expirationDate: String? get() = expires

    val visitLimit: Int get() = downloadLimit

    /**
     * The expiry date as [storageType] takes it; every storage here takes "yyyy-MM-dd".
     */
    fun getExpirationDate(storageType: StorageType): String? = expires
}
