/*
 * Holds the viewer URL returned for a DirectCloud file.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageFileViewerResponse(val url: String)
