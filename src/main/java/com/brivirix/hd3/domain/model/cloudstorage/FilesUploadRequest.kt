package com.brivirix.hd3.domain.model.cloudstorage

/**
 * Files to upload into the folder [node].
 */
data class FilesUploadRequest(val node: String, val uploadFileList: List<UploadFile>)
