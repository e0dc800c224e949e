/*
 * Holds a thumbnail's download URL, which may be null, for folder node.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class ThumbnailResponse(val download_url: String?, val node: String)
