package com.brivirix.hd3.domain.model.cloudstorage.directcloud

/**
 * A DirectCloud folder; type "my" marks the user's personal space.
 */
data class CloudStorageFolder(
    val datetime: String,
    val name: String,
    val dir_seq: String,
    val parent_node: String?,
    val node: String,
    val type: String,
)
