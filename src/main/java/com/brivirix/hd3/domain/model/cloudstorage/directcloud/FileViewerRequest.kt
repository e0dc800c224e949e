/*
 * Asks for a viewer URL for the file file_seq.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class FileViewerRequest(val file_seq: String)
