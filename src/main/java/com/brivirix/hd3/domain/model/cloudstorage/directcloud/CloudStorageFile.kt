/*
 * Describes one listed DirectCloud file; creator, extension and sizetext may be null.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageFile(
    val datetime: String,
    val name: String,
    val file_seq: Long,
    val creator: String?,
    val extension: String?,
    val size: Long,
    val sizetext: String?,
)
