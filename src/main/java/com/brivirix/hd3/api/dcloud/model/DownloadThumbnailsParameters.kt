/*
 * JSON body of getThumbnails: folder path, file sequences as one string, language.
 */
package com.brivirix.hd3.api.dcloud.model

data class DownloadThumbnailsParameters(val path: String, val fileSequences: String, val language: String)
