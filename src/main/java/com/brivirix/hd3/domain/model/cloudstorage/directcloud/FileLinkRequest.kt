package com.brivirix.hd3.domain.model.cloudstorage.directcloud

/**
 * A share link to ask for: the file, its view option, expiry ("yyyy-MM-dd"), read/write flags
 * ("Y"/"N"), visit limit (0 = none) and password.
 */
data class FileLinkRequest(
    val filename: String,
    val target_type: String,
    val target_seq: Long,
    val view_option: String?,
    val expiration_date: String?,
    val flag_readable: String,
    val flag_writable: String,
    val limit_count: Int,
    val password: String?,
)
