/*
 * Holds the URL that a DirectCloud file request returned.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageFileResponse(val url: String)
