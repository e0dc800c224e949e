/*
 * Holds a created DirectCloud folder's name, node and optional path.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageCreateFolderResponse(val name: String, val node: String, val path: String?)
