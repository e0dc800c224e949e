/*
 * Holds one page of files, the total count and whether it is the last page.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageFileList(val total: Int, val lastPage: Boolean, val fileList: List<CloudStorageFile>)
