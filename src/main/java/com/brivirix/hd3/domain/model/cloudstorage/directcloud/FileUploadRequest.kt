/*
 * Asks to upload an IFile as name into folder node.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

import com.brivirix.hd3.domain.platform.cypher.file.IFile

data class FileUploadRequest(val node: String, val name: String, val file: IFile)
