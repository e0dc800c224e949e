/*
 * Asks for the files in folder node, with optional sort, limit and offset.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class FileListRequest(
    val node: String,
    val sort: String? = null,
    val limit: Int? = null,
    val offset: Int? = null,
)
