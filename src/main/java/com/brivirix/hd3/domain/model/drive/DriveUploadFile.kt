package com.brivirix.hd3.domain.model.drive

import com.brivirix.hd3.domain.platform.cypher.file.IFile

/**
 * An attachment to upload, with the name it is shown under.
 */
data class DriveUploadFile(val displayName: String, val file: IFile)
