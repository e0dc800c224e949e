/*
 * Reply to getFileList: a page of files with a total and a lastPage flag, and every field except
 * success may be absent. Each File entry is identified by fileSeq and carries size as both a
 * number and text.
 */
package com.brivirix.hd3.api.dcloud.model

data class FileListResponse(
    val success: Boolean,
    val total: Int? = null,
    val lastPage: Boolean? = null,
    val lists: List<File>? = null,
    val result_code: String? = null,
    val all: String? = null,
) {
    data class File(
        val datetime: String,
        val name: String,
        val fileSeq: Long,
        val creator: String?,
        val extension: String?,
        val size: Long,
        val sizetext: String?,
    )
}
