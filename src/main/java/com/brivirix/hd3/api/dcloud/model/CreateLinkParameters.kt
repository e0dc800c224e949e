/*
 * JSON body of createFileLink; Moshi uses these snake_case property names as the JSON keys,
 * exactly as written.
 */
package com.brivirix.hd3.api.dcloud.model

data class CreateLinkParameters(
    val target_type: String,
    val target_seq: Long,
    val view_option: String?,
    val expiration_date: String?,
    val flag_readable: String,
    val flag_writable: String,
    val limit_count: Int,
    val password: String?,
)
