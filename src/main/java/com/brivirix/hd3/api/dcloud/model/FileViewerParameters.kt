/*
 * JSON body of createFileViewer; the file sequence is sent as a string here.
 */
package com.brivirix.hd3.api.dcloud.model

data class FileViewerParameters(val file_seq: String)
