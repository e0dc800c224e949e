package com.brivirix.hd3.domain.model.cloudstorage.directcloud

/**
 * The folder to list by its node; "" or null lists the top-level spaces.
 */
data class FolderListRequest(val node: String?)
