/*
 * JSON body of both downloadFile and directDownloadFile, naming the file by node, name and
 * sequence.
 */
package com.brivirix.hd3.api.dcloud.model

data class FileDownloadParameters(
    val node: String,
    val name: String,
    val file_seq: Long,
    val flag_direct: String?,
    val language: String,
)
