/*
 * Input to DirectCloudApiService.uploadFile2 and not sent as JSON: the file is streamed as a
 * multipart part named by fileName.
 */
package com.brivirix.hd3.api.dcloud.model

import com.brivirix.hd3.domain.platform.cypher.file.IFile

data class FileUploadParameters(val node: String, val fileName: String, val file: IFile, val language: String)
