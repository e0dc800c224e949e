/*
 * JSON body of getFileList; sort, limit and offset may be null.
 */
package com.brivirix.hd3.api.dcloud.model

data class FileListParameters(
    val path: String,
    val sort: String?,
    val limit: Int?,
    val offset: Int?,
    val language: String,
)
