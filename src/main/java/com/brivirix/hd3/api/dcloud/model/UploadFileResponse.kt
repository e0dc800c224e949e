/*
 * Reply to the multipart upload; every field except success is nullable, including file_seq, so
 * callers check it before use.
 */
package com.brivirix.hd3.api.dcloud.model

data class UploadFileResponse(
    val success: Boolean,
    val name: String? = null,
    val file_seq: Long? = null,
    val extension: String? = null,
    val size: Long? = null,
    val sizetext: String? = null,
    val result_code: String? = null,
    val all: String? = null,
)
