package com.brivirix.hd3.domain.model.cloudstorage.directcloud

/**
 * Thumbnails of the files [file_seqs] (comma-joined) in the folder [node].
 */
data class ThumbnailRequest(val node: String, val file_seqs: String)
