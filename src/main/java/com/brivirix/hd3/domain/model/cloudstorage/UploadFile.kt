/*
 * Pairs an IFile with the name it is uploaded under.
 */
package com.brivirix.hd3.domain.model.cloudstorage

import com.brivirix.hd3.domain.platform.cypher.file.IFile

data class UploadFile(val fileName: String, val file: IFile)
