/*
 * Holds a created share link's file name and its URL, which may be null.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageFileLinkResponse(val url: String?, val fileName: String)
