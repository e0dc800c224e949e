/*
 * Describes a file that DirectCloud stored after an upload, with its size.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageUploadFileResponse(
    val name: String,
    val file_seq: Long,
    val extension: String,
    val size: Long,
    val sizetext: String,
)
