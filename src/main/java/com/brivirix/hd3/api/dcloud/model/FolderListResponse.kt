/*
 * Reply to getFolderList; lists is null when absent. Each Folder names its own node and its
 * parent's, which may be null.
 */
package com.brivirix.hd3.api.dcloud.model

data class FolderListResponse(
    val success: Boolean,
    val lists: List<Folder>? = null,
    val result_code: String? = null,
    val all: String? = null,
) {
    data class Folder(
        val datetime: String,
        val dir_seq: String,
        val name: String,
        val node: String,
        val parent_node: String?,
        val type: String,
    )
}
